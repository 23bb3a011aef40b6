/*
 * Walks a driver through certifying the daily log for editDate. certifyLog checks connectivity on
 * old Android versions and checks prior days, then offers any pending history suggestions. It asks
 * the driver to go off duty when the log is today's and the driver isn't off duty or still needs a
 * break. Confirming the certify dialog records the e-mail choice, captures a signature if none is
 * stored, and asks a PdfDriverTraqFragment to render the log. onPdfReady then marks the daily
 * certified, fills its duty totals, saves it, fires a certify event and may e-mail the log.
 * Request codes route each dialog and activity result back into this chain.
 */
package com.solnonia.drivertraq.certify

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.GoOffDutyDialog
import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog
import com.solnonia.hos.clock.DutyTotals
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.driver.DriverOffDutyEvent
import com.solnonia.vtlib.dialogs.ConfirmationDialogWithCheckbox
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment
import com.solnonia.vtlib.signature.SignatureActivity
import com.solnonia.vtlib.signature.SignatureFragment
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.NetworkChecker
import com.solnonia.vtlib.util.VbusServiceManager
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

class CertifyLogFragment : BaseUserFragment(), PdfDriverTraqFragment.PdfListener, ConfirmationDialogWithCheckbox.ConfirmationDialogWithCheckboxListener {

    /**
     * Request codes: requestAcceptEdits tags the certify dialog's positive click, requestOffDuty
     * the go-off-duty dialog result and requestSignature the signature activity result, each
     * checked in onPositiveClick or onActivityResult.
     */
    private val requestAcceptEdits = 1
    private val requestOffDuty = 2
    private val requestSignature = 3
    /**
     * PDF generator fragment, found by the tag pdfDriverTraqFragment so an existing one can be
     * reused; null until onAttach runs.
     */
    private var pdfFragment: PdfDriverTraqFragment? = null
    /**
     * Day being certified, set from saved state in onCreate, by setEditDate, and from the
     * arguments in onActivityCreated, which runs after onCreate and so wins over a restored value.
     */
    private lateinit var editDate: LocalDate
    private lateinit var networkUtils: NetworkChecker
    private lateinit var driverDailyUtil: DriverDailyManager

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A retained instance keeps editDate and pdfFragment across configuration changes instead
        // of being recreated.
        retainInstance = true
        val fm = requireFragmentManager()

        pdfFragment = fm.findFragmentByTag("pdfDriverTraqFragment") as? PdfDriverTraqFragment
        // An existing PDF fragment is reused only when it still has a target fragment; otherwise a
        // new CERTIFYING_LOG generator is created, given this fragment as listener and added under
        // the same tag.
        if (pdfFragment == null || pdfFragment?.targetFragment == null) {
            pdfFragment = PdfDriverTraqFragment.newInstance(PdfDriverTraqFragment.GenerationType.CERTIFYING_LOG)
            pdfFragment?.setListener(this)
            fm.beginTransaction().add(pdfFragment!!, "pdfDriverTraqFragment").commit()
        }

