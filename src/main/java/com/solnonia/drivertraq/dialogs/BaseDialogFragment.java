/*
 * Holds the session-scoped dependencies that dialogs need, and fills them in when the fragment
 * attaches. onAttach takes the app component from the application singleton and the foreground
 * user session from its session manager. It caches these together with the application context,
 * the server id and the account property reader, and the getters hand them out. The HOS and
 * preference getters read through the cached session on every call. onCreate passes the component
 * to injectComponent so subclasses can inject their own fields, and onDestroy hands the fragment
 * to the application's reference watcher.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.AccountPropertyReader;

public abstract class BaseDialogFragment extends DialogFragment {

    private UserSessionManager appState;
    private Context appContext;
    private IUserSession userSession;
    private long userServerId;
    private AppComponent appComponent;
    private AccountPropertyReader acctPropUtils;

    public final UserSessionManager getAppState() {
        UserSessionManager userSessionManager = appState;

        return userSessionManager;
    }

    public final Context getAppContext() {
        Context context = appContext;

        return context;
    }

    public final IUserSession getUserSession() {
        IUserSession iUserSession = userSession;

        return iUserSession;
    }

    public final long getUserServerId() {
        return userServerId;
    }

    public final AppComponent getAppComponent() {
        AppComponent appComponent = this.appComponent;
        return appComponent;
    }

    public final AccountPropertyReader getAcctPropUtils() {
        AccountPropertyReader accountPropertyReader = acctPropUtils;
        return accountPropertyReader;
    }

    /**
     * Like the two getters below, this dereferences the session cached in onAttach, so it must not
     * be called before the fragment is attached.
     */
    public final IHosAlgorithm getHosAlgorithm() {
        IUserSession iUserSession = userSession;
        return iUserSession.getHosAlgUpdateManager().getHosAlgorithm();
    }

    public final IHosAlgUpdateManager getHosAlgUpdateManager() {
        IUserSession iUserSession = userSession;
        return iUserSession.getHosAlgUpdateManager();
    }

    public final IUserPreferenceUtil getUserPreferenceUtil() {
        IUserSession iUserSession = userSession;
        return iUserSession.getUserPreferenceUtil();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            // SOFT_INPUT_ADJUST_RESIZE | SOFT_INPUT_STATE_HIDDEN
            window.setSoftInputMode(18);
        }
    }

    /**
     * The fragment lifecycle runs this before onCreate, which is what lets onCreate hand a
     * non-null component to injectComponent.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;

        appComponent = VtApplication.Companion.getInstance().getAppComponent();

        AppComponent component = this.appComponent;

        UserSessionManager applicationState = component.getApplicationState();
        appState = applicationState;

        userSession = appState.requireForegroundSession();
        // The server id is read once here, so later getUserServerId calls return this snapshot
        // rather than re-reading the preferences.
        userServerId = userSession.getUserPreferenceUtil().getUserServerId();
        component = appComponent;

        AccountPropertyReader accountPropertyUtil = component.getAccountPropertyUtil();
        acctPropUtils = accountPropertyUtil;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectComponent(appComponent);
    }

    public void onDestroy() {

        super.onDestroy();
        Context context = appContext;

        VtApplication.Companion.refWatcher(context).watch(this);
    }

    /**
     * Empty hook that subclasses override to pull their dependencies from the component. It runs
     * during onCreate, after every base field has been set.
     */
    protected void injectComponent(AppComponent applicationComponent) {
    }
}
