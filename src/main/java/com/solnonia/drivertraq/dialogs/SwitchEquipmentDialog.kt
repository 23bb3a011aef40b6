/*
 * A dialog for choosing the driver's vehicle and, when asked for, the trailers to hook.
 * onCreateDialog builds the vehicle spinner and trailer list from the assets in the user's
 * visibility sets and preselects the current choices. OK passes the picked vehicle to
 * switchVehicle only when it differs from the current one, then always passes the checked trailers
 * to switchTrailers. The fields are filled by injectComponent and read with !!, so the dialog
 * needs injection before its buttons run. The Manage button leaves the outcome to the target
 * fragment or a listening activity.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.ContentResolver
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.AssetType
import com.solnonia.hos_integration.receivers.SwitchVehicleReceiver
import com.solnonia.hos_integration.receivers.TrailerReceiver
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.dialogs.vbus.VbusConnectionDialogChain
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.AssetStatusSyncer
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VbusServiceManager
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Picks the vehicle the driver uses. In SELECT mode a vehicle must be chosen (the caller makes
 * the dialog not cancellable); "Manage" hands over to the equipment screen through
 * [ManageClickListener] or the target fragment's result [RESULT_MANAGE]. With showTrailers it
 * also lists the trailers to hook or drop.
 */
class SwitchEquipmentDialog : BaseDialogFragment() {

    /**
     * SELECT hides the Cancel button in onCreateDialog; any other mode, SWITCH included, keeps it.
     */
    enum class SwitchDialogMode { SWITCH, SELECT }

    interface ManageClickListener {
        fun onManageRequested(dialog: DialogFragment)
    }

    /**
     * Set through FieldInjector in injectComponent and null until then; the dialog reads every one
     * of them with !!.
     */
    @JvmField var contentResolver: ContentResolver? = null
    @JvmField var devicePrefs: VtDevicePreferences? = null
    @JvmField var appUtils: VbusServiceManager? = null
    @JvmField var driverDailyUtil: DriverDailyManager? = null
    @JvmField var assetStatusUtil: AssetStatusSyncer? = null
    @JvmField var equipmentUtil: AssetManager? = null
    @JvmField var syncHelper: SyncRequestManager? = null
    @JvmField var userUtils: UserPermissionChecker? = null

    /**
     * Filled in onCreateDialog and read later by the button handlers, so a row position in the
     * spinner or list maps to the same index here.
     */
    private var vehicles: List<IAsset> = emptyList()
    private var trailers: List<IAsset> = emptyList()

    override fun injectComponent(applicationComponent: AppComponent) {
        FieldInjector.injectContentResolver(this, applicationComponent.contentResolver)
        FieldInjector.injectDevicePreferences(this, applicationComponent.devicePrefs)
        FieldInjector.injectAppUtils(this, applicationComponent.appUtils)
        FieldInjector.injectDriverDailyUtil(this, applicationComponent.driverDailyUtil)
        FieldInjector.injectLogUtil(this, applicationComponent.assetStatusUtil)
        FieldInjector.injectEquipmentUtil(this, applicationComponent.equipmentUtil)
        FieldInjector.injectSyncHelper(this, applicationComponent.syncHelper)
        FieldInjector.injectUserUtils(this, applicationComponent.userUtils)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are always set by Factory.newInstance; a bare constructor call would fail
        // here.
        val args = arguments!!
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_switch_equipment, null)
        val messageTv = view.findViewById<TextView>(R.id.switchEquipmentMessageTv)!!
        val message = args.getString(ARG_MESSAGE)
        // A missing message hides the text view instead of leaving an empty line.
        messageTv.visibility = if (message == null) View.GONE else View.VISIBLE
        messageTv.text = message

        // Only assets of type Vehicle are offered; trailers come from the same query, filtered
        // separately below.
        vehicles = equipmentUtil!!.getAssetsByVisibilitySets(userSession.visibilitySetIds)
            .filter { it.assetType == AssetType.Vehicle }
        val spinner = view.findViewById<Spinner>(R.id.switchVehicleSpinner)!!
        spinner.adapter = ArrayAdapter(requireContext(), R.layout.switchtruck_spinner_item, vehicles.map { it.name })
        // -1 (the factory default) and 0 both count as "no id given" and fall back to the selected
        // asset. For example, assetId = 0 preselects appState.selectedAssetId.
        val preselectId = args.getLong(ARG_ASSET_ID, -1L).takeIf { it != -1L && it != 0L } ?: appState.selectedAssetId
        // If no vehicle matches, the spinner keeps its own default position.
        val index = vehicles.indexOfFirst { it.localId == preselectId }
        if (index >= 0) spinner.setSelection(index)

