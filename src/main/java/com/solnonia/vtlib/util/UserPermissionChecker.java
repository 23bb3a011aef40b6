/*
 * Answers permission questions about users from the permission set stored on their Android account
 * through AccountGeneral, and loads user records through UserProvider. A user without an account
 * gets an empty set, so every permission test for that user is false. isDriver is the only check
 * that falls back to the stored preference instead.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;

import com.solnonia.hos.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.asset.UserProvider;

import java.util.EnumSet;

public final class UserPermissionChecker {
    private final UserProvider userDbHelper;
    private final AccountGeneral accountGeneral;

    // Uses the account's permissions when an account exists, otherwise the stored preference.
    public final boolean isDriver(IUserPreferenceUtil userPrefs) {
        Account account = this.accountGeneral.getAccount(userPrefs.getUserServerId());
        if (account != null) {
            return this.accountGeneral.getPermissions(account).contains(UserPermission.PERM_IS_DRIVER);
        }
        return userPrefs.isDriver();
    }

    /**
     * Gives the same result as isDriver, including its fallback to preferences.
     */
    public final boolean isDriverFromPrefs(IUserPreferenceUtil userPrefs) {
        return this.isDriver(userPrefs);
    }

    /**
     * Only a driver may join a session as co-driver.
     */
    public final boolean canAddCoDriver(IUserPreferenceUtil userPrefs) {
        return this.isDriver(userPrefs);
    }

    public final boolean canManageAssets(long userId) {
        // Needs both a role (fleet manager or asset admin) and at least one add, edit or delete
        // right on vehicles or trailers. An asset admin with only PERM_EDIT_TRAILER passes; a
        // fleet manager with none of those rights does not.
        return this.hasAnyPermission(userId, UserPermission.PERM_IS_FLEET_MANAGER, UserPermission.PERM_IS_ASSET_ADMIN)
                && this.hasAnyPermission(userId, UserPermission.PERM_ADD_VEHICLE, UserPermission.PERM_ADD_TRAILER,
                UserPermission.PERM_EDIT_VEHICLE, UserPermission.PERM_EDIT_TRAILER,
                UserPermission.PERM_DELETE_VEHICLE, UserPermission.PERM_DELETE_TRAILER);
    }

    public final boolean isFleetOrAssetAdmin(long userId) {
        return this.hasAnyPermission(userId, UserPermission.PERM_IS_FLEET_MANAGER, UserPermission.PERM_IS_ASSET_ADMIN);
    }

    public final boolean isAccountOrUserAdmin(long userId) {
        return this.hasAnyPermission(userId, UserPermission.PERM_IS_ACCOUNT_ADMIN, UserPermission.PERM_IS_USER_ADMIN);
    }

    /**
     * Stops at the first permission found; with no permissions passed it returns false.
     */
    public final boolean hasAnyPermission(long userId, UserPermission... permissions) {
        EnumSet<UserPermission> userPermissions = this.getPermissions(userId);
        boolean found = false;
        for (UserPermission permission : permissions) {
            if (userPermissions.contains(permission)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private final EnumSet<UserPermission> getPermissions(long userId) {
        Account account = this.accountGeneral.getAccount(userId);
        EnumSet<UserPermission> permissions;
        if (account == null) {
            // An empty set instead of null lets callers test membership without a null check.
            permissions = EnumSet.noneOf(UserPermission.class);
        } else {
            permissions = this.accountGeneral.getPermissions(account);
        }
        return permissions;
    }

    /**
     * Returns the user's last name, or an empty string when no user is stored or the last name is
     * null.
     */
    public final String getUserName(long userId) {
        User user = this.findUser(userId);
        String lastName = user != null ? user.getLastName() : null;
        return lastName == null ? "" : lastName;
    }

    public final User getUser(long userId) {
        return this.findUser(userId);
    }

    private final User findUser(long userId) {
        // Casts the provider's result to User, so a stored record of another type throws
        // ClassCastException.
        return (User) this.userDbHelper.findByRemoteId(userId);
    }

    public UserPermissionChecker(UserProvider userDbHelper, AccountGeneral accountGeneral) {
        this.userDbHelper = userDbHelper;
        this.accountGeneral = accountGeneral;
    }
}
