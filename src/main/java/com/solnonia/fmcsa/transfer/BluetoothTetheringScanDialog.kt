/*
 * Lists the phone's bonded Bluetooth devices in a single-choice dialog and, when a row is tapped,
 * asks the hidden PAN (tethering) profile to connect to that device. onCreateDialog builds an
 * adapter over the shared pairedDevices list, onStart wires the buttons and the progress dialog,
 * and each onResume calls startScan, which either refills the list or asks the user to turn
 * Bluetooth on. A tap stores selectedBtDevice and builds a BluetoothPan by reflection. Its
 * listener later calls connect. After a started connect an eight-second timer reports
 * onDeviceConnected; every failure path reports onConnectionFailed and closes the dialog.
 */
package com.solnonia.fmcsa.transfer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DialogTitle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.util.DeviceFeatures
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * newInstance marks the instance retained, so fields such as the listener and pairedDevices
 * survive activity recreation.
 */
class BluetoothTetheringScanDialog : BaseDialogFragment() {
    private val logTag = BluetoothTetheringScanDialog::class.java.simpleName

    private val dialogTag = "BtConnectDialogTag"

    /**
     * Lets onActivityResult recognise the result of the enable-Bluetooth prompt among other
     * requests.
     */
    private val enableRequestCode = 1

    private lateinit var btListAdapter: BtListAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var scanButton: Button
    private lateinit var negativeButton: Button
    /**
     * Looked up by dialogTag in onStart, so a progress dialog still showing after recreation is
     * reused instead of a second one being created.
     */
    private var progressDialog: ProgressDialogFragment? = null
    private var connectedTimer: Disposable? = null

    /**
     * Null when the device has no Bluetooth adapter, which startScan checks before use.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * The same list object backs btListAdapter, so clearing or filling it followed by
     * notifyDataSetChanged is how rows change.
     */
    private val pairedDevices = ArrayList<BluetoothDevice>()

    private var connectionListener: BtConnectionListener? = null

    /**
     * Assigned in pairClickListener before the PAN proxy is requested, and read by
     * BtProfileListener once the proxy arrives.
     */
    private lateinit var selectedBtDevice: BluetoothDevice

    fun setConnectionListener(btConnectionListener: BtConnectionListener) {
        connectionListener = btConnectionListener
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val ctx = requireContext()

        // Must exist before onResume, because startScan calls notifyDataSetChanged on it.
        btListAdapter = BtListAdapter(
                ctx,
                R.layout.list_row_bluetooth_tethering_device_scan,
                pairedDevices
        )

        val titleView = requireActivity().layoutInflater.inflate(R.layout.dialog_custom_title, null)

        titleView.findViewById<DialogTitle>(R.id.dialogTitle)!!.setText(R.string.paired_bluetooth_devices)

        progressBar = titleView.findViewById(R.id.progressBar)!!

        // Buttons get null listeners here and real ones in onStart. With -1 as the checked item,
        // no row starts selected.
        return AlertDialog.Builder(requireContext())
                .setCustomTitle(titleView)
                .setSingleChoiceItems(btListAdapter, -1, pairClickListener)
                .setNegativeButton(R.string.pair, null)
                .setNeutralButton(R.string.scan, null)
                .setPositiveButton(R.string.cancel, null)
                .create()
    }

    override fun onStart() {
        super.onStart()

        // After a configuration change, a progress dialog already added under dialogTag is reused.
        progressDialog = requireFragmentManager().findFragmentByTag(dialogTag) as ProgressDialogFragment?
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(
                    null,
                    resources.getString(R.string.connecting_bluetooth_device),
                    false
            )
        }

        val alertDialog = dialog as AlertDialog
        // getButton only returns the buttons once the dialog has been shown, which has happened by
        // onStart.
        scanButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        scanButton.setOnClickListener { startScan() }

        negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener {
            // The negative button, labelled pair, opens the system Bluetooth settings so a new
            // device can be bonded there.
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            // The new-task flag is needed because the activity is started from appContext rather
            // than an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            appContext.startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        // Rescans on every resume, so the list refreshes after returning from Bluetooth settings
        // or the enable prompt.
        startScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined enable prompt closes the list, so the next onResume does not ask again.
        if (requestCode == enableRequestCode && resultCode != Activity.RESULT_OK) dismiss()
    }

    override fun onDestroyView() {
        if (retainInstance) {
            // For a retained dialog, clearing the dismiss message keeps the view's destruction on
            // rotation from dismissing the dialog.
            getDialog()?.setDismissMessage(null)
        }

        super.onDestroyView()
    }

    override fun onDestroy() {
        // A list closed within the wait after a connect neither reports it nor dismisses again.
        connectedTimer?.dispose()
        super.onDestroy()
    }

