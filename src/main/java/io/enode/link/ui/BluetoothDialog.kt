/*
 * Shows a non-cancelable list dialog of BLE scan results and reports the user's pick, or null on
 * Close, through one callback. newInstance stores that callback in the companion, so every
 * instance shares it and the latest newInstance call wins. Results can arrive through
 * updateDevices before onCreateDialog builds the adapter, so they are held in pendingDevices and
 * applied when the dialog is built.
 */
package io.enode.link.ui

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import linkres.DialogIds
import linkres.ViewIds
import linkui.ScanResultAdapter

class BluetoothDialog : DialogFragment() {

  @Keep
  companion object {
    private var onSelect: ((ScanResult?) -> Unit) = { /* No-op */ }

    fun newInstance(
      title: String,
      onSelect: (ScanResult?) -> Unit = {},
    ) : BluetoothDialog {
      BluetoothDialog.onSelect = onSelect
      val args = Bundle().apply {
        putString("title", title)
      }

      return BluetoothDialog().apply {
        arguments = args
      }
    }
  }

  private lateinit var adapter: ScanResultAdapter
  /**
   * Non-null only after an updateDevices call that found no adapter. A second such call replaces
   * the held set rather than merging with it.
   */
  private var pendingDevices: Set<ScanResult>? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val title = arguments?.getString("title") ?: ""
    adapter = ScanResultAdapter(requireActivity(), DialogIds.layout)

    isCancelable = false
    var builder = AlertDialog.Builder(requireActivity())
      .setTitle(title)
      .setAdapter(adapter) { _, which ->
        selectResult(adapter.getItem(which))
      }
      .setNegativeButton("Close") { _, _ ->
        selectResult(null)
      }

    // Devices that arrived before the adapter existed are applied now
    if (pendingDevices != null) {
      adapter.addDevices(pendingDevices!!)
      pendingDevices = emptySet()

      return builder.create()
    }

    return builder
      .setView(DialogIds.customView)
      .create()
  }

  fun hideProgress() {
    dialog
      ?.findViewById<ProgressBar>(ViewIds.progressBar)
      ?.visibility = View.INVISIBLE
  }

  fun showProgress() {
    dialog
      ?.findViewById<ProgressBar>(ViewIds.progressBar)
      ?.visibility = View.VISIBLE
  }

  fun updateDevices(devices: Set<ScanResult>) {
    try {
      // The adapter is lateinit and only exists once onCreateDialog has run, so touching it
      // earlier would throw.
      if (this::adapter.isInitialized)
        adapter.addDevices(devices)
      else
        pendingDevices = devices
    } catch (e: Exception) {
      Log.e("BluetoothDialog", "Failed to update BluetoothDialog items", e)
    }
  }

  private fun selectResult(result: ScanResult?) {
    // Dismisses first, so the dialog is already closing when the caller reacts to the result.
    dismiss()
    onSelect(result)
  }

}