        val trailerList = view.findViewById<ListView>(R.id.switchTrailerList)!!
        // Without showTrailers, the trailers list stays empty, so switchTrailers returns at once.
        if (args.getBoolean(ARG_SHOW_TRAILERS)) {
            trailers = equipmentUtil!!.getAssetsByVisibilitySets(userSession.visibilitySetIds)
                .filter { it.assetType == AssetType.Trailer }
            trailerList.visibility = View.VISIBLE
            trailerList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, trailers.map { it.name })
            // A trailer is checked when its id is in formIds, the same list switchTrailers
            // overwrites with the hooked ids.
            trailers.forEachIndexed { i, trailer -> trailerList.setItemChecked(i, trailer.localId in userSession.userPreferenceUtil.formIds) }
        }

        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.switch_vehicle)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                val chosen = vehicles.getOrNull(spinner.selectedItemPosition)
                // Picking the vehicle already selected skips the whole switch, so no service
                // restart, sync or remark happens.
                if (chosen != null && chosen.localId != appState.selectedAssetId) {
                    switchVehicle(chosen)
                }
                // Runs after switchVehicle, so it can use the VbusDataHolder that switchVehicle
                // posts.
                switchTrailers(trailers.filterIndexed { i, _ -> trailerList.isItemChecked(i) })
            }
        if (args.getSerializable(ARG_MODE) != SwitchDialogMode.SELECT) {
            builder.setNegativeButton(R.string.cancel, null)
        }
        if (args.getBoolean(ARG_ALLOW_MANAGE)) {
            builder.setNeutralButton(R.string.manage_equipment) { _, _ -> onManage() }
        }
        return builder.create()
    }

    /** Switches to the chosen vehicle as the integration API's SwitchVehicleReceiver does. */
    private fun switchVehicle(vehicle: IAsset) {
        // Read before applySelectedVehicle so that the remark names the old vehicle; the default
        // vehicle stands in when none was selected.
        val previous = appState.selectedAsset ?: AssetManager.getDefaultVehicle()
        val daily = userSession.hosAlgUpdateManager.hosAlgorithm.getDailyAt(DateTime.now())
        // The vehicle bus service stops before the asset is assigned to today's daily.
        appUtils!!.stopVbusService(true, userSession)
        driverDailyUtil!!.assignAsset(vehicle, daily)
        daily.isUseGpsOdometer = vehicle.isActive
        driverDailyUtil!!.updateDaily(userSession, daily, false)
        userSession.userPreferenceUtil.vehicleId = vehicle.localId
        // Both the user preference and the app state take the new id; the preferences are then
        // synced incrementally.
        appState.applySelectedVehicle(vehicle.localId)
        syncHelper!!.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)
        // A fresh VbusData is posted as a sticky event, and the same instance goes into the remark
        // below.
        val vbusData = VbusData()
        EventBus.getDefault().postSticky(VbusDataHolder(vbusData))
        assetStatusUtil!!.fetchAssetStatuses(userSession.account, vehicle.localId)
        val note = SwitchVehicleReceiver.SWITCHED_VEHICLE + previous.name + " to vehicle " + vehicle.name
        DailyRemarkSubmitter(userSession, vbusData, note, "", DateTime.now()).execute()
        val dialogChains: VbusConnectionDialogChain.Companion = VbusConnectionDialogChain.Companion
        // Runs after applySelectedVehicle, so it reads appState.selectedAsset once the new id is
        // applied.
        dialogChains.instance.checkVbusConnection(requireContext(), appState.selectedAsset, true)
    }

    /** Hooks the checked trailers and drops the others, stored and noted as the integration API's TrailerReceiver does. */
    private fun switchTrailers(hooked: List<IAsset>) {
        val prefs = userSession.userPreferenceUtil
        // Compares the ids as sets, so order and duplicates are ignored. For example, hooked [7,
        // 3] against stored [3, 7] returns early and nothing is synced or noted.
        if (trailers.isEmpty() || hooked.map { it.localId }.toSet() == prefs.formIds.toSet()) return
        // Read before formIds is overwritten, so that the remark lists the trailers dropped.
        val attached = equipmentUtil!!.getAssetsByIds(prefs.formIds)
        prefs.formIds = hooked.map { it.localId }
        syncHelper!!.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)
        driverDailyUtil!!.refreshAssets(userSession)
        val note = TrailerReceiver.SWITCHED_TRAILER + attached.joinToString { it.name } + " to trailer " + hooked.joinToString { it.name }
        // Takes its vehicle bus data from the sticky VbusDataHolder rather than creating one.
        DailyRemarkSubmitter(userSession, EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData, note, "", DateTime.now()).execute()
    }

    /**
     * A target fragment wins and gets RESULT_MANAGE with its request code; otherwise an activity
     * implementing ManageClickListener is told. With neither, the tap does nothing beyond closing
     * the dialog.
     */
    private fun onManage() {
        val target = targetFragment
        when {
            target != null -> target.onActivityResult(targetRequestCode, RESULT_MANAGE, null)
            activity is ManageClickListener -> (activity as ManageClickListener).onManageRequested(this)
        }
    }

    class Factory {
        /**
         * Generates the Java overloads that leave out message, or message and assetId.
         */
        @JvmOverloads
        fun newInstance(
            allowManage: Boolean, date: LocalDate?, showTrailers: Boolean, mode: SwitchDialogMode,
            message: String? = null, assetId: Long = -1L
        ): SwitchEquipmentDialog {
            val dialog = SwitchEquipmentDialog()
            dialog.arguments = Bundle().apply {
                putBoolean(ARG_ALLOW_MANAGE, allowManage)
                putSerializable(ARG_DATE, date)
                putBoolean(ARG_SHOW_TRAILERS, showTrailers)
                putSerializable(ARG_MODE, mode)
                putString(ARG_MESSAGE, message)
                putLong(ARG_ASSET_ID, assetId)
            }
            return dialog
        }
    }

    /**
     * The ARG_ keys are shared by Factory, which writes the bundle, and onCreateDialog, which
     * reads it.
     */
    companion object {
        /** The result a target fragment gets when the driver asks to manage the equipment. */
        const val RESULT_MANAGE = -3
        private const val ARG_ALLOW_MANAGE = "allowManage"
        private const val ARG_DATE = "date"
        private const val ARG_SHOW_TRAILERS = "showTrailers"
        private const val ARG_MODE = "mode"
        private const val ARG_MESSAGE = "message"
        private const val ARG_ASSET_ID = "assetId"

        @JvmField
        val FACTORY = Factory()

        fun newInstance(
            allowManage: Boolean, date: LocalDate?, showTrailers: Boolean, mode: SwitchDialogMode,
            message: String? = null, assetId: Long = -1L
        ) = FACTORY.newInstance(allowManage, date, showTrailers, mode, message, assetId)
    }
}
