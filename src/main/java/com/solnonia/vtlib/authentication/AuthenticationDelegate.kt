/*
 * Presenter that drives account login for the authenticator view. authenticate refuses an account
 * that already has a session when duplicate checks are on. Otherwise it creates the account on the
 * io scheduler and checks the server's minimum Android version against the installed one. On
 * success it delivers an Intent with the account name and type to the view on the ui scheduler.
 * Errors are mapped to view messages and turned into an empty Optional, so the stream completes
 * without an error. login only checks credentials, and cancelLogin restores the language saved in
 * device preferences.
 */
package com.solnonia.vtlib.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.util.Log
import com.solnonia.vtlib.R
import com.solnonia.vtlib.api.AccountPropertyApi
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.authentication.account.LoginManager
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.exceptions.AccountCreationException
import com.solnonia.vtlib.exceptions.OutdatedAppException
import com.solnonia.vtlib.exceptions.TransactionTimeoutException
import com.solnonia.vtlib.exceptions.SolnoNiaException
import com.solnonia.vtlib.exceptions.VtIoException
import com.solnonia.vtlib.analytics.Analytics
import com.solnonia.vtlib.model.impl.AccountProperty
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.util.AppUtils
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Callable
import java8.util.Optional

class AuthenticationDelegate(
        private val appContext: Context,
        private val accountCreator: LoginManager,
        private val accountGeneral: AccountGeneral,
        private val accountPropertyApiRequest: AccountPropertyApi,
        private val checkDuplicates: Boolean,
        private val appState: UserSessionManager,
        private val authenticatorView: AuthContracts.LoginListener,
        private val devicePrefs: VtDevicePreferences,
        private val schedulerProvider: Analytics) : AuthContracts.LoginPresenter {
    private val TAG = AuthenticationDelegate::class.java.simpleName

    /**
     * Resets both the process default locale and the resources configuration, so strings resolved
     * afterwards use the language stored in device preferences.
     */
    override fun cancelLogin() {
        val appVtLanguage = devicePrefs.appVtLanguage
        Locale.setDefault(appVtLanguage.locale)
        val resources = appContext.resources
        val configuration = resources.configuration
        configuration.locale = appVtLanguage.locale
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    override fun authenticate(accountName: String, password: String, accountType: String, authTokenType: String) {
        // Both are looked up before the attempt starts, so the error handler sees the device's
        // account state as it was before creation.
        val account = accountGeneral.getAccount(accountName)
        val primaryAccount = accountGeneral.primaryAccount

        // A duplicate is reported only when checkDuplicates is set; in that case no progress is
        // shown and no request is made.
        if (appState.findSessionByAccountName(accountName) != null && checkDuplicates) {
            val messageFormat = appContext.getString(R.string.error_account_already_logged_in)
            val message = String.format(messageFormat, accountName)
            authenticatorView.showError(message)
        } else {
            authenticatorView.showProgress(true)

            // createAccount and verifyAppVersion both block, which is why the callable is
            // subscribed on the io scheduler.
            Observable.fromCallable<Optional<Intent>>(Callable {
                val createdAccount = accountCreator.createAccount(
                        accountName, password, accountType, authTokenType)
                verifyAppVersion(createdAccount)
                // The intent is never null, so a completed callable always yields a present
                // Optional.
                Optional.ofNullable(Intent()
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, createdAccount.name)
                        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, createdAccount.type))
            })
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .onErrorReturn(Function<Throwable, Optional<Intent>> { throwable ->
                        authenticatorView.showProgress(false)

                        // After an I/O or timeout cause, the result is marked successful only if
                        // the account was already on the device and a primary account exists; the
                        // view receives that flag together with the error code.
                        var success = false

                        Log.e(TAG, throwable.message, throwable)
                        AppLogger.logError(TAG, "Error authenticating account.", throwable)

                        if (throwable is AccountCreationException) {
                            if (throwable.cause is VtIoException || throwable.cause is TransactionTimeoutException) {
                                val cause = throwable.cause as SolnoNiaException
                                val errorCode = cause.errorCode.code

                                if (account != null && primaryAccount != null)
                                    success = true

                                authenticatorView.onLoginResult(success, accountName, errorCode)
                            } else {
                                // Other account-creation causes show the exception message, or an
                                // empty string when it has none.
                                authenticatorView.showError(if (throwable.message != null) throwable.message!! else "")
                            }
                        } else if (throwable is OutdatedAppException) {
                            authenticatorView.showMessage(throwable.message ?: "")
                        } else {
                            authenticatorView.showError(appContext.getString(R.string.account_creator_error_unknown))
                        }

                        // Returning an empty Optional lets doOnNext skip the result and keeps the
                        // bare subscribe() from receiving an error.
                        Optional.ofNullable(null)
                    })
                    .doOnNext(Consumer<Optional<Intent>> { intentOptional ->
                        if (intentOptional.isPresent) {
                            authenticatorView.showProgress(false)
                            val resultIntent = intentOptional.get()
                            authenticatorView.handleActivityResult(RESULT_OK, resultIntent)
                        }
                    })
                    .subscribe()
        }
    }

    override fun login(acctName: String, password: String) {
        // Only validateCredentials decides the outcome; no account is created here.
        if (accountGeneral.validateCredentials(acctName, password)) {
            authenticatorView.navigateTo(acctName)
        } else {
            val message = appContext.getString(R.string.login_auth_failure)
            authenticatorView.showError(message)
        }
    }

    /**
     * Fetches a single property, named by a string resource, by blocking on the request; this is
     * fine because the method only runs inside the io callable.
     */
    private fun verifyAppVersion(account: Account) {
        val minAppVersion: String
        try {
            val paramMap = HashMap<String, String>()

            val propertyName = appContext.getString(R.string.account_prop_app_version_android_minimum)
            paramMap["name"] = propertyName

            // Any failure, including an empty list at index 0, is wrapped below. If the cause is a
            // VtIoException or TransactionTimeoutException, the error handler treats it like a
            // network failure during account creation.
            val properties = accountPropertyApiRequest.fetchProperties(account, paramMap).blockingGet()
            minAppVersion = properties[0].value
        } catch (e: Exception) {
            throw AccountCreationException("Unable to retrieve minimum app version.", e)
        }

        val currentAppVersion = AppUtils.getAppVersionName(appContext)


        // Throws when the minimum version is newer than the current one, comparing the dotted
        // numbers one by one (1.10 is newer than 1.9). Equal versions pass.
        if (compareVersions(minAppVersion, currentAppVersion) > 0) {
            val versionFormat = appContext.getString(R.string.error_version_unsupported)

            val msg = String.format(versionFormat,
                    appContext.getString(R.string.app_name),
                    currentAppVersion,
                    minAppVersion)

            // Thrown outside the try block, so it is not wrapped and reaches its own
            // OutdatedAppException branch in the error handler.
            throw OutdatedAppException(msg)
        }
    }

    /**
     * Compares dotted versions part by part. The shorter one is padded with zeros, and parts that
     * are not whole numbers count as 0. Examples: "1.10" vs "1.9" gives 10 vs 9, positive; "2" vs
     * "2.0" gives 0; "1.2-beta" reads as 1.0.
     */
    private fun compareVersions(first: String, second: String): Int {
        val a = first.split('.')
        val b = second.split('.')
        for (i in 0 until maxOf(a.size, b.size)) {
            val c = (a.getOrNull(i)?.trim()?.toIntOrNull() ?: 0).compareTo(b.getOrNull(i)?.trim()?.toIntOrNull() ?: 0)
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Callback shape for passing an activity result code together with its data intent.
     */
    interface ResultCallback {
        fun onResult(resultCode: Int, data: Intent)
    }
}
