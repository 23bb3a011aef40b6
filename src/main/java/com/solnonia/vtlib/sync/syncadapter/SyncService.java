/*
 * Android bound service that owns one FrameworkSyncAdapter, built from the application context in
 * onCreate, and returns that adapter's binder from onBind so the framework can drive syncs through
 * it.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public final class SyncService extends Service {
    private final String tag = SyncService.class.getSimpleName();
    /**
     * Guards the null check and creation of syncAdapter so that only one adapter is ever built.
     */
    private final Object lock = new Object();

    private FrameworkSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "Service created");

        // The adapter is shared by all bind requests, so create it only once
        synchronized (lock) {
            if (syncAdapter == null) {
                Context ctx = getApplicationContext();
                syncAdapter = new FrameworkSyncAdapter(ctx, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Reads the field once; onBind returns null if onCreate has not yet set the adapter.
        FrameworkSyncAdapter adapter = syncAdapter;

        return (adapter == null) ?
                null : adapter.getSyncAdapterBinder();
    }
}
