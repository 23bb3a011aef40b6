/*
 * Converts driver calculation records, which hold break, cycle and shift reset times plus a
 * violations list stored as JSON, between provider rows and IDriverCalc models. Reading collects
 * the columns into a Calc.Builder and wraps the built Calc in a DriverCalc. readInto then fills
 * the shared model columns. Deletes and edits set a RestState, write the row through the base
 * class, and then ask the SyncRequestManager for an incremental driver-calc sync with the given
 * session.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverCalc;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.VtProviderContract.DriverCalcTable;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DriverViolationJson;

import org.joda.time.DateTime;
import org.json.JSONException;

public final class DriverCalcDbHelper extends ModelProvider<IDriverCalc> {

    /**
     * Sync requester called by both deleteAndSync and updateAndSync after their local write.
     */
    private final SyncRequestManager syncHelper;

    private final String tag;

    public DriverCalcDbHelper(final Context context, final SyncRequestManager syncHelper) {
        super(context, DriverCalcTable.HELPER.getContentUri(), DriverCalcTable.HELPER.getColumns());
        this.syncHelper = syncHelper;
        tag = DriverCalcDbHelper.class.getSimpleName();
    }

    @Override
    public ContentValues toContentValues(IDriverCalc model) {
        return toValues((IDriverCalc) model);
    }

    @Override
    public IDriverCalc fromCursor(Cursor cursor) {
        return readDriverCalc(cursor);
    }

    /**
     * Each reset timestamp stays null when its column is NULL, and a stored epoch-millis value
     * such as 60000 becomes one minute after the epoch.
     */
    public IDriverCalc readDriverCalc(final Cursor cursor) {
        long driverHistoryId = cursor.getLong(cursor.getColumnIndex("driver_history_id"));
        long userServerId = cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId()));
        DateTime breakResetTime = null;
        DateTime cycleResetTime = null;
        DateTime shiftResetTime = null;

        if (!cursor.isNull(cursor.getColumnIndex("break_reset_timestamp"))) {
            breakResetTime = new DateTime(
                    cursor.getLong(
                            cursor.getColumnIndex("break_reset_timestamp")
                    ));
        }

        if (!cursor.isNull(cursor.getColumnIndex("cycle_reset_timestamp"))) {
            cycleResetTime = new DateTime(
                    cursor.getLong(
                            cursor.getColumnIndex("cycle_reset_timestamp")
                    ));
        }

        if (!cursor.isNull(cursor.getColumnIndex("shift_reset_timestamp"))) {
            shiftResetTime = new DateTime(
                    cursor.getLong(
                            cursor.getColumnIndex("shift_reset_timestamp")
                    ));
        }

        Calc.Builder calcBuilder = new Calc.Builder()
                .setDriverHistoryId(driverHistoryId)
                .setBreakResetTimestamp(breakResetTime)
                .setCycleResetTimestamp(cycleResetTime)
                .setShiftResetTimestamp(shiftResetTime)
                .setUserServerId(userServerId);

        // A violations string that fails to parse is logged and the builder gets no violations, so
        // the read still returns a model.
        try {
            String violations = cursor.getString(cursor.getColumnIndex("violations"));
            calcBuilder.setViolations(DriverViolationJson.INSTANCE.parse(violations));
        } catch (JSONException e) {
            Log.e(tag, "DriverViolations json parse error", e);
        }

        // readInto comes last here because the model can only be created from the built Calc,
        // after every column above has been read.
        return (IDriverCalc) readInto(cursor, new DriverCalc(calcBuilder.build()));
    }

    public ContentValues toValues(IDriverCalc model) {
        ContentValues cv = toValues((IModel) model);
        putValue(cv, "break_reset_timestamp", model.getBreakResetTimestamp());
        putValue(cv, "cycle_reset_timestamp", model.getCycleResetTimestamp());
        putValue(cv, "shift_reset_timestamp", model.getShiftResetTimestamp());
        cv.put("driver_history_id", model.getDriverHistoryId());
        cv.put(VtProviderContract.CommonColumns.NAMES.getUserId(), model.getUserServerId());

        // If serializing fails, only a log entry is written and the values carry no violations
        // key, so nothing is written to that column.
        try {
            cv.put("violations", DriverViolationJson.INSTANCE.toJson(model.getViolations()));
        } catch (JSONException e) {
            Log.e(tag, "DriverViolations json serialize error", e);
        }

        return cv;
    }

    public final IDriverCalc findByDriverHistoryId(long driverHistoryId) {
        Cursor c = resolveAuthority().query(DriverCalcTable.HELPER.getContentUri(), null,
                "driver_history_id=?",
                new String[]{String.valueOf(driverHistoryId)}, null);

        // Runs only when Kotlin assertions are enabled and requires a non-null cursor with at most
        // one row for the id, so duplicate driver_history_id rows fail in that mode and otherwise
        // readFirstAndClose returns a single model.
        if (kotlin._Assertions.ENABLED && !(c != null && c.getCount() <= 1)) {
            throw new AssertionError("Assertion failed");
        }

        return (IDriverCalc) readFirstAndClose(c);
    }

    public final void deleteAndSync(IDriverCalc calc, IUserSession userSession) {
        // The row is kept and only marked DELETING through update2 before the incremental sync is
        // requested.
        calc.setRestState(RestState.DELETING);
        update2(calc);
        syncHelper.syncDriverCalc(SyncType.INCREMENTAL_SYNC, userSession);
    }

    public final void updateAndSync(IDriverCalc calc, IUserSession userSession) {
        // DIRTY is set before save so the stored row carries that state by the time the
        // incremental sync is requested.
        calc.setRestState(RestState.DIRTY);
        save(calc);
        syncHelper.syncDriverCalc(SyncType.INCREMENTAL_SYNC, userSession);
    }
}
