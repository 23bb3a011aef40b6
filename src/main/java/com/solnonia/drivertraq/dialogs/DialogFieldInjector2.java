package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.util.UserPermissionChecker;

/**
 * Assigns dependencies directly into DriverAuthenticationDialog fields, which must stay visible to
 * this package for these setters to compile.
 */
public final class DialogFieldInjector2 {

    public static void injectAuthenticator(DriverAuthenticationDialog receiver, AccountGeneral param) {
        receiver.accountGeneral = param;
    }

    public static void injectSettings(DriverAuthenticationDialog receiver, UserPermissionChecker param) {
        receiver.userUtils = param;
    }

    public static void injectAccount(DriverAuthenticationDialog receiver, SolnoNiaServerAuthenticator param) {
        receiver.serverAuthenticator = param;
    }
}