    @SuppressLint("PrivateApi")
    private val pairClickListener = DialogInterface.OnClickListener { _, position ->
        if (activity != null) progressDialog?.showDialog(requireFragmentManager(), dialogTag)

        selectedBtDevice = pairedDevices[position]

        try {
            // BluetoothPan is hidden framework API, so its constructor is reached by reflection
            // and the proxy arrives later in BtProfileListener. Any reflection failure closes the
            // progress dialog, reports onConnectionFailed and closes this dialog.
            val panConstructor = Class.forName("android.bluetooth.BluetoothPan").getDeclaredConstructor(Context::class.java, BluetoothProfile.ServiceListener::class.java)
            // The constructor is not public, so access has to be forced before newInstance.
            panConstructor.isAccessible = true
            // The created object is not kept; only the proxy later handed to BtProfileListener is
            // used.
            panConstructor.newInstance(appContext, BtProfileListener())
        } catch (ex: Exception) {
            Log.e(logTag, "Unable to reflect android.bluetooth.BluetoothPan", ex)
            // The progress dialog's add is still pending here, so it is dismissed outright.
            if (activity != null) progressDialog?.dismissAllowingStateLoss()
            connectionListener?.onConnectionFailed()
            dismiss()
        }
    }

    /**
     * Reads the bonded set only, with no discovery. Without the Bluetooth feature it toasts; with
     * a null adapter it just leaves the list empty.
     */
    private fun startScan() {
        clearDevices()

        if (!DeviceFeatures.hasBluetoothFeature(appContext)) {
            Toast.makeText(
                    appContext,
                    appContext.getString(R.string.error_bluetooth_not_supported),
                    Toast.LENGTH_LONG
            ).show()
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            showScanning()

            // Fills the list from the adapter's current bonded devices, replacing whatever
            // clearDevices removed.
            pairedDevices.addAll(bluetoothAdapter.bondedDevices)

            btListAdapter.notifyDataSetChanged()

            hideScanning()
        } else if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            // Once Bluetooth is on, the list is refilled by the onResume scan after the prompt
            // closes; a declined prompt closes the dialog (onActivityResult).
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, enableRequestCode)
        }
    }

    private fun showScanning() {
        progressBar.visibility = View.VISIBLE
        scanButton.isEnabled = false
    }

    private fun hideScanning() {
        progressBar.visibility = View.GONE
        scanButton.isEnabled = true
    }

    private fun clearDevices() {
        pairedDevices.clear()
        // Tells the adapter the rows are gone, so it does not keep drawing devices the list no
        // longer holds.
        btListAdapter.notifyDataSetChanged()
    }

    /**
     * ServiceListener for Bluetooth devices.
     */
    private inner class BtProfileListener : BluetoothProfile.ServiceListener {

        @SuppressLint("PrivateApi")
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
            try {
                // connect(BluetoothDevice) is not public on the proxy, so it is looked up by
                // reflection. A true result is taken as the connection having started.
                val connectMethod = proxy.javaClass.getDeclaredMethod("connect", BluetoothDevice::class.java)
                val result = connectMethod.invoke(proxy, selectedBtDevice) as Boolean
                if (result) {
                    // Waits eight seconds before reporting success, then observes on the main
                    // thread where the listener call and dismiss run.
                    connectedTimer = Single.timer(8, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<Long> { _ ->
                                progressDialog?.dismissIfResumed()
                                connectionListener?.onDeviceConnected(selectedBtDevice, proxy)
                                dismiss()
                            })

                    // The proxy is closed right after connect is requested. The same object is
                    // still passed to onDeviceConnected when the timer fires.
                    val bluetoothCloseMethod = proxy.javaClass.getDeclaredMethod("close")
                    bluetoothCloseMethod.isAccessible = true
                    bluetoothCloseMethod.invoke(proxy)
                    // Skips the failure path below, which runs when connect returned false or any
                    // reflection step threw.
                    return
                }
            } catch (ex: Exception) {
                Log.e(logTag, "Unable to reflect android.bluetooth.BluetoothPan", ex)
            }

            progressDialog?.dismissIfResumed()
            connectionListener?.onConnectionFailed()
            dismiss()
        }

        /**
         * Nothing to release here, since the proxy is already closed after connect.
         */
        override fun onServiceDisconnected(profile: Int) {
        }
    }

    private inner class BtListAdapter(
            context: Context,
            private val layoutResId: Int,
            private val devices: List<BluetoothDevice>
    ) : BaseAdapter() {
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getItem(position: Int): Any {
            return getDevice(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return devices.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows keep their Holder in the tag, so findViewById runs only once per
            // inflated row.
            val row = convertView ?: inflater.inflate(layoutResId, parent, false)

            val holder = (row.tag ?: Holder(row)) as Holder
            row.tag = holder

            val device = getDevice(position)
            // A bonded device can report a null name, so the unknown label is shown instead.
            holder.nameView.text = device.name ?: appContext.getString(R.string.unknown)
            holder.addressView.text = device.address

            return row
        }

        fun getDevice(position: Int): BluetoothDevice {
            return devices[position]
        }

        private inner class Holder internal constructor(row: View) {
            internal val nameView: TextView = row.findViewById(R.id.btDeviceNameTv)!!
            internal val addressView: TextView = row.findViewById(R.id.btDeviceMacAddressTv)!!
        }
    }

    interface BtConnectionListener {
        /**
         * The parameter is nullable, though this dialog always passes selectedBtDevice.
         */
        fun onDeviceConnected(device: BluetoothDevice?, proxy: BluetoothProfile)
        fun onConnectionFailed()
    }

    companion object {
        fun newInstance(): BluetoothTetheringScanDialog {
            val dialog = BluetoothTetheringScanDialog()
            dialog.retainInstance = true
            return dialog
        }
    }
}
