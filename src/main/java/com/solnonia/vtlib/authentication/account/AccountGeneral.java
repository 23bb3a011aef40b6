package com.solnonia.vtlib.authentication.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.solnonia.hos.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.exceptions.AccountCreationException;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.util.AccountKeyGenerator;

import java.util.EnumSet;

/**
 * The app's accounts in the system AccountManager and what is stored with each: the user id
 * (USER_ID), account id, password, permissions and session token. The primary account is the
 * device's unidentified-driver account.
 */
public final class AccountGeneral {
    private final Context context;
    private final AccountManager accountManager;
    private final boolean manualSync;

    public AccountGeneral(Context context, AccountManager accountManager, boolean manualSync) {
        this.context = context.getApplicationContext();
        this.accountManager = accountManager;
        this.manualSync = manualSync;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public Account[] getAccounts() {
        return accountManager.getAccountsByType(context.getString(R.string.account_type));
    }

    public Account getAccount(String accountName) {
        for (Account account : getAccounts()) {
            if (account.name.equalsIgnoreCase(String.valueOf(accountName))) return account;
        }
        return null;
    }

    /** The account whose USER_ID is the given user id. */
    public Account getAccount(long userId) {
        for (Account account : getAccounts()) {
            if (getUserId(account) == userId) return account;
        }
        return null;
    }

    public Account getPrimaryAccount() {
        for (Account account : getAccounts()) {
            if ("true".equals(accountManager.getUserData(account, "IS_UNIDENTIFIED_DRIVER"))) return account;
        }
        return null;
    }

    /** The first account with a live session token. */
    public Account getCurrentAccount() {
        for (Account account : getAccounts()) {
            if (isLoggedIn(account)) return account;
        }
        return null;
    }

    public boolean isLoggedIn(Account account) {
        return getAccountToken(account) != null;
    }

    public long getUserId(Account account) {
        String userId = accountManager.getUserData(account, "USER_ID");
        return TextUtils.isEmpty(userId) ? 0L : Long.parseLong(userId);
    }

    public Long getAccountId(Account account) {
        String accountId = accountManager.getUserData(account, "ACCOUNT_ID");
        return TextUtils.isEmpty(accountId) ? null : Long.valueOf(accountId);
    }

    public String getPassword(Account account) {
        return accountManager.getPassword(account);
    }

    public void storePassword(Account account, String password) {
        accountManager.setPassword(account, password);
    }

    /** The session token of the last sign-in, null when signed out. */
    public String getAccountToken(Account account) {
        return account == null ? null : accountManager.peekAuthToken(account, "Full access");
    }

    /** Offline sign-in: the account is known here and the password is the stored one. */
    public boolean validateCredentials(String accountName, String password) {
        Account account = getAccount(accountName);
        return account != null && !TextUtils.isEmpty(password) && password.equals(getPassword(account));
    }

    /** Unidentified-driver accounts sign in with a password derived from the account id. */
    public boolean hasGeneratedPassword(Account account) {
        return "true".equals(accountManager.getUserData(account, "IS_UNIDENTIFIED_DRIVER"));
    }

    public String getUnidentifiedPassword(Account account) throws AccountCreationException {
        String keySource = accountManager.getUserData(account, "ACCOUNT_ID") + "@" + AccountKeyGenerator.INSTANCE.getDomain();
        return AccountKeyGenerator.INSTANCE.deriveAccountKey(keySource, accountManager.getUserData(account, "UUID"));
    }

    public EnumSet<UserPermission> getPermissions(Account account) {
        String permissions = accountManager.getUserData(account, "PERMISSIONS");
        return User.Companion.parsePermissions(permissions == null ? "" : permissions);
    }

    /** The account's own (primary, unidentified-driver) account, not a person's, however privileged. */
    public boolean isAccountOwner(Account account) {
        return account != null && account.equals(getPrimaryAccount());
    }

    public long[] getVisibilitySetIds(Account account) {
        String ids = accountManager.getUserData(account, "VISIBILITY_SET_IDS");
        if (TextUtils.isEmpty(ids)) return new long[0];
        String[] parts = ids.split(User.VISIBILITY_SET_ID_DELIMITER);
        long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Long.parseLong(parts[i].trim());
        return result;
    }

    public void deleteAccount(Account account) {
        accountManager.removeAccountExplicitly(account);
    }

    /** Runs once per account, when the first sync after its first sign-in starts. */
    public void handleFirstLogin(Account account) {
        accountManager.setUserData(account, "LAST_LOGOUT_TIME", null);
    }
}
