package linkui

import android.bluetooth.le.ScanResult
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import linkres.ViewIds

/**
 * Adapter for displaying Bluetooth scan results in a list.
 */
class ScanResultAdapter(context: Context, private val layoutResource: Int) :
    ArrayAdapter<ScanResult>(context, layoutResource, mutableListOf()) {

    /**
     * Adds a set of devices to the adapter.
     * @param newDevices The new set of devices found.
     */
    fun addDevices(newDevices: Set<ScanResult>) {
        // Appends without clearing or removing duplicates, so results listed by an earlier call
        // appear again.
        addAll(newDevices) // Add the new set
        notifyDataSetChanged() // Refresh the list display
    }

    /**
     * Reuses convertView when given and inflates a new row only otherwise.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Use the provided layoutResource
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)
        val textView = view.findViewById<TextView>(ViewIds.textViewDevice) // Ensure this ID exists in your layout

        val device = getItem(position)

        // Get device name, falling back when the result, device or name is missing
        val deviceName: String = device?.device?.name ?: "Unknown Device"

        textView.text = deviceName

        return view
    }
}
