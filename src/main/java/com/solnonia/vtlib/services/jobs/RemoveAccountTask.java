/*
 * Removes an account in two steps. First its rows are deleted from every injected ModelProvider by
 * the account's stored user id; then the account itself is deleted through AccountGeneral.
 * removeAccountById looks the account up first and does nothing if none exists.
 */
package com.solnonia.vtlib.services.jobs;

import android.accounts.Account;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.ModelProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 *
 * Responsible for removing an account.
 *
 */
public final class RemoveAccountTask {

    private final Set<ModelProvider<? extends IModel>> dbHelpers;
    private final AccountGeneral accountGeneral;
    private final String logTag;

    public final void removeAccount(Account account) {
        Intrinsics.checkParameterIsNotNull(account, "account");
        // Records go first because deleteUserRecords reads USER_ID from the account's data, which
        // must still exist at that point.
        this.deleteUserRecords(account);
        this.accountGeneral.deleteAccount(account);
    }

    public final void removeAccountById(long accountId) {
        Account account = this.accountGeneral.getAccount(accountId);
        if (account != null) {
            this.removeAccount(account);
        }

    }

    private final void deleteUserRecords(Account account) {
        String accountIdStr = this.accountGeneral.getAccountManager().getUserData(account, "USER_ID");
        // With no stored user id no rows are deleted, but removeAccount still deletes the account.
        if (TextUtils.isEmpty((CharSequence)accountIdStr)) {
            return;
        }
        // A USER_ID that is not a number throws NumberFormatException here, before any provider is
        // touched and before the account is deleted.
        long accountId = Long.parseLong(accountIdStr);
        Iterator<ModelProvider<? extends IModel>> iterator = this.dbHelpers.iterator();
        while (iterator.hasNext()) {
            ModelProvider dbHelper = (ModelProvider)iterator.next();
            // Delete all records for this user
            int rowsDeleted = dbHelper.deleteByUserId(accountId);
            // Logs one line per provider with its row count and URI, for example 0 rows when the
            // user had none there.
            String format = String.format("%s records deleted from %s", Arrays.copyOf(new Object[]{rowsDeleted, dbHelper.getUri()}, 2));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            Log.d(this.logTag, format);
        }

    }

    public RemoveAccountTask(Set<? extends ModelProvider<? extends IModel>> dbHelpers, AccountGeneral accountGeneral) {
        super();
        Intrinsics.checkParameterIsNotNull(dbHelpers, "dbHelpers");
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        this.dbHelpers = (Set<ModelProvider<? extends IModel>>) (Set) dbHelpers;
        this.accountGeneral = accountGeneral;
        this.logTag = RemoveAccountTask.class.getSimpleName();
    }
}
