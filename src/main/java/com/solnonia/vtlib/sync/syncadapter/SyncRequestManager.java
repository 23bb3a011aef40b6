/*
 * Assigns ids to sync requests, drops duplicates, hands each new request to the sync framework or
 * to a manual service, and tracks it until the sync side reports back. enqueueRequest works under
 * lock: it returns the id of an equal pending request, or stores the new request under the next id
 * and dispatches it with that id in its extras. A local broadcast receiver marks a request
 * extended when its sync starts, and removes it on progress, completion or cancel. A 10-second
 * timer cancels requests that run past their limit by sending the same cancel broadcast, which the
 * receiver then uses to remove them.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest.Builder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SyncRequestManager {
	private final String tag;
	/**
	 * Limit for requests not yet marked extended, whatever their priority.
	 */
	private final Duration expeditedTimeout;
	/**
	 * Limit for requests that a starting broadcast has marked extended.
	 */
	private final Duration normalTimeout;
	private final boolean manualService;
	/**
	 * Guards id assignment, lookups and the timeout sweep, which run on caller threads, the
	 * computation thread and the receiver's thread.
	 */
	private final Object lock;
	/**
	 * Starts at 0 and is incremented before use, so ids begin at 1 and -1 can mean none.
	 */
	private long lastRequestId;
	private final Context appContext;
	private final Map<Long, SyncRequest> pendingRequests;
	private final BroadcastReceiver syncReceiver;

	public enum SyncPriority {
		SYNC_NORMAL,
		SYNC_EXPEDITED
	}

	@SuppressLint("UseSparseArrays")
	public SyncRequestManager(Context context, boolean manualService) {
		tag = SyncRequestManager.class.getSimpleName();
		expeditedTimeout = Duration.standardSeconds(20);
		normalTimeout = Duration.standardMinutes(5);
		lock = new Object();
		this.manualService = manualService;
		Context applicationContext = context.getApplicationContext();
		appContext = applicationContext;
		Map synchronizedMap = Collections.synchronizedMap(new HashMap());
		pendingRequests = synchronizedMap;
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// This lookup runs outside the lock; an unknown or missing id reads as -1 and
				// finds nothing.
				if (Intrinsics.areEqual(action, SyncAdapter.Companion.getActionSyncRequestStarting())) {
					SyncRequest syncRequest = (SyncRequest) SyncRequestManager.this.pendingRequests.get(Long.valueOf(intent.getLongExtra(SyncAdapter.Companion.getExtraSyncRequestId(), -1)));
					if (syncRequest != null) {
						syncRequest.setExtended(true);
					}
				} else if (Intrinsics.areEqual(action, SyncAdapter.Companion.getActionSyncRequestProgress()) || Intrinsics.areEqual(action, SyncAdapter.Companion.getActionSyncRequestCompleted()) || Intrinsics.areEqual(action, SyncAdapter.Companion.getActionSyncRequestCancelled())) {
					// Progress counts as an end here: the first progress broadcast removes the
					// entry, so an equal request enqueued after it gets a new id and a fresh
					// dispatch.
					synchronized (SyncRequestManager.this.lock) {
						SyncRequest syncRequest2 = (SyncRequest) SyncRequestManager.this.pendingRequests.remove(Long.valueOf(intent.getLongExtra(SyncAdapter.Companion.getExtraSyncRequestId(), -1)));
					}
				}
			}
		};
		// Each instance starts its own timer, before the receiver is registered.
		scheduleTimeoutCheck();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestStarting());
		intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestProgress());
		intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestCompleted());
		intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestCancelled());
		LocalBroadcastManager.getInstance(context).registerReceiver((BroadcastReceiver) this.syncReceiver, intentFilter);
	}

	public final long enqueueRequest(SyncRequest syncRequest) {
		synchronized (this.lock) {
			// Example: enqueueing account A with ASSET twice while the first request is pending
			// returns 1 both times and dispatches once, even if the second asks for a different
			// sync type.
			long findRequestId = findRequestId(syncRequest);
			if (findRequestId == -1) {
				this.lastRequestId++;
				this.pendingRequests.put(Long.valueOf(this.lastRequestId), syncRequest);
				dispatchSync(this.lastRequestId, syncRequest);
				return this.lastRequestId;
			}
			return findRequestId;
		}
	}

	private final long enqueueForSession(IUserSession iUserSession, ObjectType objectType, SyncType syncType) {
		// iUserSession must be non-null; its account may be null, which enqueueForAccount turns
		// into -1.
		return enqueueForAccount(iUserSession.getAccount(), objectType, syncType);
	}

	public final long enqueueForAccount(Account account, ObjectType objectType, SyncType syncType) {
		// A null account queues nothing and returns -1.
		if (account == null) {
			return -1;
		}
		// Always uses normal priority, with ignoreBackoff and cancelOnError left false.
		return enqueueRequest(new Builder().setObjectType(objectType).setAccount(account).setRequestType(syncType).setPriority(SyncPriority.SYNC_NORMAL).build());
	}

	public final long syncAssets(SyncType syncType, IUserSession iUserSession) {
		return enqueueForSession(iUserSession, ObjectType.ASSET, syncType);
	}

	public final long syncDriverCalc(SyncType syncType, IUserSession iUserSession) {
		return enqueueForSession(iUserSession, ObjectType.DRIVER_CALC, syncType);
	}

	public final long syncDriverDaily(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.DRIVER_DAILY, syncType);
}

