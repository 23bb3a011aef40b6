/*
 * Shows the driver's action menu. Buttons get their tags and actions from account configuration,
 * and each button opens a dialog, screen or drawer. The button set is loaded when the view is
 * built. It is loaded again whenever the account-property table changes, through a content
 * observer that is registered between onResume and onPause. Actions that change today's log first
 * pass a certification check, and dialogs opened with this fragment as target report back through
 * onActivityResult by request code. Emailing certified logs runs from a confirm-dialog result into
 * sendDailyLogs, then through a headless PDF fragment whose callbacks finish the email.
 */
package com.solnonia.drivertraq.driver_options

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.ChooseDriverDialog
import com.solnonia.drivertraq.dialogs.GainTimeDialog
import com.solnonia.drivertraq.dialogs.RecapDialog
import com.solnonia.drivertraq.dialogs.ShippingDocsDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity
import com.solnonia.fmcsa.transfer.TransferVehicleDialog
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.ActionMenuConfig
import org.joda.time.DateTime
import org.joda.time.LocalDate
import kotlin.math.max

/**
 * Serves as the click listener for every menu button, the manage listener for the switch-equipment
 * dialog and the PDF fragment's listener.
 */
open class DriverOptionsFragment : BaseUserFragment(), View.OnClickListener, SwitchEquipmentDialog.ManageClickListener,
    PdfDriverTraqFragment.PdfListener {

    companion object {
        /**
         * Keys for reading the shipping docs result intent in onActivityResult; a missing key is
         * read as an empty string.
         */
        const val DRIVER_MANIFEST_NO = "manifestNumber"
        const val DRIVER_SHIPPER_COMMODITY = "shipperCommodity"
        /**
         * Request codes let onActivityResult tell apart the results of the dialogs this fragment
         * targets; the equipment dialog uses 0 and has no branch there.
         */
        private const val REQUEST_CODE_SHIPPING_DOCS = 1
        private const val REQUEST_CODE_ADD_EXCEPTION = 2
        private const val REQUEST_CODE_ADD_REMARKS = 3
        private const val REQUEST_CODE_CONFIRM_SEND_LOGS = 4

        fun newInstance(): DriverOptionsFragment {
            val frag = DriverOptionsFragment()
            // Retained, so the instance and its fields outlive activity recreation, and onCreate
            // does not run again on rotation.
            frag.retainInstance = true
            return frag
        }

    }

    //region data members

    private lateinit var driverDailyUtil: DriverDailyManager
    /**
     * Read once in onCreate, so it reflects the asset selected at that time.
     */
    private lateinit var regulationMode: RegulationMode
    private lateinit var syncHelper: SyncRequestManager
    /**
     * Menu configuration for the current orientation; both updateButtons and onClick resolve a
     * button's action through it, keyed by the button's tag.
     */
    private lateinit var hosConfiguredButtons: ActionMenuConfig

    /**
     * Headless fragment that renders PDFs for the email flow; it is set in onAttach.
     */
    private var pdfFragment: PdfDriverTraqFragment? = null

    //endregion
    private val certifiableDailies: List<IDriverDaily>
        get() {
            // Rebuilt on every read by walking back from today and keeping only certified dailies,
            // newest first.
            val dailies = mutableListOf<IDriverDaily>()
            val today = hosAlg.toLocalDate(DateTime.now())
            val todaysDaily = hosAlg.getDailyForDate(today)
            // The window is the larger of two values: the lookback derived from today's daily and
            // user prefs, and the account's sync days. For example, 7 and 14 give 14.
            val lookbackDays = max(DriverDailyManager.getLookbackDaysFromDailiList(todaysDaily, userPrefs.lookbackDays), acctPropUtils.syncDays)

            // The range is inclusive, so a lookback of 14 checks 15 days, from today back to 14
            // days ago.
            for (day in 0..lookbackDays) {
                val dailyToCheck = hosAlg.getDailyForDate(today.minusDays(day))
                if (dailyToCheck.isCertified) {
                    dailies.add(dailyToCheck)
                }
            }
            return dailies
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The headless PdfDriverTraqFragment is looked up by tag. A new one is created, given this fragment
        // as listener and added when none is found or the found one has no target fragment.
        pdfFragment = requireFragmentManager().findFragmentByTag("pdfDriverTraqFragment") as PdfDriverTraqFragment?
        if (pdfFragment?.targetFragment == null) {
            pdfFragment = PdfDriverTraqFragment.newInstance(PdfDriverTraqFragment.GenerationType.MISSING_PDF)
            pdfFragment?.setListener(this)
            requireFragmentManager().beginTransaction().add(pdfFragment!!, "pdfDriverTraqFragment").commit()
        }
    }

    /**
     * Dependencies are taken from the app component once; because the instance is retained, they
     * persist across rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        driverDailyUtil = appComponent.driverDailyUtil

        val asset = appState.selectedAsset
        // With no selected asset the screen behaves as ELD, so the data transfer button opens the
        // transfer dialog instead of emailing logs.
        regulationMode = asset?.regulationMode ?: RegulationMode.ELD
        syncHelper = appComponent.syncHelper
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.driver_options_fragment, container, false)
        // Reloaded on each view creation because the configured layout depends on orientation.
        hosConfiguredButtons = acctPropUtils.getConfiguredButtons(appContext.resources.configuration.orientation)
        updateButtons(view)
        return view
    }

    private fun updateButtons(view: View?) {
        if (view == null) return
        // Each entry key is the tag of a button in the layout; entries with no matching button are
        // skipped.
        hosConfiguredButtons.driverMenu.items.forEach { entry ->
             val button = view.findViewWithTag<Button>(entry.key)
            button?.let {
                val buttonKey = entry.value.action
                // A null action, or documents or DVIR turned off for the account, leaves the
                // button blank and disabled rather than removed.
                if (buttonKey != null && isDocumentOrDvirAllowed(buttonKey)) {
                    // Under AOBRD the data transfer button is relabelled as email logs, matching
                    // the emailDriverLogs branch in onClick.
                    val _button = if (buttonKey == ActionMenuConfig.MenuAction.DATA_TRANSFER
                        && RegulationMode.AOBRD == regulationMode) {
                            appContext.getString(R.string.ri_email_logs_btn)
                    } else {
                        entry.value.getLabel(appContext)
                    }
                    _button.let {
                        // Codriver buttons stay visible but disabled when team driving is off;
                        // every other allowed button is enabled.
                        button.isEnabled = isCodriverButtonAllowed(buttonKey)
                        button.text = it
                        button.setOnClickListener(this)
                    }
                } else {
                    button.text = ""
                    button.isEnabled = false
                }
            }
        }
    }

    /**
     * && binds tighter than ||, so any action other than logon or switch codriver is allowed, and
     * those two are allowed only when team driving is enabled.
     */
    private fun isCodriverButtonAllowed(buttonKey: ActionMenuConfig.MenuAction?)
            = buttonKey != ActionMenuConfig.MenuAction.LOGON_CODRIVER
            && buttonKey != ActionMenuConfig.MenuAction.SWITCH_CODRIVER
            || acctPropUtils.isTeamDrivingEnabled

    private fun isDocumentOrDvirAllowed(buttonKey: ActionMenuConfig.MenuAction?): Boolean {
        return when (buttonKey) {
            ActionMenuConfig.MenuAction.DOCUMENT -> acctPropUtils.isDocumentsShown
            ActionMenuConfig.MenuAction.DVIR -> acctPropUtils.isDvirUiEnabled
            else -> true
        }
    }

    override fun onResume() {
        super.onResume()
        // notifyForDescendants is false, so only changes reported for this exact URI reach the
        // observer.
        appContext.contentResolver.registerContentObserver(VtProviderContract.AccountPropertyTable.HELPER.contentUri, false, observer)
    }

    override fun onPause() {
        super.onPause()
        // Unregistered here so that configuration changes are not applied while the fragment is
        // not in front.
        appContext.contentResolver.unregisterContentObserver(observer)
    }

    override fun onClick(view: View) {
        if (ClickGuard.isBlocked()) return
        // The tag must be a String; it is the same key updateButtons used to find the button, and
        // an unknown key returns without any action.
        val odo = view.tag as String
        val buttons = hosConfiguredButtons.driverMenu.getItem(odo)
        val buttonKey = buttons?.action ?: return
        // Today's date in the HOS algorithm's terms, used by the certification checks below.
        val today = hosAlg.toLocalDate(DateTime.now())
        when (buttonKey) {
            ActionMenuConfig.MenuAction.DATA_TRANSFER -> {
                if (regulationMode == RegulationMode.AOBRD) {
                    emailDriverLogs()
                } else {
                    TransferVehicleDialog.newInstance()
                        .show(requireFragmentManager(), "SelectVehicleToTransferDialog")
                }
            }
            ActionMenuConfig.MenuAction.DOCUMENT -> {
                val intent = Intent(activity, DriverDocumentListActivity::class.java)
                startActivity(intent)
            }
            ActionMenuConfig.MenuAction.DVIR -> openDvir()
            ActionMenuConfig.MenuAction.EXCEPTION -> {
                // Exceptions, remarks and shipping docs need today's daily to be uncertified.
                // Otherwise ensureDayUncertified shows the uncertify dialog instead.
                if (ensureDayUncertified(today)) {
                    AddExceptionDialog.newInstance(getString(R.string.add_exception), today).also {
                        it.setTargetFragment(this, REQUEST_CODE_ADD_EXCEPTION)
                        it.show(requireFragmentManager(), "AddException")
                    }
                }
            }
            ActionMenuConfig.MenuAction.GAIN_TIME -> GainTimeDialog.Companion.newInstance().show(requireFragmentManager(), "GainTimeAt")
            ActionMenuConfig.MenuAction.LOGS -> {
                // Inside the drawer activity the logs live in the right drawer; anywhere else a
                // separate logs screen opens.
                activity.let { context ->
                    if (context is MainActivityDrawer) {
                        context.toggleRightDrawer()
                    } else {
                        startActivity(Intent(activity, DriverLogsCardActivity::class.java))
                    }
                }
            }
            ActionMenuConfig.MenuAction.LOGON_CODRIVER -> {
                val intent = Intent(activity, StartMainActivity::class.java)
                val bundle = Bundle()
                // This extra tells the login screen to add a codriver rather than start a normal
                // login.
                bundle.putBoolean("is_add_codriver", true)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            ActionMenuConfig.MenuAction.OPTIONS -> {
                val intent = Intent(activity, DriverOptionActivity::class.java)
                startActivity(intent)
            }
            ActionMenuConfig.MenuAction.RECAP -> RecapDialog.newInstance().show(requireFragmentManager(), "CycleRecapDialog")


            ActionMenuConfig.MenuAction.REMARK -> {
                if (ensureDayUncertified(today)) {
                    AddRemarkDialog.Companion.newInstance(LocalDate.now()).also {
                        it.setTargetFragment(this, REQUEST_CODE_ADD_REMARKS)
                        it.show(requireFragmentManager(), "AddRemarks")
                    }
                }
            }
            // Return to HOS closes the host activity.
            ActionMenuConfig.MenuAction.RETURN_TO_HOS -> activity?.finish()
            ActionMenuConfig.MenuAction.ROADSIDE_INSPECTION -> {
                val intent = Intent(activity, RoadsideInspectionStartActivity::class.java)
                startActivity(intent)
            }
            ActionMenuConfig.MenuAction.SHIFT_CYCLE -> showTimeRemainingClocks()
            ActionMenuConfig.MenuAction.SHIPPING_DOCS -> {
                if (ensureDayUncertified(today)) {
                    ShippingDocsDialog.factory.newInstance(getString(R.string.enter_shipping_docs)).also {
                        it.setTargetFragment(this, REQUEST_CODE_SHIPPING_DOCS)
                        it.show(requireFragmentManager(), "EnterShipmentID")
                    }
                }
            }
            ActionMenuConfig.MenuAction.SWITCH_CODRIVER -> switchDriver()
            ActionMenuConfig.MenuAction.EQUIPMENT -> {
                // Targets this fragment with request code 0; its manage request arrives in
                // onManageRequested.
                with(SwitchEquipmentDialog.newInstance(true, null, true, SwitchEquipmentDialog.SwitchDialogMode.SWITCH)) {
                    setTargetFragment(this@DriverOptionsFragment, 0)
                    show(this@DriverOptionsFragment.requireFragmentManager(), "switchTruckDialogFragment")
                }
            }
            else -> { }
        }
    }


    //region callback listener
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Today's daily is fetched before the branch, but only the shipping docs result uses it.
        val today = hosAlg.getDailyAt(DateTime.now())

        when (requestCode) {
            REQUEST_CODE_ADD_EXCEPTION -> {
                when (resultCode) {
                    Activity.RESULT_OK -> Toast.makeText(activity,
                        getString(R.string.alert_exception_saved),
                        Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_CODE_ADD_REMARKS -> {
                when (resultCode) {
                    Activity.RESULT_OK -> Toast.makeText(activity,
                        getString(R.string.alert_remark_added),
                        Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_CODE_CONFIRM_SEND_LOGS -> when (resultCode) {
                Activity.RESULT_OK -> {
                    sendDailyLogs(certifiableDailies)
                }
            }
            REQUEST_CODE_SHIPPING_DOCS -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Extras default to empty strings, so a result without data clears the
                        // stored manifest and commodity values.
                        val manifestNumber = data?.getStringExtra(DRIVER_MANIFEST_NO) ?: ""
                        val shipperCommodity =  data?.getStringExtra(DRIVER_SHIPPER_COMMODITY) ?: ""

                        // The order is: store the prefs, update today's daily, sync preferences,
                        // then apply the same daily to each linked co-driver session.
                        userPrefs.manifestNumber = manifestNumber
                        userPrefs.shipperCommodity = shipperCommodity

                        today.motorCarrierId = manifestNumber
                        today.setRuleset(shipperCommodity)

                        driverDailyUtil.updateDaily(userSession, today)
                        syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)

                        // Every linked session gets the same values through updateCoDriverDaily.
                        userSession.linkedSessions.forEach { user ->
                            driverDailyUtil.updateCoDriverDaily(user, today)
                        }

                        Toast.makeText(activity, getString(R.string.alert_shipping_docs_saved), Toast.LENGTH_LONG).show()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    //endregion

    private val observer = object : ContentObserver(Handler()) {
        // Runs on a Handler created when the fragment is constructed; the menu is rebuilt only for
        // the account-property URI.
        override fun onChange(selfChange: Boolean, uri: Uri) {
            if (uri == VtProviderContract.AccountPropertyTable.HELPER.contentUri) {
                hosConfiguredButtons = acctPropUtils.getConfiguredButtons(appContext.resources.configuration.orientation)
                // view is null after the fragment's view is destroyed, and updateButtons then
                // returns early.
                updateButtons(view)
            }
        }

        override fun onChange(selfChange: Boolean) {
            // Forwards to the URI overload with the logged-in-user table URI; only the
            // account-property URI rebuilds the buttons there.
            onChange(selfChange, VtProviderContract.LoggedInUserTable.HELPER.contentUri)
        }
    }

    //region buttons method logic
    private fun emailDriverLogs() {
        // certifiableDailies is recomputed here and again for the count in the message.
        if (certifiableDailies.isNotEmpty()) {
            // The count fills the message's format argument; for example, 3 certified dailies give
            // 3.
            val message = String.format(getString(R.string.warning_email_driver_logs_message), certifiableDailies.size)
            val confirmDialog = ConfirmDialog.newInstance(
                getString(R.string.warning_email_driver_logs_title),
                message,
                getString(R.string.proceed),
                getString(R.string.cancel),
                null)

            // A RESULT_OK under REQUEST_CODE_CONFIRM_SEND_LOGS makes onActivityResult call
            // sendDailyLogs with a freshly built list.
            confirmDialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_SEND_LOGS)
            confirmDialog.show(requireFragmentManager(), "ConfirmationDialog")
        } else {
            // With no certified log in the window, only an explanatory message is shown and
            // nothing is sent.
            val messageDialog = MessageDialog.newInstance(
                getString(R.string.error_no_certified_logs_title),
                getString(R.string.error_no_certified_logs_message),
                null,
                null)
            messageDialog.show(fragmentManager, tag)

        }
    }

    private fun switchDriver() {
        val session = appState.loggedInSessions
        // Switching needs at least two logged-in sessions; with only one, a message is shown
        // instead.
        if (session.size > 1) {
            ChooseDriverDialog.factory.newInstance(false).show(requireFragmentManager(), "SwitchDriver")
        } else {
            MessageDialog.newInstance(
                getString(R.string.error_single_driver_cant_switch),
                null,
                null,
                null).show(requireFragmentManager(), null)
        }
    }

    /**
     * Returns true when the day's daily is not certified. Otherwise it shows the uncertify dialog and
     * returns false, so the caller opens nothing.
     */
    private fun ensureDayUncertified(day: LocalDate): Boolean {
        val daily = hosAlg.getDailyForDate(day)

        return if (daily.isCertified) {
            // Uses the same tag as showConfirmUncertifyDialog; both show the uncertify dialog for
            // the given date.
            UncertifyLogDialog.newInstance(day).show(requireFragmentManager(), "ConfirmUncertifyDialog")
            false
        } else {

            true
        }
    }


    override fun onManageRequested(dialog: DialogFragment) {
        // A manage request from the switch-equipment dialog opens the equipment management screen.
        val intent = Intent(requireActivity(), EquipmentActivity::class.java)
        startActivity(intent)
    }

    /**
     * This function opens the DVIR from DVIR option buttons
     * If today's log is certified, the uncertify confirmation dialog is shown instead
     */
    private fun openDvir() {
        val today = hosAlg.getDailyAt(DateTime.now())
        if (today.isCertified) {
            showConfirmUncertifyDialog()
        } else {
            val dvirListIntent = Intent(requireActivity(), SelectDvirFormActivity::class.java)
            startActivity(dvirListIntent)
        }
    }

    /**
     * Shows the time remaining clocks dialog
     */
    private fun showTimeRemainingClocks() {
        val dialog = TimeRemainingClocksDialog.newInstance(false)
        dialog.show(requireFragmentManager(), "TimeRemainingClocks")
    }


    private fun showConfirmUncertifyDialog() {
        // Uses the HOS algorithm's notion of today, the same date the EXCEPTION and SHIPPING_DOCS
        // checks in onClick use.
        val today = hosAlg.toLocalDate(DateTime.now())
        val uncertifyDialog = UncertifyLogDialog.newInstance(today)
        uncertifyDialog.show(requireFragmentManager(), "ConfirmUncertifyDialog")
    }

    override fun onPdfReady(id: Int, pdfToken: String, editDate: LocalDate) {
        // onPdfReady may be called once per generated PDF. Logs are emailed only after the
        // PdfDriverTraqFragment reports it is done.
        if (pdfFragment?.isDone() == true) {
            // The list is rebuilt at this point, so it covers every certified daily, including
            // those with unidentified events that got no PDF.
            driverDailyUtil.emailDailyLogs(userSession, certifiableDailies)
        }
    }

    override fun onPdfError(errorMessage: String) {
        // Errors are not reported from this screen
    }

    /**
     * The parameter shadows the property, so this works on the list passed in from
     * onActivityResult.
     */
    private fun sendDailyLogs(certifiableDailies: List<IDriverDaily>) {
        // Only dailies without unidentified events get a PDF, and their dates drive generation.
        val daysList = certifiableDailies.filter {
            !DriverDailyManager.hasUnidentifiedEvents(it)
        }.map {
            it.date
        }

        // If the list is empty or every daily has unidentified events, logs are emailed at once.
        // Otherwise emailing waits for onPdfReady after the PDF fragment is done. For example, 4
        // certified dailies with 1 unidentified give PDFs for 3 dates, then the email.
        if (daysList.isEmpty()) {
            driverDailyUtil.emailDailyLogs(userSession, certifiableDailies)
        } else {
            pdfFragment?.generatePdfs(daysList)
        }
    }

    //endregion
}
