/*
 * Shows a dialog that asks for the password of the account named in its arguments and reports the
 * result through listener callbacks. onCreateDialog finds that account's session, sets up the two
 * checkboxes, and replaces the OK handler so a failed attempt leaves the dialog open.
 * attemptAuthentication first compares the typed text with the locally stored password and asks
 * the server only when they differ. The server call runs on an IO thread and its result comes back
 * on the main thread. authDisposable is shared by attemptAuthentication, onResume and onDestroy,
 * so only one server check runs at a time and the progress bar returns after a resume.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.exceptions.ObjectNotFoundException
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.util.UserPermissionChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class DriverAuthenticationDialog : BaseDialogFragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreateDialog from the session found for accountName, and read by onCheckedChanged
     * and attemptAuthentication, so neither may run before the dialog is created.
     */
    private lateinit var sessionToAuthenticate: IUserSession
    private lateinit var accountName: String

    /**
     * Public lateinit fields that injectComponent fills through the fragment component.
     */
    lateinit var serverAuthenticator: SolnoNiaServerAuthenticator
    lateinit var accountGeneral: AccountGeneral

    private lateinit var progressBar: LinearLayout
    private lateinit var passwordField: EditText
    private lateinit var makeDriver: CheckBox

    lateinit var userUtils: UserPermissionChecker
    /**
     * Not yet disposed while a server check is in flight; attemptAuthentication uses this to
     * ignore repeated OK taps.
     */
    private var authDisposable: Disposable? = null

    private var accountNotFoundListener: OnAccountNotFoundListener? = null

    /**
     * Assigned by setListener or by onAttach when the host context implements the interface;
     * whichever assignment comes last wins.
     */
    private var listener: OnAuthenticationListener? = null

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun setListener(listener: OnAuthenticationListener): DriverAuthenticationDialog {
        this.listener = listener
        return this
    }

    private val TAG = DriverAuthenticationDialog::class.java.simpleName


    override fun injectComponent(applicationComponent: AppComponent) {
        applicationComponent.fragmentComponentBuilder().fragment(this).build().inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val layoutView = inflater.inflate(R.layout.dialog_switch_driver_authentication, null)
        var hideMakeDriver = false
        // Initialised here so the lateinit holds a value even when there are no arguments.
        accountName = ""

        arguments?.apply {
            hideMakeDriver = getBoolean(HIDE_MAKE_DRIVER, false)
            accountName = getString(ARG_ACCOUNT_NAME, "")
        }

        passwordField = layoutView.findViewById<EditText>(R.id.passwordField)
        progressBar = layoutView.findViewById<LinearLayout>(R.id.progressBar)
        makeDriver = layoutView.findViewById<CheckBox>(R.id.makeDriver)

        makeDriver.setOnCheckedChangeListener(this)

        // A missing session ends dialog creation with ObjectNotFoundException.
        val session = appState.findSessionByAccountName(accountName)

        if (session == null) {
            val errorMessage = "$TAG Session not found for $accountName"
            throw ObjectNotFoundException(errorMessage)
        } else
            sessionToAuthenticate = session

        // While the background session's current event is Driving, the make-driver option is
        // hidden whatever the argument says.
        if (appState.requireBackgroundSession().hosAlgorithm.currentHistory.eventType == EventType.Driving)
            hideMakeDriver = true

        // The checkbox shows only for an unsubscribed session while not driving and with
        // HIDE_MAKE_DRIVER false.
        if (sessionToAuthenticate.isSubscribed || hideMakeDriver)
            makeDriver.visibility = View.GONE

        val showPassword = layoutView.findViewById<CheckBox>(R.id.showPassword)
        showPassword.setOnCheckedChangeListener(this)

        val passwordFieldLabel = layoutView.findViewById<TextView>(R.id.passwordFieldLabel)
        passwordFieldLabel.text = String.format(getString(R.string.sda_enter_password_label), accountName)

        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.sda_title)
                .setView(layoutView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()

        // The positive button is handled here so that a wrong password does not close the dialog
        dialog.setOnShowListener {
            // getButton returns the buttons only once the dialog is shown, so the handlers are
            // attached in the show listener.
            val button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                attemptAuthentication(
                        accountName,
                        passwordField.text.toString(),
                        {
                            progressBar.visibility = View.INVISIBLE
                            listener?.onAuthenticated(accountName, this, makeDriver.isChecked)
                        },
                        {
                            progressBar.visibility = View.INVISIBLE
                            passwordField.error = appContext.getString(R.string.sda_incorrect_password)
                        })
            }

            // Replacing the button's click listener bypasses the builder's handling, so Cancel
            // dismisses the fragment itself.
            button.setOnClickListener { dismiss() }
        }

        // SoftInputFocusListener dereferences dialog.window with !!, so it is installed only when
        // a window exists.
        if (null != dialog.window) {
            passwordField.onFocusChangeListener = SoftInputFocusListener(dialog)
        }

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context may implement either interface or both and is registered for each one
        // it implements.
        if (context is OnAccountNotFoundListener) {
            accountNotFoundListener = context
        }

        if (context is OnAuthenticationListener)
            listener = context

    }

    override fun onResume() {
        super.onResume()

        // A server check still running after a resume makes the progress bar visible again.
        authDisposable?.apply {
            if (!isDisposed) progressBar.visibility = View.VISIBLE
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Only the account-not-found listener is cleared here; the authentication listener stays
        // set.
        accountNotFoundListener = null
    }

    override fun onDestroy() {
        // Disposing drops a pending server result, so its callbacks never reach this fragment's
        // views after destruction.
        authDisposable?.dispose()
        super.onDestroy()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        val showPassword: Boolean
        if (buttonView.id == R.id.showPassword) {
            showPassword = checked
            passwordField.inputType =
                    if (showPassword)
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Moves the cursor to the end of the text after the input type changes.
            passwordField.setSelection(passwordField.length())
        } else if (buttonView.id == R.id.makeDriver && checked)
            // Unchecking asks nothing; only checking opens a confirmation that names the user
            // found by the session's server id.
            ConfirmDialog.newInstance(getString(R.string.make_driver), String.format(getString(R.string.make_driver_confirm_message), userUtils.getUserName(sessionToAuthenticate.userPreferenceUtil.userServerId)), getString(R.string.yes), getString(R.string.no), null)
                    .also { dialog -> dialog.setListener(makeDriverConfirmListener) }
                    .show(requireFragmentManager(), "ConfirmMakeDriver")
    }

    /**
     * Only No reverts the checkbox; Yes leaves it checked and the neutral button does nothing.
     */
    private val makeDriverConfirmListener = object: ConfirmDialog.AlertDialogListener {
        override fun onNegativeClick(dialog: DialogFragment) {
            makeDriver.isChecked = false
        }

        override fun onPositiveClick(dialog: DialogFragment) {

        }

        override fun onNeutralClick(dialog: DialogFragment) {

        }
    }

    override fun onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is destroyed
        if (retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Three outcomes: with no stored password the account is logged out, listeners are told, the
     * dialog closes and onFailure runs; a match with the stored password calls onSuccess at once;
     * any other input goes to the server.
     */
    private fun attemptAuthentication(username: String, password: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Returns early while an earlier server check has not finished, so repeated taps start
        // only one request.
        authDisposable?.apply { if (!isDisposed) return }

        progressBar.visibility = View.VISIBLE
        // With "abc" stored, typing "abc" succeeds without a network call, while typing "abd" asks
        // the server.
        val existingPassword = accountGeneral.getPassword(sessionToAuthenticate.account)
        if (existingPassword == null) {
            appState.logoutAccount(accountName)

            accountNotFoundListener?.onAccountNotFound(accountName)

            // The target fragment is notified as well as any activity listener, so both may
            // receive the callback.
            if (targetFragment is OnAccountNotFoundListener) {
                val targetListener = targetFragment as OnAccountNotFoundListener
                targetListener.onAccountNotFound(accountName)
            }

            dismiss()
            Toast.makeText(activity, String.format(getString(R.string.sda_account_not_found), accountName), Toast.LENGTH_LONG).show()
            onFailure()
        } else if (existingPassword == password) {
            onSuccess()
        } else {
            // The callable turns every exception into false, so the Single emits a Boolean and
            // needs no error consumer. A server success stores the new password, so the next
            // identical entry matches locally.
            authDisposable = Single.fromCallable(Callable<Boolean> {
                try {
                    serverAuthenticator.authenticate(username, password)
                    accountGeneral.storePassword(sessionToAuthenticate.account, password)
                    return@Callable true
                } catch (e: Exception) {
                    // Extra crash-log reporting happens only in debug mode; Log.e runs every time.
                    if (appComponent.appPreferences.isDebugMode) {
                        AppLogger.log(TAG, "Authentication Failed")
                        AppLogger.logException(e)
                    }

                    Log.e(TAG, "Authentication Failed", e)
                    return@Callable false
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(AuthResultConsumer(onSuccess, onFailure))
        }
    }

    /**
     * Passes the Boolean emitted by the Single to the success or failure callback.
     */
    private class AuthResultConsumer(private val onSuccess: () -> Unit, private val onFailure: () -> Unit) : Consumer<Boolean> {
        override fun accept(o: Boolean) {
            onAuthResult(o)
        }

        private fun onAuthResult(authSuccess: Boolean) {
            if (authSuccess)
                onSuccess()
            else
                onFailure()
        }
    }

    // Shows the soft keyboard when the password field gains focus
    private class SoftInputFocusListener(private val dialog: AlertDialog) : View.OnFocusChangeListener {

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus)
                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    interface OnAuthenticationListener {
        fun onAuthenticated(accountName: String, dialog: DriverAuthenticationDialog, makeDriver: Boolean)
    }

    interface OnAccountNotFoundListener {
        fun onAccountNotFound(accountName: String)
    }

    companion object {
        private const val ARG_ACCOUNT_NAME = "ACCOUNT_NAME"
        private const val HIDE_MAKE_DRIVER = "HIDE_MAKE_DRIVER"

        /**
         * retainInstance keeps the fragment across configuration changes, which is why
         * onDestroyView clears the dismiss message.
         */
        fun newInstance(accountName: String, hideMakeDriver: Boolean): DriverAuthenticationDialog {
            val args = Bundle()
            args.putString(ARG_ACCOUNT_NAME, accountName)
            args.putBoolean(HIDE_MAKE_DRIVER, hideMakeDriver)

            val dialog = DriverAuthenticationDialog()
            dialog.arguments = args
            dialog.retainInstance = true
            return dialog
        }
    }
}
