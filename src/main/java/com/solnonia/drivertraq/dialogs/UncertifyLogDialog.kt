/*
 * Asks the user to confirm uncertifying the daily log for one date and, on confirmation, resets
 * that daily through DriverDailyManager, then shows a success message. The date and an optional
 * extras bundle with "message" and "message_success" overrides arrive as fragment arguments built
 * by newInstance.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.util.DriverDailyManager
import org.joda.time.LocalDate

class UncertifyLogDialog : BaseDialogFragment() {

    private lateinit var date: LocalDate
    private lateinit var driverDailyUtil: DriverDailyManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        driverDailyUtil = appComponent.driverDailyUtil
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the dialog was created without newInstance, since the date is required.
        val args = arguments!!

        date = args.getSerializable("date") as LocalDate
        // newInstance stores a null extras bundle when no args are given; the empty Bundle
        // fallback then selects both default messages.
        val extras = args.getBundle("extras") ?: Bundle()

        val message = extras.getString("message") ?: getString(R.string.uncertify_log_message_default)
        val successMessage = extras.getString("message_success") ?: getString(R.string.uncertify_log_success_message)

        return AlertDialog.Builder(requireActivity())
                .setTitle(appContext.getString(R.string.uncertify_daily_log))
                .setMessage(message)
                .setPositiveButton(appContext.getString(R.string.uncertify_now)) { _, _ ->
                    driverDailyUtil.resetDaily(userSession, hosAlgorithm.getDailyForDate(date))

                    // The success MessageDialog is shown on fragmentManager, the manager that
                    // hosts this dialog.
                    val success = appContext.getString(R.string.ok)
                    MessageDialog.newInstance(successMessage, null, success, null)
                            .show(fragmentManager, "MessageDialog")
                }
                .create()
    }

    companion object UncertifyLogDialogFactory {
        /**
         * args becomes the "extras" bundle and may be null.
         */
        fun newInstance(date: LocalDate, args: Bundle? = null): UncertifyLogDialog {
            val bundle = Bundle().apply {
                putSerializable("date", date)
                putBundle("extras", args)
            }

            return UncertifyLogDialog().apply { arguments = bundle }
        }
    }
}
