/*
 * Runs a repeating poll on the worker handler that asks the uploader to build driver statuses and
 * says whether they should be sent. onStart registers an observer on the account property table
 * and schedules the first poll after the configured update frequency. Each poll reschedules
 * itself, so the cycle keeps going until onStop removes it. A change to the account properties
 * cancels the pending poll and reposts it, so a new frequency takes effect without waiting out the
 * old delay. The connectionStatus field carries the last connected or disconnected state from one
 * poll to the next.
 */
package com.solnonia.vtlib.services.driverstatus;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.services.PreferenceObserver;
import com.solnonia.vtlib.util.AccountPropertyReader;

import org.greenrobot.eventbus.EventBus;

public final class DriverStatusPoller extends PreferenceObserver {

    private final AccountPropertyReader accountPropertyUtil;
    private final DriverStatusUploader driverStatusSender;
    private final ContentResolver contentResolver;
    private final Runnable pollRunnable;
    private final ContentObserver contentObserver;

    /**
     * Starts as DISCONNECTED, so the first poll that sees CONNECTED counts as a switch and forces
     * a send.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    public DriverStatusPoller(Context context,
                              AccountPropertyReader accountPropertyUtil,
                              VtDevicePreferences devicePrefs,
                              DriverStatusUploader driverStatusSender,
                              SharedPreferences sharedPrefs,
                              IUserSession userSession, Handler workerHandler) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        this.accountPropertyUtil = accountPropertyUtil;
        this.driverStatusSender = driverStatusSender;
        this.contentResolver = context.getContentResolver();
        // The observer's Handler uses the looper of the thread that builds this object, but the
        // poll itself always runs on the worker handler.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Removing the pending poll first keeps a single poll queued; otherwise each
                // property change would add another loop and raise the send rate.
                workerHandler.removeCallbacks(pollRunnable);
                workerHandler.postDelayed(pollRunnable, accountPropertyUtil.getDriverStatusUpdateFrequency()
                        .getMillis());
            }
        };

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    UserSessionManager userSessionManager = VtApplication.Companion.userSessionManager(getContext());
                    EventType eventType = userSession.getHosAlgorithm().getCurrentHistory().getEventType();
                    boolean powerOn = userSessionManager.isSessionSwitching();
                    // A send is requested while the session manager reports a session switch or
                    // while the current event is Driving; otherwise it is left to the connection
                    // check below.
                    boolean send = powerOn || eventType == EventType.Driving;
                    ConnectionStatus cs = EventBus.getDefault()
                            .getStickyEvent(ConnectionStatusHolder.class)
                            .getConnectionStatus();

                    // Always send when the connection switches between connected and disconnected
                    if ((cs == ConnectionStatus.DISCONNECTED || cs == ConnectionStatus.CONNECTED) && cs != connectionStatus) {
                        // Only CONNECTED and DISCONNECTED are recorded, so going from CONNECTED
                        // through another status and back to CONNECTED forces no send.
                        connectionStatus = cs;
                        send = true;
                    }
                    // The uploader still builds statuses and publishes integration points when
                    // send is false. Passing false for forceSave keeps its five-minute caching
                    // gap.
                    driverStatusSender.sendDriverStatuses(userSessionManager.getLoggedInSessions(), send, false);
                } finally {
                    // Rescheduling in finally keeps the loop alive when a step above throws. The
                    // frequency is read again each time, so changes apply from the next run.
                    workerHandler.postDelayed(this, accountPropertyUtil.getDriverStatusUpdateFrequency().getMillis());
                }
            }
        };
    }

    @Override
    protected void onStart() {
        contentResolver.registerContentObserver(VtProviderContract.AccountPropertyTable.HELPER.getContentUri(), false, contentObserver);
        getWorkerHandler().postDelayed(pollRunnable, accountPropertyUtil
                .getDriverStatusUpdateFrequency().getMillis());
    }

    @Override
    protected void onStop() {
        contentResolver.unregisterContentObserver(contentObserver);
        // Cancels only a poll that is still queued.
        getWorkerHandler().removeCallbacks(pollRunnable);
    }
}
