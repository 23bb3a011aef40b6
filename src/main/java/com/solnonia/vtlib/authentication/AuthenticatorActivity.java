/*
 * Runs the screen the Android AccountManager opens to add an account. It reads flags from the
 * launching intent, attaches the login fragment once, and asks for location and storage
 * permissions, closing if they are denied. When handleActivityResult gets RESULT_OK, the returned
 * extras become the login result. finish() then gives that bundle to the waiting
 * AccountAuthenticatorResponse, or reports cancellation when no result was set. On resume it may
 * skip login and open the splash screen when sessions already exist.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.permissions.Permission;
import com.solnonia.vtlib.permissions.PermissionCallback;
import com.solnonia.vtlib.permissions.PermissionHelper;

import java.util.List;

/**
 * Hosts the login fragment for the AccountManager framework and hands the login result
 * back to the {@link AccountAuthenticatorResponse} when it finishes.
 */
public final class AuthenticatorActivity extends AppCompatActivity implements AuthResultNotifier.ActivityResultHandler {

    public static final Companion Companion = new Companion();

    /**
     * Request code passed to the permission helper for the location and storage request.
     */
    private final int requestCode = 1;
    private final String tag = AuthenticatorActivity.class.getSimpleName();

    private UserSessionManager appState;
    /**
     * Callback of the AccountManager request that launched this activity; null when started
     * another way, and cleared in finish() so it is answered at most once.
     */
    private AccountAuthenticatorResponse accountResponse;
    /**
     * Bundle handed to accountResponse on finish; it stays null unless a successful login set it,
     * in which case finish reports cancellation.
     */
    private Bundle loginResult;
    private boolean addingCodriver;
    private boolean addingAccount;
    private PermissionHelper permissionHelper;

    public void setLoginResult(Bundle result) {
        loginResult = result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState = VtApplication.Companion.getInstance().getAppComponent().getApplicationState();
        accountResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // Tells the AccountManager the request is still in progress, so it keeps waiting for
        // onResult or onError.
        if (accountResponse != null)
            accountResponse.onRequestContinued();

        // Both flags default to false when the launcher did not set them; onResume uses them to
        // decide whether to leave for the splash screen.
        addingCodriver = getIntent().getBooleanExtra("IS_ADDING_CODRIVER", false);
        addingAccount = getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false);

        // lock the current screen orientation
        setRequestedOrientation(14);

        // Falls back to "Full access" when no token type is given; the value is passed on to the
        // login fragment.
        String authTokenType = getIntent().getStringExtra("AUTH_TYPE");
        if (authTokenType == null)
            authTokenType = "Full access";

        // Adds the fragment only on a fresh start; after recreation the fragment manager already
        // holds one in the content container, and adding again would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            AuthenticatorFragment fragment = AuthenticatorFragment.Companion.newInstance(authTokenType);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }

        permissionHelper = new PermissionHelper(this);
        // Denying the permissions closes the activity via finish(), which reports cancellation
        // unless a result was already set; granting needs no further step.
        permissionHelper.requestPermissions(new Permission[]{Permission.Location, Permission.Storage}, requestCode, new PermissionCallback() {
            @Override
            public void onPermissionsDenied(int requestCode, List<? extends Permission> vtPermissions) {
                finish();
            }

            @Override
            public void onPermissionsGranted(int requestCode, List<? extends Permission> vtPermissions) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only in the add-account flow for a primary driver: if a foreground session exists and at
        // least one session is logged in, go to the splash screen with launch type 3 instead of
        // showing the login form.
        if (appState.getForegroundSession() != null && addingAccount && !addingCodriver) {
            boolean isAccountsEmpty = appState.getLoggedInSessions().isEmpty();

            if (!isAccountsEmpty) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("launch_type", 3);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        // Any other result code is ignored and the activity stays open.
        if (resultCode == RESULT_OK)
            finishLogin(data);
    }

    private void finishLogin(Intent intent) {
        Log.d(tag, "> finishLogin");

        // Store the extras first, because finish() reads loginResult to choose between onResult
        // and onError.
        setLoginResult(intent.getExtras());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        if (accountResponse != null) {
            if (loginResult != null) {
                accountResponse.onResult(loginResult);
            } else {
                accountResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
        }
        // Clear the response so a later finish() call cannot answer the AccountManager again.
        accountResponse = null;
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system's permission answer to the helper that made the request.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
