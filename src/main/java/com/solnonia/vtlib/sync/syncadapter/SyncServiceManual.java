/*
 * Runs a sync on demand on the IntentService worker thread. Each intent carries an Account and an
 * optional extras bundle; the account's stored user id is parsed to a long and passed, with a
 * fresh SyncResult, to SyncAdapter.performSync. If that sync throws IllegalStateException, a local
 * broadcast reports the request as completed, echoing its request id and object type.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.sync.model.ObjectType;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SyncServiceManual extends IntentService {

    public static final Companion companion = new Companion(null);


    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final String tag = SyncServiceManual.class.getSimpleName();

    public SyncServiceManual() {
        // The class name becomes the name of the IntentService worker thread.
        super(SyncServiceManual.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or missing extras leaves account null, so the method logs and returns
        // without syncing.
        Bundle extras = intent != null ? intent.getExtras() : null;
        Account account = extras != null ? (Account) extras.getParcelable("extra_account") : null;
        Bundle syncExtras = extras != null ? extras.getBundle("extra_sync_extras") : null;

        if (account == null) {
            Log.e(tag, "Sync called without an account");

            return;
        }

        String userId = AccountManager.get(this).getUserData(account, "USER_ID");

        if (userId != null) {
            try {
                // A non-numeric value such as "abc" throws NumberFormatException, which is only
                // logged; no completion broadcast is sent on that path.
                long uid = Long.parseLong(userId);
                SyncResult result = new SyncResult();
                new SyncAdapter(this, account, uid, syncExtras, result).performSync();
            } catch (NumberFormatException e) {
                Log.e(tag, "Invalid user id for account: " + account.name, e);
            } catch (IllegalStateException e) {
                // The exception goes to the error reporter only in debug mode, but the completion
                // broadcast below is sent either way.
                if (VtApplication.Companion.getInstance().getAppComponent().getAppPreferences().isDebugMode()) {
                    AppLogger.ErrorReporter.logException(e);
                }

                broadcastSyncResult(syncExtras);
            }
        } else {
            Log.e(tag, "Skipping sync due to missing user id for account: " + account.name);
        }
    }


    // Tells local listeners that the requested sync has finished
    private final void broadcastSyncResult(Bundle syncExtras) {
        // -1 marks a request id that was not supplied.
        long syncRequestType = -1;

        if (syncExtras != null) {
            // With extras present but no request id, the default -1 is kept.
            syncRequestType = syncExtras.getLong(SyncAdapter.Companion.getExtraSyncRequestId(), -1L);
        }

        String countServerType;
        // Falls back to the ALL object type when there is no extras bundle or it holds no type.
        if (syncExtras == null || (countServerType = syncExtras.getString(
                SyncAdapter.Companion.getExtraSyncObjectType(),
                ObjectType.ALL.getValue())) == null) {
            countServerType = ObjectType.ALL.getValue();
        }

        Intent intent = new Intent();
        intent.setAction(SyncAdapter.Companion.getActionSyncRequestCompleted());
        intent.putExtra(SyncAdapter.Companion.getExtraSyncRequestId(), syncRequestType);
        intent.putExtra(SyncAdapter.Companion.getExtraSyncObjectType(), countServerType);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
