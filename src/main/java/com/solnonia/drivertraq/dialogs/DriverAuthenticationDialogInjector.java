/*
 * Hands a DriverAuthenticationDialog its account settings, permission checker and server
 * authenticator by writing each straight into the dialog's field, one static method per
 * dependency.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.util.UserPermissionChecker;

public final class DriverAuthenticationDialogInjector {

    /**
     * Overwrites whatever the field held before, and stores a null argument without any check.
     */
    public static void injectAccountGeneral(DriverAuthenticationDialog receiver, AccountGeneral accountGeneral) {
        receiver.accountGeneral = accountGeneral;
    }

    public static void injectUserUtils(DriverAuthenticationDialog receiver, UserPermissionChecker userUtils) {
        receiver.userUtils = userUtils;
    }

    public static void injectServerAuthenticator(DriverAuthenticationDialog receiver, SolnoNiaServerAuthenticator serverAuthenticator) {
        receiver.serverAuthenticator = serverAuthenticator;
    }
}
