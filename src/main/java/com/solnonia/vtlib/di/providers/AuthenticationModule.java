/*
 * Holds the two static construction steps that the authentication factories call, and keeps no
 * state of its own. The first assembles a SolnoNiaServerAuthenticator from an OkHttpHelper and two
 * string resources. The second passes ten dependencies unchanged into a new LoginManager. Each
 * call therefore returns a new object.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.api.TokenStore;
import com.solnonia.vtlib.api.UserApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.account.LoginManager;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

public abstract class AuthenticationModule {
    /**
     * Reads api_login and api_accept_eula from the context's resources on every call. If either
     * resource is missing, getString throws Resources.NotFoundException before the authenticator
     * is constructed.
     */
    public static SolnoNiaServerAuthenticator createAuthenticator(Context context, OkHttpHelper okHttpHelper) {
        return new SolnoNiaServerAuthenticator(okHttpHelper,
                context.getResources().getString(R.string.api_login),
                context.getResources().getString(R.string.api_accept_eula));
    }

    /**
     * The arguments are forwarded in the exact order of the LoginManager constructor, matching the
     * order AuthenticationFactory passes them in.
     */
    public static LoginManager createAuthentication(Context context, AccountGeneral authSession, SolnoNiaServerAuthenticator authenticator, UserApi apiClient, TokenStore tokenStore, AccountPropertyApi sessionStore, NetworkStatus serverConnection, UserSessionManager appState, SyncRequestManager syncAdapter, VtDevicePreferences devicePreferences) {
        return new LoginManager(context, authSession, authenticator, apiClient, tokenStore, sessionStore, serverConnection, appState, syncAdapter, devicePreferences);
    }
}
