/*
 * Maps ELD malfunction, diagnostic and VBUS-connection events between cursor rows and
 * EldMalfunction models, and runs the table's lookups and writes through the content resolver. The
 * two mapping overrides hand reads and writes of the shared ModelProvider machinery to
 * cursorToMalfunction and toValues. Every query builds its selection as a string array joined with
 * " and ", and nearly all of them drop rows whose rest state is DELETING. An event counts as
 * active while its end_timestamp is NULL. insertVbusConnected and endVbusConnected open and close
 * those connection events, and the has-active checks come in both blocking and RxJava forms.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.util.EnumParser;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public final class EldMalfunctionProvider extends ModelProvider {
    private static final String tag = EldMalfunctionProvider.class.getSimpleName();
    public static final Companion Companion = new Companion();

    @Override
    public ContentValues toContentValues(IModel it) {
        return EldMalfunctionProvider.this.toValues((EldMalfunction) it);
    }

    @Override
    public IModel fromCursor(Cursor it) {
        return EldMalfunctionProvider.this.cursorToMalfunction(it);
    }

    /**
     * Builds a model from the cursor's current row, so the caller must have it positioned on a
     * row. The common columns are read through CommonColumns names, while the table's own columns
     * use literal names. Nullable columns are read only when non-null, so an absent description,
     * UUID, end time or event type stays unset in the builder.
     */
    public EldMalfunction cursorToMalfunction(Cursor cursor) {
        DateTime timestamp;

        DateTime beginTimestamp;
        EldMalfunction.Builder builder = new EldMalfunction.Builder();
        builder.setLocalId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        // A null server id is mapped to 0 explicitly instead of being read from the column.
        if (cursor.isNull(cursor.getColumnIndex(CommonColumns.NAMES.getServerId()))) {
            builder.setRemoteId(0L);
        } else {
            builder.setRemoteId(cursor.getLong(cursor.getColumnIndex(CommonColumns.NAMES.getServerId())));
        }

        timestamp = new DateTime(cursor.getLong(cursor.getColumnIndex(CommonColumns.NAMES.getLastModDate())));
        builder.setModifiedAt(timestamp);

        // RestState.NONE is passed to EnumParser as the fallback for the stored rest-state string.
        RestState rest = (RestState) EnumParser.valueOfOrDefault(RestState.class, cursor.getString(cursor.getColumnIndex(CommonColumns.NAMES.getRestState())), RestState.NONE);
        builder.setRestState(rest);

        // The version column is not present in every projection
        int versionIndex = cursor.getColumnIndex(CommonColumns.NAMES.getVersionNum());
        if (versionIndex >= 0) {
            builder.setVersion(cursor.getLong(versionIndex));
        }

        // The columns read directly from here on must be present in the projection, because their
        // index is not checked as the version index is.
        builder.setAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));

        beginTimestamp = new DateTime(cursor.getLong(cursor.getColumnIndex("begin_timestamp")));
        builder.setBeginTimestamp(beginTimestamp);

        if (!cursor.isNull(cursor.getColumnIndex("description"))) {
            String description = cursor.getString(cursor.getColumnIndex("description"));
            builder.setDescription(description);
        }

        if (!cursor.isNull(cursor.getColumnIndex("driver_history_uuid"))) {
            // A non-null driver_history_uuid must be a well-formed UUID string, since
            // UUID.fromString throws IllegalArgumentException on anything else.
            UUID driverHistoryUuid = UUID.fromString(cursor.getString(cursor.getColumnIndex("driver_history_uuid")));
            builder.setDriverHistoryUuid(driverHistoryUuid);
        }

        if (!cursor.isNull(cursor.getColumnIndex("end_timestamp"))) {
            DateTime endDate2 = new DateTime(cursor.getLong(cursor.getColumnIndex("end_timestamp")));
            builder.setEndTimestamp(endDate2);
        }

        if (!cursor.isNull(cursor.getColumnIndex("event_type"))) {
            // ClearYM is the fallback handed to EnumParser when the stored event_type text is not
            // read as an EventType name.
            EventType eventType = (EventType) EnumParser.valueOfOrDefault(EventType.class,
                    cursor.getString(cursor.getColumnIndex("event_type")),
                    EventType.ClearYM);
            builder.setEventType(eventType);
        }

        builder.setUserId(cursor.getLong(cursor.getColumnIndex(CommonColumns.NAMES.getUserId())));

        return builder.build();
    }

    /**
     * Starts from the values built by the IModel overload and adds the malfunction columns.
     * getBeginTimestamp must be non-null because its millis are read directly. The optional fields
     * go through putValue instead.
     */
    public ContentValues toValues(EldMalfunction eldMalfunction) {
        ContentValues values = toValues((IModel) eldMalfunction);
        values.put("asset_id", Long.valueOf(eldMalfunction.getAssetId()));
        values.put("begin_timestamp", Long.valueOf(eldMalfunction.getBeginTimestamp().getMillis()));
        putValue(values, "description", eldMalfunction.getDescription());
        putValue(values, "driver_history_uuid", eldMalfunction.getDriverHistoryUuid());
        putValue(values, "end_timestamp", eldMalfunction.getEndTimestamp());
        putValue(values, "event_type", eldMalfunction.getEventType());
        values.put(CommonColumns.NAMES.getUserId(), Long.valueOf(eldMalfunction.getUserId()));
        return values;
    }

    public EldMalfunctionProvider(Context context) {
        super(context, VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), VtProviderContract.EldMalfunctionTable.HELPER.getColumns());
    }

    /**
     * Looks for an exact duplicate: the same asset, the same event type and a begin time equal to
     * the millisecond. Appending " LIMIT 1" to the sort order makes the query fetch only the first
     * row in id order. It returns null when readFirstAndClose finds no row.
     */
    public final EldMalfunction findEvent(long assetId, EventType eventType, DateTime timestamp) {
        String[] selection = new String[]{"asset_id==?", "begin_timestamp==?", "event_type==?", CommonColumns.NAMES.getRestState() + "!=?"};
        String[] redefinedSelectionArgs = new String[]{"" + assetId, "" + timestamp.getMillis(), eventType.name(), RestState.DELETING.name()};
        String sortOrder = CommonColumns.NAMES.getIdAsc();

        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), redefinedSelectionArgs, sortOrder + " LIMIT 1");
        return (EldMalfunction) readFirstAndClose(cursor);
    }

    /**
     * Returns the events of one type and asset that begin at or after beginTimestamp and either
     * end before endTimestamp or are still open, newest first. For example, with a window of
     * 1000..5000 ms, an event spanning 1500..4000 is included. One spanning 1500..6000 is left
     * out, and an open event beginning at 1500 is included.
     */
    public final List<EldMalfunction> findEvents(EventType eventType, DateTime beginTimestamp, DateTime endTimestamp, long assetId) {
        String[] selection = new String[]{"asset_id==?", "event_type==?", "begin_timestamp>=?", "(end_timestamp<? OR end_timestamp IS NULL)", CommonColumns.NAMES.getRestState() + "!=?"};
        String[] redefinedSelectionArgs = new String[]{"" + assetId, eventType.name(), "" + beginTimestamp.getMillis(), "" + endTimestamp.getMillis(), RestState.DELETING.name()};
        String sortOrder = "begin_timestamp DESC";

        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), redefinedSelectionArgs, sortOrder);
        return readListAndClose(cursor);
    }

    /** @return The Uri for the newly inserted object, or null if the batch failed */
    public final Uri insertVbusConnected(EldMalfunction newEvent, DateTime timestamp, long userid, Long assetId) {
        EldMalfunction software = findLatestByType((long) assetId, EventType.VbusConnected);

        Uri result = null;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        EldMalfunction.Builder eventToDelete;
        EldMalfunction.Builder eventToInsert;
        // Close a still open VbusConnected event before inserting the new one
        if ((software != null) && (software.getEndTimestamp() == null)) {
            eventToDelete = new EldMalfunction.Builder(software);
            eventToDelete.setEndTimestamp(timestamp);
            addUpdate(ops, eventToDelete.build());
        }
        // The builder copies newEvent and then overrides its asset, begin time and user with the
        // arguments.
        eventToInsert = new EldMalfunction.Builder(newEvent);
        eventToInsert.setAssetId(assetId);
        eventToInsert.setBeginTimestamp(timestamp);
        eventToInsert.setUserId(userid);
        addInsert(ops, eventToInsert.build());
        AppLogger.log(tag, "VBUS Connected");
        try {
            // The insert is queued after the optional update, so the last result is read as the
            // new row's Uri. Its last path segment is parsed as the row id and written back into
            // the caller's newEvent.
            ContentProviderResult[] results = resolveAuthority().applyBatch(VtProviderContract.INSTANCE.getAuthority(), ops);
            Uri uri = results[results.length - 1].uri;
            newEvent.setLocalId(Long.parseLong(uri.getLastPathSegment()));
            result = results[results.length - 1].uri;
        } catch (RemoteException e) {
            Log.e(tag, "Error inserting record", e);
        } catch (OperationApplicationException e) {
            Log.e(tag, "Error inserting record", e);
        }
        return result;
    }

    /**
     * Stamps the current time as the end of every still-open VbusConnected row. The selection
     * names no asset and no rest state, so it matches across all assets. It returns the updated
     * row count, which is 0 when nothing was open.
     */
    public final int endVbusConnected() {
        ContentValues values = new ContentValues();
        DateTime time = DateTime.now();
        values.put("end_timestamp", Long.valueOf(time.getMillis()));
        String[] selection = new String[]{"event_type in ('" + EventType.VbusConnected + "','" + EventType.VbusConnected + "')", "end_timestamp IS NULL"};
        AppLogger.log(tag, "VBUS Disconnected");

        return resolveAuthority().update(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), values, TextUtils.join(" and ", selection), null);
    }

    /**
     * Reports whether any open malfunction (the seven Mal* types) exists for the asset. The
     * event-type names are inlined into the SQL text, and only asset id and rest state are bound
     * as arguments.
     */
    public final boolean hasActiveMalfunction(long assetId) {
        String[] selection = new String[]{"event_type in ('" + EventType.MalPower + "','" + EventType.MalSync + "','" + EventType.MalTime + "','" + EventType.MalPos + "','" + EventType.MalRecord + "','" + EventType.MalTransfer + "','" + EventType.MalOther + "')", "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?", "end_timestamp IS NULL"};
        String[] selectionArgs = new String[]{"" + assetId, RestState.DELETING.name()};
        String sortOrder = CommonColumns.NAMES.getIdAsc();
        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, sortOrder + " LIMIT 1");
        return readFirstAndClose(cursor) != null;
    }

    /**
     * The same query as hasActiveMalfunction, wrapped in fromCallable so that it runs only on
     * subscription, on the io scheduler. It emits a single Boolean.
     */
    public final Observable<Boolean> hasActiveMalfunctionAsync(long assetId) {
        final String[] selection = new String[]{"event_type in ('" + EventType.MalPower + "','" + EventType.MalSync + "','" + EventType.MalTime + "','" + EventType.MalPos + "','" + EventType.MalRecord + "','" + EventType.MalTransfer + "','" + EventType.MalOther + "')", "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?", "end_timestamp IS NULL"};
        final String[] selectionArgs = new String[]{"" + assetId, RestState.DELETING.name()};
        Observable<Boolean> observable = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queryExists();
            }

            public final boolean queryExists() {
                String sortOrder = CommonColumns.NAMES.getIdAsc();
                Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, sortOrder + " LIMIT 1");
                return readFirstAndClose(cursor) != null;
            }
        }).subscribeOn(Schedulers.io());
        return observable;
    }

    /**
     * The asynchronous twin of hasActiveDiagnostic, built with the same deferred fromCallable on
     * the io scheduler.
     */
    public final Observable<Boolean> hasActiveDiagnosticAsync(long userId, long assetId) {
        final String[] selection = new String[]{"event_type in ('" + EventType.DiagPower + "','" + EventType.DiagSync + "','" + EventType.DiagMissing + "','" + EventType.DiagTransfer + "','" + EventType.DiagUnidentified + "','" + EventType.DiagOther + "')", "(" + CommonColumns.NAMES.getUserId() + "==? OR event_type=='" + EventType.DiagUnidentified + "')", "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?", "end_timestamp IS NULL"};
        final String[] selectionArgs = new String[]{"" + userId, "" + assetId, RestState.DELETING.name()};
        Observable<Boolean> observable = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queryExists();
            }

            public final boolean queryExists() {
                String sortOrder = CommonColumns.NAMES.getIdAsc();
                Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, sortOrder + " LIMIT 1");
                return readFirstAndClose(cursor) != null;
            }
        }).subscribeOn(Schedulers.io());
        return observable;
    }

    /**
     * Open diagnostics count for this user only, except DiagUnidentified, which matches whatever
     * user id is stored on the row. For example, an open DiagUnidentified event recorded under
     * another user still returns true for this asset.
     */
    public final boolean hasActiveDiagnostic(long userId, long assetId) {
        String[] selection = new String[]{"event_type in ('" + EventType.DiagPower + "','" + EventType.DiagSync + "','" + EventType.DiagMissing + "','" + EventType.DiagTransfer + "','" + EventType.DiagUnidentified + "','" + EventType.DiagOther + "')", "(" + CommonColumns.NAMES.getUserId() + "==? OR event_type=='" + EventType.DiagUnidentified + "')", "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?", "end_timestamp IS NULL"};
        String[] selectionArgs = new String[]{"" + userId, "" + assetId, RestState.DELETING.name()};
        String sortOrder = CommonColumns.NAMES.getIdAsc();
        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, sortOrder + " LIMIT 1");
        return readFirstAndClose(cursor) != null;
    }

    /**
     * Builds the IN list from enum names, so at least one type is required, since eventTypes[0] is
     * read unconditionally. For (MalPower, MalSync) the clause becomes event_type in
     * ('MalPower','MalSync'). It returns every open match in id order, with no limit.
     */
    public final List<EldMalfunction> findActiveByTypes(long assetId, EventType... eventTypes) {
        String value = "event_type in ('" + eventTypes[0].name() + "'";
        int length = eventTypes.length;
        for (int i = 1; i < length; i++) {
            value = value + ",'" + eventTypes[i].name() + "'";
        }
        value = value + ")";
        String[] selection = new String[]{value, "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?", "end_timestamp IS NULL"};
        String[] selectionArgs = new String[]{"" + assetId, RestState.DELETING.name()};
        String sortOrder = CommonColumns.NAMES.getIdAsc();
        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, sortOrder);
        return readListAndClose(cursor);
    }

    /**
     * Returns the row with the latest begin_timestamp for the type and asset, whether it is open
     * or ended, or null if there is none.
     */
    public final EldMalfunction findLatestByType(long assetId, EventType eventType) {
        String[] selection = new String[]{"event_type==?", "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?"};
        String[] selectionArgs = new String[]{eventType.name(), "" + assetId, RestState.DELETING.name()};
        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, "begin_timestamp DESC LIMIT 1");
        return (EldMalfunction) readFirstAndClose(cursor);
    }

    /**
     * Checks for any open, non-deleted event of one type for the asset. The descending sort only
     * decides which matching row is read, and only its presence is used.
     */
    public final boolean hasActiveByType(long assetId, EventType eventType) {
        String[] selection = new String[]{"event_type==?", "asset_id==?", CommonColumns.NAMES.getRestState() + "!=?", "end_timestamp IS NULL"};
        String[] selectionArgs = new String[]{eventType.name(), "" + assetId, RestState.DELETING.name()};
        Cursor cursor = resolveAuthority().query(VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(), null, TextUtils.join(" and ", selection), selectionArgs, "begin_timestamp DESC Limit 1");
        return readFirstAndClose(cursor) != null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
