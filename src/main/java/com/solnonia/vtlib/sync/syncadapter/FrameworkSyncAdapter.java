/*
 * Runs the app's SyncAdapter for each request the platform sync framework hands it, and reports
 * the end of a request through a local broadcast. onPerformSync stores the request bundle in
 * extras and reads the account's USER_ID user data. It then builds a SyncAdapter for that user,
 * keeps it in currentTask and runs it on the framework's sync thread. onSyncCanceled flags that
 * task as cancelled. Both the cancel path and the IllegalStateException path call
 * broadcastSyncFinished, which sends back the stored request id and object type so
 * SyncRequestManager can drop its pending entry.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.sync.model.ObjectType;

public final class FrameworkSyncAdapter extends AbstractThreadedSyncAdapter {
	private final String tag = FrameworkSyncAdapter.class.getSimpleName();
	private SyncAdapter currentTask;
	private Bundle extras;

	public FrameworkSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle bundle, String authority,
							  ContentProviderClient contentProviderClient, SyncResult syncResult) {
		// Null and empty bundles return without any broadcast; the bundles SyncRequestManager
		// builds are never empty.
		if (bundle == null || bundle.isEmpty()) {
			Log.d(this.tag, "Ignoring sync request received with empty bundle RequestId");
			return;

		}// sync intentionally ignored
		this.extras = bundle;
		String userData = AccountManager.get(getContext()).getUserData(account, "USER_ID");
		if (userData != null) {
			// User ID exists, proceed with sync
			try {
				// A non-numeric USER_ID is only logged, so no finish broadcast is sent and the
				// pending request is cleared only by SyncRequestManager's timeout check.
				long userId = Long.parseLong(userData);
				Context context = getContext();
				SyncAdapter syncAdapter = new SyncAdapter(context, account, userId, bundle, syncResult);
				this.currentTask = syncAdapter;
				syncAdapter.performSync();

			} catch (NumberFormatException e) {
				Log.e(this.tag, "Invalid user ID", e);
			} catch (IllegalStateException e) {
				if (VtApplication.Companion.getInstance().getAppComponent().getAppPreferences().isDebugMode()) {
					AppLogger.INSTANCE.report(e);
				}
				broadcastSyncFinished();
			}

		} else {
			// Skip sync if no USER_ID present
			Log.e(this.tag, "Skipping sync due to missing user id for account: " + account.name);
		}
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
		SyncAdapter syncAdapter = this.currentTask;
		if (syncAdapter != null) {
			syncAdapter.setCancelled(true);
		}
		broadcastSyncFinished();
		AppLogger.log(this.tag, "Sync has been cancelled.");

	}

	private final void broadcastSyncFinished() {
		// With no stored bundle the broadcast carries request id -1 and object type ALL; -1
		// matches no id that SyncRequestManager hands out, since those start at 1.
		long requestId = this.extras != null ? this.extras.getLong(SyncAdapter.Companion.getExtraSyncRequestId(), -1L) : -1;
		String objectType = this.extras != null ? this.extras.getString(SyncAdapter.Companion.getExtraSyncObjectType()) : ObjectType.ALL.getValue();
		Intent intent = new Intent();
		intent.setAction(SyncAdapter.Companion.getActionSyncRequestCompleted());
		intent.putExtra(SyncAdapter.Companion.getExtraSyncRequestId(), requestId);
		intent.putExtra(SyncAdapter.Companion.getExtraSyncObjectType(), objectType);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
