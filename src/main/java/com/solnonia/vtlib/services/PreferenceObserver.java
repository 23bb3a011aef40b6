/*
 * Base for objects that react to changes in both an Android SharedPreferences file and the
 * user-preference store of the current session. The constructor builds two listener objects that
 * forward to the protected hooks onPrefChanged and onUserPreferenceChanged2. start registers both
 * listeners and then calls onStart; stop unregisters them, clears the worker handler's queue and
 * then calls onStop. The started flag makes a repeated start or stop return early. Subclasses do
 * their work through the protected getters for the worker handler, device preferences and
 * application context.
 */
package com.solnonia.vtlib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.preferences.VtDevicePreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 *
 * Observes shared preferences and user preferences for changes.
 *
 */
public abstract class PreferenceObserver {

    private final Handler workerHandler;
    private final IUserSession userSession;
    private final VtDevicePreferences devicePrefs;
    private final SharedPreferences sharedPrefs;
    private final Context context;
    /**
     * Kept in a field so the same listener object is passed to register and unregister.
     * SharedPreferences holds its listeners only weakly, so without this strong reference the
     * registration could be dropped.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;
    private final OnUserPreferenceChangeListener userPrefListener;
    /**
     * True between a start and the next stop. setStarted is public, so changing the flag directly
     * skips registering and unregistering the listeners.
     */
    private boolean started;

    /**
     * Create a new instance.
     * @param context the context instance.
     * @param workerHandler the Handler instance.
     * @param userSession the user session.
     * @param devicePrefs the VtDevicePreferences instance.
     * @param sharedPrefs the SharedPreferences instance.
     */
    public PreferenceObserver(
        Context context,
        Handler workerHandler,
        IUserSession userSession,
        VtDevicePreferences devicePrefs,
        SharedPreferences sharedPrefs
    ) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");

        this.workerHandler = workerHandler;
        this.userSession = userSession;
        this.devicePrefs = devicePrefs;
        this.sharedPrefs = sharedPrefs;
        // Only the application context is kept, so the observer does not hold on to the
        // shorter-lived context it was given, such as an activity.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");

        this.context = applicationContext;
        this.sharedPrefsListener=(SharedPreferences.OnSharedPreferenceChangeListener)(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                onPrefChanged(sharedPreferences, key);
            }
        });

        // Reinitialization is ignored; only key changes reach onUserPreferenceChanged2.
        this.userPrefListener = new OnUserPreferenceChangeListener() {
            @Override
            public void onUserPreferenceReinitialized() { }

            @Override
            public void onUserPreferenceChanged(String key) {
                Intrinsics.checkParameterIsNotNull(key, "key");
                onUserPreferenceChanged2(key);
            }
        };
    }

    protected final Handler getWorkerHandler() {
        return this.workerHandler;
    }

    public IUserSession getUserSession() {
        return this.userSession;
    }

    protected final VtDevicePreferences getDevicePrefs() {
        return this.devicePrefs;
    }

    protected final Context getContext() {
        return this.context;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return this.started;
    }

    public IUserPreferenceUtil getUserPreferenceUtil() {
        return getUserSession().getUserPreferenceUtil();
    }

    /**
     * Start the listener, only if a listener isn't already started.
     */
    public void start() {
        // A second start returns here, so each listener is registered at most once per start/stop
        // cycle.
        if (isStarted()) {
            return;
        }

        setStarted(true);

        this.sharedPrefs.registerOnSharedPreferenceChangeListener(this.sharedPrefsListener);
        getUserPreferenceUtil().addListener((OnUserPreferenceChangeListener)this.userPrefListener);
        // onStart runs after both listeners are registered, so a subclass can read current values
        // there and still be told of later changes.
        this.onStart();
    }

    /**
     * Stop the listeners, if a listener is started.
     */
    public void stop() {
        if (!isStarted()) {
            return;
        }

        setStarted(false);

        this.sharedPrefs.unregisterOnSharedPreferenceChangeListener(this.sharedPrefsListener);
        this.getUserPreferenceUtil().removeListener((OnUserPreferenceChangeListener)this.userPrefListener);
        // A null token removes every pending callback and message on the worker handler, including
        // posts made by subclasses, before onStop runs.
        this.workerHandler.removeCallbacksAndMessages((Object)null);
        this.onStop();
    }

    /**
     * Called when a shared preference is changed
     */
    protected void onPrefChanged(SharedPreferences sharedPreferences, String key) {
        // The default does nothing beyond rejecting null arguments; subclasses override it to
        // react.
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(key, "key");
    }

    /*
     * Called when a user preference is changed
     */
    protected void onUserPreferenceChanged2(String key) {
        // Same as onPrefChanged, but for keys of the session's user-preference store.
        Intrinsics.checkParameterIsNotNull(key, "key");
    }

    /**
     * Called when the observer starts listening.
     */
    protected void onStart() { }

    /**
     * Called when the observer stops listening.
     */
    protected void onStop() { }
}
