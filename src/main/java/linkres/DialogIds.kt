package linkres

import res.R

/**
 * The device chooser's layouts: a device row, and the body under the list.
 */
object DialogIds {
    val layout = R.layout.bluetooth_device_row
    val customView = R.layout.bluetooth_chooser
}
