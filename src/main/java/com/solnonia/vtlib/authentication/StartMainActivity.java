/*
 * Decides at startup whether the user goes straight to the splash screen or through account login.
 * onCreate gathers dependencies, kills the process if the device credential check fails, applies
 * theme and font, and sends the user to the EULA screen until it is accepted. Each onResume either
 * opens the splash screen for an existing foreground session or asks the AccountManager to add an
 * account. The added account is then opened directly or first runs an incremental sync in a
 * SyncDialog. The sync and no-network dialog callbacks either restart account adding or open the
 * splash screen for an account.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.EulaActivity;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.dialogs.NoNetworkDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.sync.SyncDialog;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.AppUtils;
import com.solnonia.vtlib.util.VbusServiceManager;

import java.util.ArrayList;

public class StartMainActivity extends AppCompatActivity implements NoNetworkDialog.NoNetworkDialogListener, SyncDialog.SyncDialogListener {

    private String tag = getClass().getSimpleName();
    private AccountManager accountManager;
    private VbusServiceManager credentialStore;
    private AccountGeneral accountRepository;
    private VtDevicePreferences preferences;
    private UserSessionManager appState;
    /**
     * Set from the "is_add_codriver" extra; when true, onResume always asks for a new account even
     * if sessions exist, and the flag is forwarded to both the login and splash screens.
     */
    private boolean addingCodriver = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock the current screen orientation
        setRequestedOrientation(14);

        AppComponent appComponent = VtApplication.Companion.getInstance().getAppComponent();
        credentialStore = appComponent.getVbusServiceManager();
        accountRepository = appComponent.getAccountGeneral();
        accountManager = appComponent.getAccountManager();
        preferences = appComponent.getDevicePreferences();

        // A failed credential check finishes the activity and kills this app's process.
        if (!checkCredentials()) {
            finish();
            Process.killProcess(Process.myPid());
        }

        appState = appComponent.getApplicationState();

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            addingCodriver = extras.getBoolean("is_add_codriver", false);
        }

        AppUtils.INSTANCE.configureActivity(this, appState.getForegroundSession());
        setTheme(preferences.getThemeResId());
        getTheme().applyStyle(preferences.getFontStyleResId(), true);

        // When the credential store says no EULA is needed, it is marked accepted so the check
        // below passes.
        if (!credentialStore.shouldShowEula()) {
            preferences.setEulaAccepted(true);
        }

        // Until the EULA is accepted, open it and close this activity; finishing inside onCreate
        // means onResume does not run, so no account request starts.
        if (!preferences.getEulaAccepted()) {
            Intent intent = new Intent(this, EulaActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Checks only when isKnoxEnabled() is true. The device ID is the first non-empty of three
     * system properties (device ID, unit name, tablet name). The check fails only if some ID was
     * found but getUidPrefix() is empty; finding no ID at all passes.
     */
    private boolean checkCredentials() {
        if (!credentialStore.isKnoxEnabled()) {
            return true;
        }
        
        String deviceID = credentialStore.getSystemProperty(VbusServiceManager.Companion.getDeviceIdKey());

        if (TextUtils.isEmpty(deviceID)) {
            deviceID = credentialStore.getSystemProperty(VbusServiceManager.Companion.getUnitNameKey());
        }

        if (TextUtils.isEmpty(deviceID)) {
            deviceID = credentialStore.getSystemProperty(VbusServiceManager.Companion.getTabletNameKey());
        }

        if (!TextUtils.isEmpty(deviceID) && TextUtils.isEmpty(credentialStore.getUidPrefix())) {
            return false;
        }
        return true;
    }

    /**
     * With addingAccount true the splash screen gets launch type 0 plus the account name and
     * co-driver flag; otherwise it gets launch type 3 and no name. Either way this activity
     * finishes.
     */
    private void launchSplash(boolean addingAccount, String tokenOrName) {
        Intent i = new Intent(this, SplashActivity.class);
        if (addingAccount) {
            i.putExtra("launch_type", 0);
            i.putExtra("account_name", tokenOrName);
            i.putExtra("is_add_codriver", addingCodriver);
        } else {
            i.putExtra("launch_type", 3);
        }
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IUserSession foregroundSession = appState.getForegroundSession();

        // While a sync dialog is attached, resuming must not start a second login or open the
        // splash screen.
        if (isSyncFragmentAdded()) return;

        // An existing foreground session, at least one logged-in session and not adding a
        // co-driver skips login; any other case runs the add-account flow.
        if (foregroundSession != null && !addingCodriver && !appState.getLoggedInSessions().isEmpty()) {
            launchSplash(false, foregroundSession.getAccountName());
        } else {
            addNewAccount();
        }
    }

    private boolean isSyncFragmentAdded() {
        return getSupportFragmentManager().findFragmentByTag(SyncDialog.Companion.getLogoutTag()) != null;
    }

    private void addNewAccount() {
        // Asks the AccountManager to add an account of the app's type with "Full access", passing
        // the co-driver flag under IS_ADDING_CODRIVER for the login screen.
        final String accountType = getResources().getString(R.string.account_type);

        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_ADDING_CODRIVER", addingCodriver);
        // Passing this activity lets the framework launch the login screen itself; with a null
        // handler the callback runs on the main thread.
        accountManager.addAccount(accountType, "Full access", null,
                bundle, StartMainActivity.this, accountManagerFuture -> {
                    try {
                        Bundle b = accountManagerFuture.getResult();
                        Log.d(tag, "AddNewAccount Bundle is " + b);

                        String accountName = b.getString(AccountManager.KEY_ACCOUNT_NAME);
                        // LOGIN_WITHOUT_SYNC true opens the splash screen at once; absent, it
                        // defaults to false and a sync runs first.
                        boolean showProgressDialog = b.getBoolean("LOGIN_WITHOUT_SYNC", false);
                        Account acct = accountRepository.getAccount(accountName);
                        // Nothing happens when the repository has no account by that name.
                        if (acct == null) return;

                        if (showProgressDialog) {
                            launchSplashForAccount(acct.name);
                        } else {
                            startInitialSync(acct);
                        }
                    } catch (OperationCanceledException e) {
                        finish();
                    } catch (Exception e) {
                        Log.e(tag, "authenticateOrAddNewAccount: ", e);
                        showToast(e.getMessage());
                    }
                }, null);
    }

    private void startInitialSync(Account acct) {
        // The first-login marker is set to "false" before handling, so a later sync of the same
        // account does not repeat it.
        if (isFirstLogin(acct)) {
            accountManager.setUserData(acct, "SOLNONIA_FIRST_LOGIN", "false");
            accountRepository.handleFirstLogin(acct);
        }

        SyncDialog syncDialog = SyncDialog.Companion.newInstance(acct, SyncType.INCREMENTAL_SYNC, ObjectType.USER_PREFERENCE, false, true, true);
        // Adds the dialog under the tag isSyncFragmentAdded looks for; commitAllowingStateLoss
        // avoids an exception if state was already saved, and executePendingTransactions makes the
        // dialog findable immediately.
        getSupportFragmentManager().beginTransaction()
                .add(syncDialog, SyncDialog.Companion.getLogoutTag())
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private boolean isFirstLogin(Account acct) {
        String b = accountManager.getUserData(acct, "SOLNONIA_FIRST_LOGIN");
        // Only the exact string "true" counts; a missing value gives false.
        return "true".equals(b);
    }

    private void showToast(String toastMsg) {
        // Empty or null messages are dropped; the toast is posted to the UI thread so it can be
        // shown from any thread.
        if (TextUtils.isEmpty(toastMsg)) return;

        runOnUiThread(() -> Toast.makeText(getBaseContext(), toastMsg, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSyncComplete(ArrayList<Account> syncedAccounts) {
        // Expects a non-empty list and opens the splash screen for its first account, as
        // onSyncDismissed does below.
        launchSplashForAccount(syncedAccounts.get(0).name);
    }

    @Override
    public void onSyncDismissed(ArrayList<Account> currentSyncingAccounts) {
        launchSplashForAccount(currentSyncingAccounts.get(0).name);
    }

    @Override
    public void onSyncCancelled(ArrayList<Account> syncedAccounts) {
        // A cancelled sync sends the user back to the add-account flow.
        addNewAccount();
    }

    private void launchSplashForAccount(String accountName) {
        launchSplash(true, accountName);
    }

    /**
     * Retry, cancel and negative-click from the dialogs all restart account adding.
     */
    @Override
    public void onRetry(DialogFragment dialog) {
        addNewAccount();
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        addNewAccount();
    }

    @Override
    public void onContinueWithoutNetwork(DialogFragment dialog, String acctName) {
        // Continuing without network opens the splash screen for the given account without
        // syncing.
        launchSplashForAccount(acctName);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        addNewAccount();
    }
}