public final long syncDriverDailyDocument(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.DRIVER_DAILY_DOCUMENT, syncType);
}

public final long syncDriverHistory(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.DRIVER_HISTORY, syncType);
}

public final long syncDvir(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.DVIR, syncType);
}

public final long syncEldMalfunction(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.ELD_MALFUNCTION, syncType);
}

public final long syncDvirFormTemplate(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.DVIR_FORM_TEMPLATE, syncType);
}

public final long syncJobSites(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.JOB_SITE, syncType);
}

public final boolean hasPendingJobSiteSync(IUserSession iUserSession) {
	// The probe request is only compared, never queued; equality needs only the account and object
	// type.
	return containsRequest(new Builder(iUserSession.getAccount(), ObjectType.JOB_SITE).build());
}

public final long syncUsers(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.USER, syncType);
}

public final long syncAccountProperties(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.ACCOUNT_PROPERTY, syncType);
}

public final long syncUserPreferences(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.USER_PREFERENCE, syncType);
}

public final long syncWorkOrders(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.WORK_ORDER, syncType);
}

public final boolean hasPendingWorkOrderSync(IUserSession iUserSession) {
	return containsRequest(new Builder(iUserSession.getAccount(), ObjectType.WORK_ORDER).build());
}

public final long syncVbusData(SyncType syncType, IUserSession iUserSession) {
	return enqueueForSession(iUserSession, ObjectType.VBUS_DATA, syncType);
}

	private final void dispatchSync(long requestId, SyncRequest syncRequest) {
		Bundle bundle = new Bundle();
		// The literal keys are the platform's manual and expedited sync extras,
		// ContentResolver.SYNC_EXTRAS_MANUAL and SYNC_EXTRAS_EXPEDITED.
		bundle.putBoolean("force", true);
		if (syncRequest.getPriority() == SyncPriority.SYNC_EXPEDITED) {
			bundle.putBoolean("expedited", true);
		}
		bundle.putString(SyncAdapter.Companion.getExtraSyncObjectType(), syncRequest.getObjectType().getValue());
		bundle.putString(SyncAdapter.Companion.getExtraSyncRequestType(), syncRequest.getRequestType().getValue());
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, syncRequest.isIgnoreBackoff());
		bundle.putBoolean(SyncAdapter.Companion.getExtraSyncCancelOnError(), syncRequest.isCancelOnError());
		// The request id travels in the bundle so FrameworkSyncAdapter can send it back in its
		// finish broadcast, which the receiver matches against pendingRequests.
		bundle.putLong(SyncAdapter.Companion.getExtraSyncRequestId(), requestId);
		// Stored as null when no server object type was set.
		bundle.putString(SyncAdapter.Companion.getExtraSyncCountServerType(), syncRequest.getServerObjectType() != null ? syncRequest.getServerObjectType().getValue() : null);
		// With manualService, the account and bundle go to SyncServiceManual as intent extras
		// instead of through ContentResolver.requestSync.
		if (this.manualService) {
			Intent intent = new Intent(this.appContext, SyncServiceManual.class);
			intent.putExtra("extra_account", syncRequest.getAccount());
			intent.putExtra("extra_sync_extras", bundle);
			this.appContext.startService(intent);
			return;
		}
		ContentResolver.requestSync(syncRequest.getAccount(), VtProviderContract.INSTANCE.getAuthority(), bundle);
	}

	/**
	 * Linear scan that returns the first key whose request is equal, or -1; callers hold lock
	 * while it runs.
	 */
	private final long findRequestId(SyncRequest syncRequest) {
		for (Map.Entry<Long, SyncRequest> entry : this.pendingRequests.entrySet()) {
			long longValue = ((Number) entry.getKey()).longValue();
			if (Intrinsics.areEqual((SyncRequest) entry.getValue(), syncRequest)) {
				return longValue;
			}
		}
		return -1;
	}

	private final boolean containsRequest(SyncRequest syncRequest) {
		synchronized (this.lock) {
			return findRequestId(syncRequest) != -1;
		}
	}

	// Cancels pending requests that ran past their timeout while no sync is running
	private final void scheduleTimeoutCheck() {
		// checkTimeouts runs on an RxJava computation thread every 10 seconds, at the same time as
		// enqueue calls and the receiver.
		io.reactivex.Observable.interval(10, TimeUnit.SECONDS, Schedulers.computation()).subscribe((Consumer) new Consumer() {
			@Override
			public void accept(Object obj) {
				checkTimeouts((Long) obj);
			}

			public final void checkTimeouts(Long l) {
				// The sweep is skipped while the framework reports any current sync; the isEmpty
				// test runs before the lock is taken.
				if (!SyncRequestManager.this.pendingRequests.isEmpty() && ContentResolver.getCurrentSyncs().isEmpty()) {
					synchronized (SyncRequestManager.this.lock) {
						for (Map.Entry<Long, SyncRequest> entry : SyncRequestManager.this.pendingRequests.entrySet()) {
							long longValue = ((Number) entry.getKey()).longValue();
							SyncRequest syncRequest = (SyncRequest) entry.getValue();
							// startTime is set the first time a sweep sees the request, so a
							// non-extended request first seen at one tick is cancelled on a later
							// tick once more than 20 seconds have passed, about two or three ticks
							// later.
							if (syncRequest.getStartTime() == null) {
								syncRequest.setStartTime(DateTime.now());
							}
							Duration duration = new Duration(syncRequest.getStartTime(), DateTime.now());
							if (syncRequest.isExtended()) {
								if (duration.compareTo(SyncRequestManager.this.normalTimeout) > 0) {
									// Broadcasting does not remove the entry during this loop; the
									// receiver removes it when the cancel broadcast is delivered.
									SyncRequestManager.this.broadcastTimeout(longValue, syncRequest);
								}
							} else if (duration.compareTo(SyncRequestManager.this.expeditedTimeout) > 0) {
								SyncRequestManager.this.broadcastTimeout(longValue, syncRequest);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Logs the timeout and broadcasts it as a cancel for this id. The object type is attached as
	 * its string value, as SyncAdapter sends it.
	 */
	private final void broadcastTimeout(long requestId, SyncRequest syncRequest) {
		// The account must be non-null here, since its name goes into the log text.
		String format = String.format("Sync cancelled due to timeout. RequestId: %s, Account: %s, ObjectType: %s", Arrays.copyOf(new Object[]{Long.valueOf(requestId), syncRequest.getAccount().name, syncRequest.getObjectType().getValue()}, 3));
		Log.e(this.tag, format);
		AppLogger.log(this.tag, format);
		Intent putExtra = new Intent().setAction(SyncAdapter.Companion.getActionSyncRequestCancelled()).putExtra(SyncAdapter.Companion.getExtraSyncRequestId(), requestId).putExtra(SyncAdapter.Companion.getExtraSyncObjectType(), syncRequest.getObjectType().getValue());
		LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(putExtra);
	}
}
