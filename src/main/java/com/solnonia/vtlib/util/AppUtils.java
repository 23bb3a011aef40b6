/*
 * Static helpers shared by activities: StrictMode setup in debug builds only, app version lookup,
 * a keep-screen-on window flag driven by the HOS exempt preference, and the factor between
 * odometer units and kilometers. configureActivity runs two of these in a fixed order: StrictMode
 * first, then the window flag.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import com.solnonia.hos.calculation.UnitConversions;
import com.solnonia.hos.model.impl.OdometerUnits;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

public final class AppUtils {

    /**
     * Created once in the static initializer; every method is static, so the instance holds no
     * state.
     */
    public static final AppUtils INSTANCE;

    private AppUtils() {

    }

    static {
        AppUtils appUtils = new AppUtils();
        INSTANCE = appUtils;
    }

    /**
     * Does nothing unless the app config reports debug mode; detectAll already covers the narrower
     * detections, and violations are only logged.
     */
    public static void enableStrictMode() {
        AppComponent appComponent = VtApplication.Companion.getInstance().getAppComponent();
        if (appComponent.getAppConfig().isDebugMode()) {
            StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).detectDiskReads().detectDiskWrites().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).detectLeakedSqlLiteObjects().detectLeakedClosableObjects().detectAll().penaltyLog().build());
        }
    }

    /**
     * Flags value 0 asks for no extra package info; a missing package is rethrown unchecked, with
     * the original exception only in the message text.
     */
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package info: " + e);
        }
    }

    /**
     * A null preference object counts as not exempt, so the flag is cleared.
     */
    public static void setKeepScreenOn(Activity activity, IUserPreferenceUtil userPrefUtil) {
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (userPrefUtil != null && userPrefUtil.isHosExempt()) {
            activity.getWindow().addFlags(128);
        } else {
            activity.getWindow().clearFlags(128);
        }

    }

    public static void configureActivity(Activity activity, IUserSession userSession) {
        enableStrictMode();
        setKeepScreenOn(activity, userSession != null ? userSession.getUserPreferenceUtil() : null);
    }

    /**
     * KILOMETERS gives 1.0 and any other unit gives the kilometers-per-mile factor, so
     * kmsToLocalUnit turns 10 in a non-kilometer unit into 10 times that factor.
     */
    public static double getDistanceMultiplier(OdometerUnits units) {
        return units == OdometerUnits.KILOMETERS ? 1.0D : UnitConversions.INSTANCE.getKilometersPerMile();
    }

    /** A distance typed in the user's unit, back in the kilometers that are stored. */
    public static double kmsToLocalUnit(double value, OdometerUnits units) {
        return value * getDistanceMultiplier(units);
    }
}
