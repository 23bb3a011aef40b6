/*
 * Reacts to vehicle bus location fixes by detecting when the vehicle crosses into another state or
 * country, then updates every logged-in driver's records. onVbusLocationChanged resolves a fix to
 * state boundaries. For each session it logs a state change event and uploads driver status. On a
 * country change it also switches the country preference, adjusts the HOS cycle through
 * adjustCycle, refreshes the HOS calculation, logs a country change event and syncs preferences.
 * The last boundaries and coordinates are the only shared state, and they are written after all
 * sessions are processed, so every session compares against the same previous state.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.Intent;

import com.solnonia.geo.StateBoundaries;
import com.solnonia.geo.StateBoundariesUtil;
import com.solnonia.hos.calculation.DailyHosRules;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.activities.SwitchRulesWarningDialogActivity;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import java.util.Iterator;

import org.joda.time.DateTime;

public class StateChangeHandler {

    private StateBoundaries lastStateBoundaries;
    /**
     * Both start at 0.0, so a first fix at exactly 0,0 is ignored until the position moves.
     */
    private double lastLatitude;
    private double lastLongitude;
    private final Context context;
    private final UserSessionManager appState;
    private final AccountPropertyReader acctPropUtil;
    private final DriverDailyManager driverDailyUtil;
    private final DriverStatusUploader driverStatusSender;
    private final EventFactory eventFactory;
    private final StateBoundariesUtil stateBoundariesUtil;
    private final SyncRequestManager syncHelper;

    public final void onVbusLocationChanged(VbusData vbusData, double latitude, double longitude) {
        if (this.lastLatitude != latitude || this.lastLongitude != longitude) {
            StateBoundaries stateBoundaries = this.stateBoundariesUtil.findStateBoundaries(latitude, longitude);
            // A position with no known boundaries changes nothing, and the stored coordinates stay
            // as they were.
            if (stateBoundaries != null) {
                State state = stateBoundaries.getState();
                StateBoundaries previousBoundaries = this.lastStateBoundaries;
                // Staying in the same state returns early without recording the new coordinates,
                // so the next fix is resolved again.
                if (state == (previousBoundaries != null ? previousBoundaries.getState() : null)) {
                    return;
                }

                Iterator<IUserSession> sessions = this.appState.getLoggedInSessions().iterator();

                while (true) {
                    if (!sessions.hasNext()) {
                        this.lastLatitude = latitude;
                        this.lastLongitude = longitude;
                        this.lastStateBoundaries = stateBoundaries;
                        return;
                    }

                    IUserSession userSession = sessions.next();
                    IDriverDaily driverDaily = userSession.getHosAlgorithm().getDailyAt(DateTime.now());

                    // No state change event is logged on the very first resolved fix, since there
                    // is no previous state to leave.
                    if (this.lastStateBoundaries != null) {
                        DateTime eventTime = DateTime.now();
                        this.eventFactory.createStateChangeEvent(userSession, vbusData, eventTime, stateBoundaries, this.lastStateBoundaries).execute();
                        if (userSession.isSubscribed()) {
                            this.driverStatusSender.sendDriverStatuses(kotlin.collections.SetsKt.setOf(userSession), true, true);
                        }
                    }

                    // On the first fix the country is compared with the user's preference, and
                    // after that with the previous boundaries' country; for example, the first fix
                    // in Canada for a user set to USA takes this branch.
                    if (this.lastStateBoundaries == null && userSession.getUserPreferenceUtil().getCountry() != stateBoundaries.getCountry() || this.lastStateBoundaries != null && lastStateBoundaries.getCountry() != stateBoundaries.getCountry()) {
                        userSession.getUserPreferenceUtil().setCountry(stateBoundaries.getCountry());
                        boolean adjustedCycle = this.adjustCycle(userSession.getUserPreferenceUtil(), driverDaily, stateBoundaries);
                        IHosAlgUpdateManager updateManager = userSession.getHosAlgUpdateManager();
                        updateManager.refreshForDate(DateTime.now());
                        // The warning dialog opens only for the foreground session and only when a
                        // cycle actually changed.
                        if (userSession.isForeground() && adjustedCycle) {
                            this.showRulesWarning();
                        }

                        DateTime eventTime = DateTime.now();
                        this.eventFactory.createCountryChangeEvent(userSession, vbusData, eventTime, stateBoundaries.getCountry()).execute();
                        // Leaves the third parameter at its default value
                        this.driverDailyUtil.updateDaily(userSession, driverDaily, true);
                        this.syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession);
                    } else if (this.lastStateBoundaries != null && lastStateBoundaries.getState() != stateBoundaries.getState() && this.adjustCycle(userSession.getUserPreferenceUtil(), driverDaily, stateBoundaries)) {
                        // Reached only for a state change within the same country, and the daily
                        // is saved only when adjustCycle changed a cycle; the earlier return
                        // already rules out an unchanged state, so the state test always holds
                        // here.
                        this.driverDailyUtil.updateDaily(userSession, driverDaily, true);
                    }
                }
            }
        }
    }

    /**
     * Compares the daily's cycle for the new boundaries' country with the user's chosen cycle,
     * branching on the preference country, which the country-change branch has just set. Canada
     * copies the preferred Canada cycle onto the daily. USA converts the preferred USA cycle
     * through DailyHosRules, then stores the result back in the preferences and as the daily's
     * previous cycle. Other countries change nothing and return false.
     */
    private boolean adjustCycle(IUserPreferenceUtil userPrefUtil, IDriverDaily driverDaily, StateBoundaries stateGeo) {
        Cycle stateCycle = driverDaily.getCycleFor(stateGeo.getCountry());
        if (userPrefUtil.getCountry() == Country.Canada) {
            Cycle defaultCycle = userPrefUtil.getCanadaCycle();
            if (stateCycle != defaultCycle) {
                driverDaily.setCycle(defaultCycle);
                return true;
            }
        }

        if (userPrefUtil.getCountry() == Country.USA) {
            Cycle cycle = (new DailyHosRules(driverDaily, Country.USA)).toUsCycle(userPrefUtil.getUsaCycle());
            if (stateCycle != cycle) {
                userPrefUtil.setUsaCycle(cycle);
                driverDaily.setPreviousCycle(cycle);
                return true;
            }
        }

        return false;
    }

    private void showRulesWarning() {
        // NEW_TASK lets the dialog activity start from a context that is not an activity.
        Intent rulesWarningIntent = new Intent(this.context, SwitchRulesWarningDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
        rulesWarningIntent.addFlags(335544320);
        this.context.startActivity(rulesWarningIntent);
    }

    public StateChangeHandler(Context context, UserSessionManager appState, AccountPropertyReader acctPropUtil, DriverDailyManager driverDailyUtil, DriverStatusUploader driverStatusSender, EventFactory eventFactory, StateBoundariesUtil stateBoundariesUtil, SyncRequestManager syncHelper) {
        this.context = context;
        this.appState = appState;
        this.acctPropUtil = acctPropUtil;
        this.driverDailyUtil = driverDailyUtil;
        this.driverStatusSender = driverStatusSender;
        this.eventFactory = eventFactory;
        this.stateBoundariesUtil = stateBoundariesUtil;
        this.syncHelper = syncHelper;
    }
}
