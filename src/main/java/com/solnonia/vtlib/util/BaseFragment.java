/*
 * List fragment base that, once attached, caches the app component, the application context, the
 * foreground user session and that user's server id. Subclasses then inject from the component in
 * onCreate, and the fragment hands itself to a leak watcher when destroyed.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

public abstract class BaseFragment extends ListFragment {

    private IUserSession userSession;
    private long userId;
    private Context appContext;
    private AppComponent appComponent;

    public final IUserSession getUserSession() {
        return this.userSession;
    }

    public final long getUserId() {
        return this.userId;
    }

    public final Context getAppContext() {
        return this.appContext;
    }

    public final AppComponent getAppComponent() {
        return this.appComponent;
    }

    /**
     * Both session-derived getters read the session set in onAttach, so they fail if called before
     * the fragment is attached.
     */
    public final IHosAlgorithm getHosAlgorithm() {
        return this.userSession.getHosAlgorithm();
    }

    public final IUserPreferenceUtil getUserPreferences() {
        return this.userSession.getUserPreferenceUtil();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appComponent = VtApplication.Companion.getInstance().getAppComponent();
        this.appContext = context.getApplicationContext();
        this.userSession = VtApplication.Companion.userSessionManager(this.getAppContext()).requireForegroundSession();
        this.userId = this.getUserPreferences().getUserServerId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android calls onAttach before onCreate, so the component is already set when subclasses
        // inject.
        this.injectComponent(this.getAppComponent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VtApplication.Companion.refWatcher(this.getAppContext()).watch(this);
    }

    /**
     * Empty hook; subclasses override it to pull their dependencies.
     */
    protected void injectComponent(AppComponent appComponent) {
    }
}
