/*
 * Warns the driver through a dialog when a reported position is farther, by straight-line miles,
 * from the user's home terminal than the day's limit. Callers pass each new position to
 * checkShortHaulAirMiles. The last checked coordinates stay on the instance, so a repeated
 * position costs no lookups. The limit is 100 miles when the day's rules are short-haul no-log and
 * 150 otherwise.
 */
package com.solnonia.hos.calculation;

import android.content.Context;
import android.content.Intent;

import com.solnonia.geo.CityGeoLookup;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.activities.ShortHaulViolationActivityDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Terminal;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.util.BaseDialogActivity;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public class ShortHaulAirMilesWarner {

    private final TerminalProvider terminalDbHelper;

    private final UserPermissionChecker userUtils;

    private final Context context;

    private final double shortHaulLimit = 100d;

    private final double standardLimit = 150d;

    /**
     * Starts as NaN together with lastLongitude, and NaN is unequal to every value, so the first
     * call always runs the full check.
     */
    private double lastLatitude;

    private double lastLongitude;


    public ShortHaulAirMilesWarner(Context appContext, TerminalProvider terminalDbHelper, UserPermissionChecker userUtils) {

        Intrinsics.checkParameterIsNotNull(appContext, "appContext");
        Intrinsics.checkParameterIsNotNull(terminalDbHelper, "terminalDbHelper");
        Intrinsics.checkParameterIsNotNull(userUtils, "userUtils");

        this.context = appContext;
        this.terminalDbHelper = terminalDbHelper;
        this.userUtils = userUtils;
        this.lastLatitude = Double.NaN;
        this.lastLongitude = Double.NaN;
    }

    public final void checkShortHaulAirMiles(IUserSession userSession, double latitude, double longitude, IDriverDaily daily) {

        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(daily, "daily");

        // While the session is dirty nothing runs and the last position is not updated, so the
        // same coordinates are checked again once the session is clean.
        if (!userSession.isDirty()) {

            // Exact double comparison, so any change in either coordinate, however small, triggers
            // a new check.
            if (lastLatitude != latitude || lastLongitude != longitude) {

                DailyHosRules dailyHosRules = new DailyHosRules(daily, userSession.getUserPreferenceUtil().getCountry());
                // For example, a short-haul no-log day gives 100, so a point 120 miles out warns;
                // on any other day the limit is 150 and it does not.
                double limit = dailyHosRules.isShortHaulNoLog() ? shortHaulLimit : standardLimit;
                User user = userUtils.getUser(userSession.getUserPreferenceUtil().getUserServerId());
                // With no user, findById receives null; a null terminal then skips the distance
                // test entirely.
                Terminal homeTerm = (Terminal) terminalDbHelper
                        .findById(user != null ? Long.valueOf(user.getHomeTerminalId()) : null);

                if (homeTerm != null) {
                    double homeLat = homeTerm.getLatitude();
                    double homeLon = homeTerm.getLongitude();
                    double distance = CityGeoLookup.INSTANCE.distanceMiles(homeLat, homeLon, latitude, longitude);
                    // Strictly greater, so a distance of exactly 100.0 on a short-haul day shows
                    // no warning.
                    if (distance > limit) {
                        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                        Locale locale = Locale.getDefault();
                        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
                        String format = context.getString(R.string.short_haul_air_miles_warning);
                        Intrinsics.checkExpressionValueIsNotNull((Object) format, "appContext.getString(R.s\u2026t_haul_air_miles_warning)");
                        // The format string is filled with the limit, not the measured distance.
                        Object[] args = {limit};
                        String message = String.format(locale, format, Arrays.copyOf(args, args.length));
                        Intrinsics.checkExpressionValueIsNotNull((Object) message, "java.lang.String.format(locale, format, *args)");

                        Intent i = new Intent(context, (Class<?>) ShortHaulViolationActivityDialog.class);
                        i.putExtra(BaseDialogActivity.Companion.getMessageKey(), message);
                        // Required because the context need not be an Activity, and Android
                        // refuses to start an activity from a non-activity context without this
                        // flag.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }

                // Recorded whether or not a warning was shown, so each new position beyond the
                // limit opens another dialog.
                lastLatitude = latitude;
                lastLongitude = longitude;
            }
        }
    }
}
