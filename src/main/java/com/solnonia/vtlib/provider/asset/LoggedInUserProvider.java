/*
 * Stores signed-in accounts in the logged-in user table, one row per email, with is_primary and
 * is_background_service flags kept as 1 or 0. setPrimaryAccount and setBackgroundAccount each
 * build one batch. The batch clears the flag on every other flagged row, then either updates the
 * chosen row or inserts it, with hasAccount deciding which before the batch is built. Batches go
 * through applyOperations, which logs failures instead of throwing. Deletion is by email, one
 * account at a time.
 */
package com.solnonia.vtlib.provider.asset;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.model.impl.VtAccount;
import com.solnonia.vtlib.provider.VtProviderContract;

import java.util.ArrayList;
import java.util.Iterator;

public final class LoggedInUserProvider extends ModelProvider {
    /**
     * Tag for log lines, set to the class's simple name.
     */
    private final String logTag2;

    public LoggedInUserProvider(Context context) {
        super(context, VtProviderContract.LoggedInUserTable.HELPER.getContentUri(), VtProviderContract.LoggedInUserTable.HELPER.getColumns());
        this.logTag2 = LoggedInUserProvider.class.getSimpleName();
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((IVtAccount) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toVtAccount(cursor);
    }

    /**
     * The email and primary flag are read first because VtAccount takes them in its constructor;
     * readInto then fills the base fields on the same object. Any flag value other than 1 reads as
     * false.
     */
    public IVtAccount toVtAccount(Cursor cursor) {
        String accountName = cursor.getString(cursor.getColumnIndex("email"));
        boolean isPrimary = cursor.getInt(cursor.getColumnIndex("is_primary")) == 1;
        VtAccount account = new VtAccount(accountName, isPrimary);
        account.setBackgroundService(cursor.getInt(cursor.getColumnIndex("is_background_service")) == 1);
        return (IVtAccount) readInto(cursor, (IModel) account);
    }

    public ContentValues toContentValues(IVtAccount model) {
        ContentValues values = toValues(model);
        values.put("email", model.getEmail());
        values.put("is_primary", model.isPrimary() ? 1 : 0);
        values.put("is_background_service", model.isBackgroundService() ? 1 : 0);
        return values;
    }

    public final IVtAccount setBackgroundAccount(IVtAccount newBackgroundAccount) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String newUsername = newBackgroundAccount.getEmail();

        // Clears the flag only on rows for other emails that currently hold it; if the chosen
        // account already has the flag, its row is not touched by this step.
        ContentProviderOperation clearOldOperation =
                ContentProviderOperation.newUpdate(VtProviderContract.LoggedInUserTable.HELPER.getContentUri())
                .withValue("is_background_service", false)
                .withSelection("email != ? AND is_background_service == ?", new String[] { newUsername, String.valueOf(1) })
                .build();
        ops.add(clearOldOperation);

        // This check runs as its own query before the batch is applied. Example: with rows a (flag
        // 1) and b (flag 0), calling with b clears a and then sets b.
        if (hasAccount(newUsername)) {
            ops.add(buildSetBackgroundOperation(newUsername));
        } else {
            addInsert(ops, newBackgroundAccount);
        }

        // The account is returned even if the batch failed, since applyOperations only logs
        // errors.
        applyOperations(ops);
        return newBackgroundAccount;
    }

    private final ContentProviderOperation buildSetBackgroundOperation(String newUsername) {
        ContentProviderOperation setOp = ContentProviderOperation
                .newUpdate(VtProviderContract.LoggedInUserTable.HELPER.getContentUri())
                .withValue("is_background_service", true)
                .withSelection("email = ?", new String[] { newUsername })
                .build();
        return setOp;
    }

    /**
     * Same two-step batch as setBackgroundAccount, applied to the is_primary flag, with no return
     * value.
     */
    public final void setPrimaryAccount(IVtAccount newPrimaryVtAccount) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String newUsername = newPrimaryVtAccount.getEmail();

        ContentProviderOperation deleteOldOperation =
                ContentProviderOperation.newUpdate(VtProviderContract.LoggedInUserTable.HELPER.getContentUri())
                        .withValue("is_primary", false)
                        .withSelection("email != ? AND is_primary == ?", new String[] { newUsername, String.valueOf(1) })
                        .build();
        ops.add(deleteOldOperation);

        if (hasAccount(newUsername)) {
            ops.add(buildSetPrimaryOperation(newUsername));
        } else {
            addInsert(ops, newPrimaryVtAccount);
        }

        applyOperations(ops);
    }

    private final ContentProviderOperation buildSetPrimaryOperation(String newUsername) {
        ContentProviderOperation setOp = ContentProviderOperation
                .newUpdate(VtProviderContract.LoggedInUserTable.HELPER.getContentUri())
                .withValue("is_primary", true)
                .withSelection("email = ?", new String[] { newUsername })
                .build();
        return setOp;
    }

    /**
     * Runs all queued operations as one applyBatch call on the contract's authority.
     * RemoteException and OperationApplicationException are logged and swallowed, so callers get
     * no sign of failure.
     */
    private final void applyOperations(ArrayList<ContentProviderOperation> ops) {
        try {
            resolveAuthority().applyBatch(VtProviderContract.INSTANCE.getAuthority(), ops);
        } catch (RemoteException e) {
            Log.e(this.logTag2, "Error executing operations", e);
        } catch (OperationApplicationException e2) {
            Log.e(this.logTag2, "Error executing operations", e2);
        }
    }

    /**
     * Returns false for a null username without querying. A null cursor counts as zero rows, and
     * the cursor is closed before returning.
     */
    public final boolean hasAccount(String username) {
        boolean any = false;

        if (username == null) {
            return false;
        } else {
            Cursor c = resolveAuthority().query(VtProviderContract.LoggedInUserTable.HELPER.getContentUri(),
                    new String[] {BaseColumns._ID},
                    "email= ?",
                    new String[] {username}, null);
            if ((c != null ? c.getCount() : 0) > 0)
                any = true;
            if (c != null)
                c.close();
            return any;
        }
    }

    /**
     * Returns the number of rows the resolver deleted, or 0 without any call when the name is null
     * or empty.
     */
    public final int deleteAccount(String accountName) {
        return !TextUtils.isEmpty(accountName) ? resolveAuthority().delete(VtProviderContract.LoggedInUserTable.HELPER.getContentUri(),
                "email= ?",
                new String[] { accountName }) : 0;
    }

    /**
     * Deletes one account at a time through deleteAccount and drops the returned counts; accounts
     * with null or empty names are skipped there.
     */
    public final void deleteAccounts(ArrayList<Account> accounts) {
        Iterator<Account> it = accounts.iterator();

        while (it.hasNext()) {
            Account account = it.next();
            String name = account.name;
            this.deleteAccount(name);
        }

    }
}
