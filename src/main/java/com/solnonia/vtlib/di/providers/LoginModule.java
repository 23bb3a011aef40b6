/*
 * Supplies the login presenter and the activity intent it reads from. createLoginResult derives an
 * automatic-login flag from the intent and builds an AuthenticationDelegate with it.
 * getActivityIntent fetches that intent from the fragment's host activity.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.AuthContracts;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.AuthenticationDelegate;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.account.LoginManager;
import com.solnonia.vtlib.analytics.Analytics;
import com.solnonia.vtlib.preferences.VtDevicePreferences;

public abstract class LoginModule {
    public static AuthContracts.LoginPresenter createLoginResult(
            Context context, LoginManager loginManager, AccountGeneral authSession,
            AccountPropertyApi sessionStore, UserSessionManager appState,
            AuthContracts.LoginListener listener, VtDevicePreferences devicePreferences,
            Intent activityIntent, Analytics analytics) {

        // The flag defaults to false, so a missing intent and a missing IS_ADDING_ACCOUNT extra
        // both mean no automatic login. For example, a null intent skips the lookup and false is
        // passed to the delegate.
        boolean automaticLogin = false;
        if (activityIntent != null) {
            automaticLogin = activityIntent.getBooleanExtra("IS_ADDING_ACCOUNT", false);
        }
        return new AuthenticationDelegate(context, loginManager, authSession,
                sessionStore, automaticLogin, appState, listener, devicePreferences, analytics);
    }

    /**
     * Must be called while the fragment is attached, because getActivity() returns null otherwise
     * and the chained getIntent() would throw.
     */
    public static Intent getActivityIntent(AuthenticatorFragment fragment) {
        return fragment.getActivity().getIntent();
    }
}
