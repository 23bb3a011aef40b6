/*
 * Validates and saves a duty status change entered in a dialog. onSave runs its checks in a fixed
 * order (driving needs a subscription, then a selected asset, then an odometer reading) and stops
 * at the first failure, reporting it through the view. When all checks pass it stamps the model
 * with the current time, may show a certification reminder, posts a toast and then writes the
 * events on a background thread. The session, HOS algorithm and daily are looked up once in the
 * constructor and kept for the presenter's lifetime.
 */
package com.solnonia.drivertraq.dialogs.dutystatus;

import android.content.Context;
import android.widget.Toast;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.HistoryUtils;

import java.util.EnumSet;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class DutyStatusChangePresenter implements DutyStatusChangeContract.Presenter {
    private final UserSessionManager appState;
    private final IUserSession userSession;
    /**
     * The daily for the date the presenter was built; the background save edits its exceptions and
     * stores it.
     */
    private final IDriverDaily driverDaily;
    private final IHosAlgorithm hosAlgorithm;
    private final SyncRequestManager syncHelper;
    private final Context context;
    private final DriverDailyManager driverDailyUtil;
    private final EventFactory eventFactory;
    private final DutyStatusChangeContract.View2 view;
    private final DutyStatusChangeModel model;

    public DutyStatusChangePresenter(DutyStatusChangeContract.View2 dutyStatusChangeView,
                                     DutyStatusChangeModel model, EventFactory eventFactory,
                                     AppComponent appComponent) {
        view = dutyStatusChangeView;
        this.model = model;
        this.eventFactory = eventFactory;
        Context applicationContext = appComponent.getApplicationContext();
        this.context = applicationContext;
        UserSessionManager applicationState = appComponent.getApplicationState();
        this.appState = applicationState;
        DriverDailyManager dailyUtil = appComponent.getDriverDailyUtil();
        this.driverDailyUtil = dailyUtil;
        SyncRequestManager requestManager = appComponent.getSyncHelper();
        this.syncHelper = requestManager;
        // The session comes from requireForegroundSession once; the algorithm and the daily below
        // are derived from it and never refreshed.
        this.userSession = this.appState.requireForegroundSession();
        IHosAlgorithm algorithm = this.userSession.getHosAlgUpdateManager().getHosAlgorithm();
        this.hosAlgorithm = algorithm;
        DateTime now = DateTime.now();
        // The current instant is turned into a local date through the HOS algorithm, and that date
        // selects the daily.
        this.driverDaily = this.hosAlgorithm.getDailyForDate(this.hosAlgorithm.toLocalDate(now));
    }

    @Override
    public void onSave() {
        // The subscription check comes before the asset check, so an unsubscribed driver with no
        // asset sees only the driving error.
        if (this.model.getEventType() == EventType.Driving && !this.userSession.isSubscribed()) {
            this.view.showDrivingError();
        } else if (this.model.getEventType() == EventType.Driving && this.appState.getSelectedAsset() == null) {
            this.view.showNoSessionError();
        } else if (!this.validateOdometer()) {
            DutyStatusChangeModel model = this.model;
            // Every event written below uses this timestamp, so they all share the moment save was
            // pressed rather than when the dialog opened.
            DateTime now = DateTime.now();
            model.setTimestamp(now);
            this.saveEvents();
        }
    }

    // private methods

    // Returns true when a driving event has no odometer reading.
    private boolean validateOdometer() {
        // Only driving needs a reading; NaN counts as missing, while an entered 0.0 passes.
        if (this.model.getEventType() == EventType.Driving && Double.isNaN(this.model.getOdometerKm())) {
            DutyStatusChangeContract.View2 dutyStatusChangeView = view;
            String message = context.getString(R.string.scd_odometer_error);
            dutyStatusChangeView.showErrorMessage(message);
            return true;
        } else {
            return false;
        }
    }

    private void saveEvents() {
        // The certification check runs on the calling thread before the toast, and saving goes
        // ahead whatever it shows.
        if (HistoryUtils.isCertificationRequired(this.userSession, this.driverDaily)) {
            this.checkDriverDaily();
        }

        // The toast appears before the background work starts, so it does not confirm that any
        // event was written.
        Toast.makeText(this.context, this.context.getString(R.string.alert_created_new_event), Toast.LENGTH_SHORT).show();

        // The events are created on a background thread.
        Function0<Unit> saveActions = new Function0<Unit>() {

            @Override
            public Unit invoke() {
                runSaveActions();
                return Unit.INSTANCE;
            }

            public final void runSaveActions() {
                // Both mode flags are read once up front, so every later step compares against the
                // state from before this save.
                boolean personalUseActive = userSession.getUserPreferenceUtil().isPersonalConveyance();
                boolean yardMovesActive = userSession.getUserPreferenceUtil().isYardMovesActive();
                EventBus eventBus = EventBus.getDefault();
                // The vehicle bus data attached to each event comes from the sticky VbusDataHolder
                // on the default EventBus.
                VbusDataHolder vbusDataHolder = eventBus.getStickyEvent(VbusDataHolder.class);
                VbusData vbusData = vbusDataHolder.getVbusData();
                // Choosing any type other than personal use while that mode is active writes a
                // note event; the yard-moves block below writes a clear event the same way.
                if (model.getEventType() != EventType.PersonalUse && personalUseActive) {
                    eventFactory.createNoteEvent(userSession, vbusData, model.getTimestamp(), model.getNote()).execute();
                }

                if (model.getEventType() != EventType.YardMoves && yardMovesActive) {
                    eventFactory.createDriverClearYardMovesEvent(userSession, vbusData, model.getTimestamp(), model.getNote()).execute();
                }

                // Starting personal use writes its start event and then rewrites the model's type
                // to OffDuty, as yard moves become OnDuty below; e.g. previous OffDuty and chosen
                // PersonalUse ends as OffDuty, so no location event follows.
                if (model.getEventType() == EventType.PersonalUse && !personalUseActive) {
                    eventFactory.createStartPersonalUseEvent(userSession, vbusData, model.getTimestamp(), model.getLocation(), model.getNote()).execute();
                    model.setEventType(EventType.OffDuty);
                }

                if (model.getEventType() == EventType.YardMoves && !yardMovesActive) {
                    eventFactory.createStartYardMovesEvent(userSession, vbusData, model.getTimestamp(), model.getLocation(), model.getNote()).execute();
                    model.setEventType(EventType.OnDuty);
                }

                // Driving with NotCmv in the preferences drops NotCmv from the daily's exceptions,
                // stores the daily, overwrites the preferences with the daily's remaining set,
                // syncs them and records a remove-exceptions event.
                if (model.getEventType() == EventType.Driving && userSession.getUserPreferenceUtil().getHosExceptions().contains(HosException.NotCmv)) {
                    EnumSet<HosException> exceptions = driverDaily.getExceptions();
                    exceptions.remove(HosException.NotCmv);
                    driverDaily.setExceptions(exceptions);
                    driverDailyUtil.updateDaily(userSession, driverDaily, false);
                    userSession.getUserPreferenceUtil().setHosExceptions(exceptions);
                    syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession);
                    eventFactory.createRemoveExceptionsEvent(userSession, vbusData, model.getTimestamp(), EnumSet.of(HosException.NotCmv)).execute();
                }

                // A location event is written only when the final type differs from the previous
                // one; a null type with a null previous type writes nothing.
                if (model.getEventType() != model.getPreviousEventType()) {
                    // A missing reading is sent as 0.0; only non-driving types reach this with
                    // NaN, because validateOdometer stops driving without one.
                    double odometerKm = Double.isNaN(model.getOdometerKm()) ? 0.0D : model.getOdometerKm();
                    eventFactory.createDriverLocationEvent(userSession, vbusData, false, model
                            .getEventType(), model.getLatitude(), model.getLongitude(), model.getLocation(), model.getNote(), odometerKm, model.getOdometerSource(), model.getTimestamp()).execute();
                }

            }
        };
        // Starts a non-daemon thread right away with no class loader, no name and default priority
        // (-1), so onSave returns before any event is written.
        ThreadsKt.thread(true, false, null, null, -1, saveActions);
    }

    /**
     * Runs only when certification is required, and checks earlier days against the daily's date,
     * which is the presenter's construction date.
     */
    private void checkDriverDaily() {
        // Shows the log-certification reminder when earlier days are still pending.
        if (!DriverDailyManager.Companion.hasNoPriorDays(userSession, driverDaily.getDate())) {
            view.showOdometerWarning();
        }

    }
}
