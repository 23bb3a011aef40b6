/*
 * Android account authenticator that answers the system AccountManager callbacks for this app's
 * accounts. addAccount and a rejected re-login both return a bundle holding an intent for
 * AuthenticatorActivity. getAuthToken first checks the token cache, then logs in through
 * SolnoNiaServerAuthenticator with the stored password and caches the session token it gets; a
 * login also writes the load-balancer and cookie strings into the account's user data. The public
 * accountManager, accountGeneral and solnoNiaServerAuthenticator fields are read by these
 * callbacks but never assigned in this class, so they must be set before any callback runs.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.exceptions.AccountCreationException;
import com.solnonia.vtlib.exceptions.VtAuthenticationException;
import com.solnonia.vtlib.exceptions.VtIoException;
import com.solnonia.vtlib.util.AccountKeyGenerator;

import java.io.IOException;

public final class SolnoNiaAccountAuthenticator extends AbstractAccountAuthenticator {
   public AccountGeneral accountGeneral;
   public AccountManager accountManager;
   private final Context context;
   private final String logTag;
   public SolnoNiaServerAuthenticator solnoNiaServerAuthenticator;

   public SolnoNiaAccountAuthenticator(Context context) {
      super(context);
      this.context = context;
      this.logTag = this.getClass().getSimpleName();
      // This is the only place in this class where the dependency fields can be supplied; doing it
      // in the constructor puts them in place before the first callback.
      VtApplication.Companion.getInstance().getAppComponent().authenticatorComponentBuilder().build().inject(this);
   }

   /**
    * Puts the intent in the result under "intent", which AccountManager treats as a screen to
    * show. A null accountName marks a brand-new account (IS_ADDING_ACCOUNT true, as from
    * addAccount), while a non-null one pre-fills the name for a re-login (as from getAuthToken).
    * The co-driver flag comes from options and is false when options is null or lacks the key.
    */
   private final Bundle buildAddAccountBundle(AccountAuthenticatorResponse response, String accountType, String accountName, String authTokenType, Bundle options) {
      Intent intent = new Intent(this.context, AuthenticatorActivity.class);
      boolean isAddingCoDriver = false;
      if(options != null) {
         isAddingCoDriver = options.getBoolean("IS_ADDING_CODRIVER", false);
      }

      intent.putExtra("IS_ADDING_CODRIVER", isAddingCoDriver);
      intent.putExtra("accountAuthenticatorResponse", response);
      intent.putExtra("ACCOUNT_TYPE", accountType);
      intent.putExtra("AUTH_TYPE", authTokenType);
      if(accountName != null) {
         intent.putExtra("ACCOUNT_NAME", accountName);
      } else {
         intent.putExtra("IS_ADDING_ACCOUNT", true);
      }

      Bundle result = new Bundle();
      result.putParcelable("intent", intent);
      return result;
   }

   // Bit 16 of the mask selects the default (null) options.
   static Bundle buildAddAccountBundle$default(SolnoNiaAccountAuthenticator authenticator, AccountAuthenticatorResponse response, String accountType, String accountName, String authTokenType, Bundle options, int mask, Object marker) {
      // Example: a mask of 16 discards the passed options and forwards null, so the co-driver flag
      // becomes false; a mask without that bit forwards options unchanged.
      if((mask & 16) != 0) {
         options = null;
      }

      return authenticator.buildAddAccountBundle(response, accountType, accountName, authTokenType, options);
   }

   /**
    * Uses the authAccount, accountType and authtoken keys that AccountManager reads from a
    * successful getAuthToken result.
    */
   private final Bundle buildAuthTokenBundle(Account account, String authToken) {
      Bundle result = new Bundle();
      result.putString("authAccount", account.name);
      result.putString("accountType", account.type);
      result.putString("authtoken", authToken);
      return result;
   }

   // Logs in with the stored password; for accounts with a generated password, retries with the derived key.
   private final String loginWithStoredPassword(Account account) throws Throwable {
      // A missing stored password is sent as an empty string, so the server call still receives a
      // credential pair.
      String password = this.accountManager.getPassword(account);
      if(password == null) {
         password = "";
      }

      try {
         SessionTokens tokens = this.solnoNiaServerAuthenticator.authenticate(account.name, password);
         this.accountManager.setUserData(account, "LOAD_BALANCER_SESSION_TOKEN", tokens.getLoadBalancerSessionToken());
         this.accountManager.setUserData(account, "GENERIC_COOKIES_TOKEN", tokens.getGenericCookiesToken());
         return tokens.getSessionToken();
      } catch (VtAuthenticationException e) {
         // Accounts without a generated password get no second attempt, and the failure propagates
         // to getAuthToken, which turns it into a re-login intent.
         if(!this.accountGeneral.hasGeneratedPassword(account)) {
            throw e;
         }

         String accountId = this.accountManager.getUserData(account, "ACCOUNT_ID");
         String passwordSalt = this.accountManager.getUserData(account, "UUID");
         // The key source is the stored ACCOUNT_ID joined to the generator's domain with '@' and
         // salted with the stored UUID value; for example, id 42 gives "42@" followed by the
         // domain.
         String keySource = accountId + "@" + AccountKeyGenerator.INSTANCE.getDomain();
         AccountKeyGenerator keyGenerator = AccountKeyGenerator.INSTANCE;
         String derivedPassword = keyGenerator.deriveAccountKey(keySource, passwordSalt);
         SessionTokens retryTokens = this.solnoNiaServerAuthenticator.authenticate(account.name, derivedPassword);
         // The derived password replaces the stored one only when the retry yields a non-empty
         // session token. An empty token is still returned, and an exception from the retry
         // propagates unchanged.
         if(!TextUtils.isEmpty(retryTokens.getSessionToken())) {
            this.accountManager.setPassword(account, derivedPassword);
            this.accountManager.setUserData(account, "LOAD_BALANCER_SESSION_TOKEN", retryTokens.getLoadBalancerSessionToken());
            this.accountManager.setUserData(account, "GENERIC_COOKIES_TOKEN", retryTokens.getGenericCookiesToken());
         }

         return retryTokens.getSessionToken();
      }
   }

   @Override
   public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
      Log.d(this.logTag, "> addAccount");
      return this.buildAddAccountBundle(response, accountType, null, authTokenType, options);
   }

   @Override
   public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
      return null;
   }

   @Override
   public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
      return null;
   }

   @Override
   public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
      // Removal is refused only when ALLOW_DELETION_OVERRIDE is not exactly "true" and
      // IS_UNIDENTIFIED_DRIVER is. For example, with the override absent and the unidentified flag
      // "true", the result is booleanResult false with error code 6; with the override "true", the
      // default behaviour applies.
      if(!"true".equals(this.accountManager.getUserData(account, "ALLOW_DELETION_OVERRIDE"))) {
         if("true".equals(this.accountManager.getUserData(account, "IS_UNIDENTIFIED_DRIVER"))) {
            Bundle result = new Bundle();
            result.putBoolean("booleanResult", false);
            result.putInt("errorCode", 6);
            result.putString("errorMessage", "The unidentified driver account cannot be deleted.");
            return result;
         }
      }

      Bundle result = super.getAccountRemovalAllowed(response, account);
      return result;
   }

   @Override
   public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
      try {
         Log.d(this.logTag, "> getAuthToken");
         // Only these two token types are served. Any other type, null included, gets an error
         // bundle without touching the cache or the network.
         if(!"DriverTraq".equals(authTokenType) && !"Full access".equals(authTokenType)) {
            Bundle invalidTypeResult = new Bundle();
            invalidTypeResult.putString("errorMessage", "invalid authTokenType");
            return invalidTypeResult;
         }

         String cachedToken = this.accountManager.peekAuthToken(account, authTokenType);
         if(cachedToken != null) {
            Log.d(this.logTag, "> peekAuthToken returned a cached token");
            return this.buildAuthTokenBundle(account, cachedToken);
         }

         String errorMessage = "An unknown error occurred while renewing the token.";
         try {
            Log.d(this.logTag, "> re-authenticating");
            String sessionToken = this.loginWithStoredPassword(account);
            // A null or empty session token, such as when the login response had no JSESSIONID
            // cookie, is not cached; it is logged and falls through to the generic error bundle.
            if(sessionToken != null && sessionToken.length() > 0) {
               this.accountManager.setAuthToken(account, authTokenType, sessionToken);
               return this.buildAuthTokenBundle(account, sessionToken);
            }

            Log.e(this.logTag, "Authentication Succeeded with missing Session Token");
         } catch (VtIoException e) {
            throw new AccountCreationException("Authentication Failed. Check your network connection.", e);
         } catch (IOException e) {
            errorMessage = "Authentication Failed. Check your network connection.";
            Log.e(this.logTag, "Authentication Failed. Check your network connection.", e);
         } catch (VtAuthenticationException e) {
            // Rejected credentials yield an AuthenticatorActivity intent with the account name
            // filled in, so the user can sign in again.
            return buildAddAccountBundle$default(this, response, account.type, account.name, authTokenType, null, 16, null);
         } catch (Exception e) {
            errorMessage = "An unknown error occurred while renewing the token.";
            Log.e(this.logTag, "An unknown error occurred while renewing the token.", e);
         }

         Bundle errorResult = new Bundle();
         errorResult.putString("errorMessage", errorMessage);
         return errorResult;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public String getAuthTokenLabel(String authTokenType) {
      String label;
      // The hashCode switch picks a candidate case and equals confirms it, so a different string
      // sharing a hash gets the generic label. Any unmatched type yields the type plus " (Label)",
      // for example "Foo (Label)"; a null type throws on hashCode.
      switch(authTokenType.hashCode()) {
      case -1707210858:
         if(authTokenType.equals("DriverTraq")) {
            label = "Roadbook Fleetco Account";
            return label;
         }
         break;
      case 65434613:
         if(authTokenType.equals("Full access")) {
            label = "Full access to an Acme account";
            return label;
         }
      }

      StringBuilder builder = new StringBuilder();
      builder.append(authTokenType).append(" (Label)");
      label = builder.toString();
      return label;
   }

   @Override
   public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
      // Answers false for any account and any feature list.
      Bundle result = new Bundle();
      result.putBoolean("booleanResult", false);
      return result;
   }

   @Override
   public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
      return null;
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred at the call site (RuntimeException in getAuthToken), so the compiler treats
      // the throw as unchecked while the original throwable is thrown as it is. The declared
      // return value is never produced and exists only so callers can write throw.
      throw (T) thrown;
   }
}