        driverDailyUtil = appComponent.driverDailyUtil
        networkUtils = appComponent.networkUtils
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null && savedInstanceState.containsKey("editDate")) {
            editDate = savedInstanceState.getSerializable("editDate") as LocalDate
        }
    }

    fun setEditDate(date: LocalDate) {
        editDate = date
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Expects the arguments bundle written by newInstance, and overwrites any date restored in
        // onCreate.
        editDate = arguments?.getSerializable("editDate") as LocalDate
    }

    fun certifyLog() {
        val daily = hosAlg.getDailyForDate(editDate)
        // Network is required only below Android 4.4 (API 19); newer versions skip this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (!networkUtils.isNetworkAvailable) {
                MessageDialog.newInstance(getString(R.string.error_connectivity_title),
                        getString(R.string.error_connectivity),
                        null, null).show(fragmentManager, tag)
                return
            }
        }

        // When hasNoPriorDays returns false for editDate, certification stops here with an error
        // dialog.
        if (!DriverDailyManager.hasNoPriorDays(userSession, editDate)) {
            MessageDialog.newInstance(getString(R.string.error_cannot_certify_log_title),
                    getString(R.string.error_cannot_certify_log_message),
                    getString(R.string.ok),
                    null).show(requireFragmentManager(), null)
            return
        }

        // Pending inactive change requests are shown first; the flow goes on to the off-duty check
        // only if the suggestions dialog closes with none left, otherwise it ends here.
        if (HistoryUtils.hasInactiveChangeRequest(userSession.hosAlgorithm, DateTime.now(), daily)) {
            val dialog = HistorySuggestionsDialog.newInstance()
            dialog.setDismissListener(object : HistorySuggestionsDialog.SuggestionDismissListener {
                override fun onDismissed(dialog: DialogInterface?, suggestionsExist: Boolean) {
                    if (!suggestionsExist) checkOffDutyStatus(daily)
                }
            })
            dialog.show(requireFragmentManager(), HistorySuggestionsDialog::class.java.simpleName)
            Toast.makeText(activity, R.string.dl_accept_edits, Toast.LENGTH_LONG).show()
        } else {
            checkOffDutyStatus(daily)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("editDate", editDate)
    }

    private fun checkOffDutyStatus(daily: IDriverDaily) {
        // Latest history entry; its event type tells whether the driver is off duty right now.
        val h: IDriverHistory = hosAlg.currentHistory

        // Today's daily requires the driver to be off duty without a pending break before
        // certifying. Otherwise the off-duty dialog reports back under requestOffDuty.
        if (daily.isToday && (!h.eventType.isOffDuty() || HistoryUtils.needsBreak(hosAlg))) {
            val dlg = GoOffDutyDialog.newInstance()
            dlg.setTargetFragment(this, requestOffDuty)
            dlg.show(requireFragmentManager(), "ConfirmOffDuty")
        } else {
            showCertifyDialog()
        }
    }

    private fun refreshPdfDocument() {
        // Renders only editDate; the outcome arrives later in onPdfReady.
        pdfFragment?.generatePdfs(listOf<LocalDate>(editDate))
    }

    private fun showCertifyDialog() {
        // The checkbox starts from the saved isUsbConnected value, so the last e-mail choice is
        // preselected; resultCode requestAcceptEdits comes back as dialogCode in onPositiveClick.
        val confirmationBuilder = ConfirmationDialogWithCheckbox.newInstance(
                getString(R.string.certify_log),
                getString(R.string.certification_message),
                R.layout.confirmation_dialog_checkbox,
                getString(R.string.email_log),
                userPrefs.isUsbConnected,
                getString(R.string.agree),
                negativeButtonText = getString(R.string.not_ready),
                resultCode = requestAcceptEdits)
        confirmationBuilder.show(childFragmentManager, "CertifyLogDialog")
    }

    private fun onCertifyComplete() {
        Toast.makeText(appContext,
                appContext.getString(R.string.certify_log_success_message),
                Toast.LENGTH_LONG).show()

        // E-mails only when the checkbox was ticked in the certify dialog; the list holds just
        // editDate's daily.
        if (userPrefs.isUsbConnected) {
            val logsToEmail = ArrayList<IDriverDaily>().apply { add(hosAlg.getDailyForDate(editDate)) }
            driverDailyUtil.emailDailyLogs(userSession, logsToEmail)
        }
    }

    /**
     * The editDate parameter shadows the field, so the daily and totals use the date the PDF
     * fragment reports. Any return code other than RESULT_OK leaves the log uncertified without
     * any message.
     */
    override fun onPdfReady(returnCode: Int, pdfToken: String, editDate: LocalDate) {
        if (returnCode == Activity.RESULT_OK) {
            val logDaily = hosAlg.getDailyForDate(editDate)
            val logDate = logDaily.startTime
            val logStart = logDate
            // The totals window runs from the day's start to just before the same time one day
            // later, so a day starting at midnight covers that calendar day.
            val logEnd = logDate.plusDays(1).minus(1)
            val historyList: List<IDriverHistory> = hosAlg.history
            val totals = DutyTotals(historyList, logStart, logEnd)
            val now = DateTime.now()

            logDaily.isCertified = true
            logDaily.licenseState = pdfToken
            logDaily.setEndTime(now)
            logDaily.drivingTime = totals.driveTime
            logDaily.onDutyTime = totals.onDutyTime
            logDaily.offDutyTime = totals.offDutyTime
            logDaily.sleeperTime = totals.sleepTime
            logDaily.remainingTime = totals.waitingAtWellSiteTime

            driverDailyUtil.updateDaily(userSession, logDaily)

            // Assumes a sticky VbusDataHolder has already been posted on the default EventBus,
            // since getStickyEvent returns null when none exists.
            val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            appComponent.eventFactory.createDriverCertifyEvent(userSession, vbusData, DateTime.now()).execute()
            onCertifyComplete()
        }
    }

    /**
     * PDF errors are ignored, so a failed render ends the flow without feedback.
     */
    override fun onPdfError(errorMessage: String) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestOffDuty) {
            if (resultCode == Activity.RESULT_OK) {
                val vbusData = VbusDataHolder::class.java.let { holderClass ->
                    EventBus.getDefault().getStickyEvent(holderClass).vbusData
                }
                val now = DateTime.now()
                // The off-duty event runs before the certify dialog opens, so the status change is
                // recorded first; a non-OK result ends the flow.
                DriverOffDutyEvent(userSession, vbusData, eventTime = now).execute()
                showCertifyDialog()
                Toast.makeText(activity, getString(R.string.status_changed_to_off_duty), Toast.LENGTH_LONG).show()
            }
        }
        else if (requestCode == requestSignature) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful signature result must carry extras; the Base64 signature is read
                // under SignatureFragment.signatureResultKey.
                val extras = data!!.extras
                val signatureBase64 = extras.getString(SignatureFragment.signatureResultKey)
                // The signature is stored in the user's preferences before the PDF is regenerated.
                userPrefs.signature = signatureBase64
                refreshPdfDocument()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity, getString(R.string.no_signature_found), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onPositiveClick(dialog: ConfirmationDialogWithCheckbox, checkboxChecked: Boolean, dialogCode: Int?) {
        // Only the certify dialog's code is handled here.
        if (dialogCode == requestAcceptEdits) {
            // The "e-mail log" choice is saved where onCertifyComplete reads it.
            userPrefs.isUsbConnected = checkboxChecked

            // With a stored driver signature the PDF is generated at
            // once. Otherwise a signature is captured first, and its result triggers the PDF.
            if (VbusServiceManager.getSystemProperty(userPrefs.driverSignature) != null) {
                refreshPdfDocument()
            } else {
                val signatureActivity = Intent(activity, SignatureActivity::class.java)
                startActivityForResult(signatureActivity, requestSignature)
            }
        }
    }

    // The certify confirmation has no neutral button.
    override fun onNeutralClick(dialog: ConfirmationDialogWithCheckbox, isChecked: Boolean, requestCode: Int?) {}

    companion object Factory {
        /**
         * editDate goes into the arguments bundle that onActivityCreated reads, so instances
         * should come from this factory.
         */
        fun newInstance(editDate: LocalDate): CertifyLogFragment {
            return CertifyLogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("editDate", editDate)
                }
            }
        }
    }
}
