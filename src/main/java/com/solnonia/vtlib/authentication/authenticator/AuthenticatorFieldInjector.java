/*
 * Static setters that assign the three public dependency fields of a SolnoNiaAccountAuthenticator
 * from outside the instance. Each call overwrites the field with whatever it is given, null
 * included, so a later call replaces an earlier value.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.accounts.AccountManager;

import com.solnonia.vtlib.authentication.account.AccountGeneral;

public final class AuthenticatorFieldInjector {
   public static void setAccountGeneral(SolnoNiaAccountAuthenticator authenticator, AccountGeneral accountGeneral) {
      authenticator.accountGeneral = accountGeneral;
   }

   public static void setAccountManager(SolnoNiaAccountAuthenticator authenticator, AccountManager accountManager) {
      authenticator.accountManager = accountManager;
   }

   public static void setSolnoNiaServerAuthenticator(SolnoNiaAccountAuthenticator authenticator, SolnoNiaServerAuthenticator serverAuthenticator) {
      authenticator.solnoNiaServerAuthenticator = serverAuthenticator;
   }
}
