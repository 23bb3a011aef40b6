/*
 * Static setters that fill an AuthenticatorFragment's dependency fields (presenter, device
 * preferences, network checker, HTTP helper) by writing each field directly. None of them checks
 * for null, and each call overwrites any earlier value.
 */
package com.solnonia.vtlib.authentication;

import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.NetworkChecker;

public final class AuthInjector {

    public static void injectPresenter(AuthenticatorFragment fragment, AuthContracts.LoginPresenter presenter) {
        fragment.authenticatorPresenter = presenter;
    }

    public static void injectPreferences(AuthenticatorFragment fragment, VtDevicePreferences preferences) {
        fragment.devicePrefs = preferences;
    }

    public static void injectUtility (AuthenticatorFragment fragment, NetworkChecker networkChecker) { fragment.networkUtils = networkChecker; }

    /**
     * Sets the fragment's OkHttpHelper field.
     */
    public static void injectDeviceInfo (AuthenticatorFragment fragment, OkHttpHelper okHttp) { fragment.okHttpHelper = okHttp; }
}
