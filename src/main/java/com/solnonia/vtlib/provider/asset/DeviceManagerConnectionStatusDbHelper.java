/*
 * Keeps a history of connection states as rows with a begin and an end timestamp, where a NULL
 * end_timestamp marks a row as still open. startConnection looks up an open row with findOpen and
 * stamps its end with the same instant it uses as the new row's begin. It then applies the close
 * and the insert together in one applyBatch. closeOpenConnections stamps every open row at once,
 * and findOpenByAssetId looks up the open row for one asset. readStatus and toValues convert
 * between rows and models, and the overridden toContentValues and fromCursor hooks let
 * ModelProvider use them.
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
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.DeviceManagerConnectionStatus;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.VtProviderContract.DeviceConnectionStatusTable;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;

import org.joda.time.DateTime;

public final class DeviceManagerConnectionStatusDbHelper extends ModelProvider {

    /**
     * Log tag for the error paths in startConnection.
     */
    private final String TAG = DeviceManagerConnectionStatusDbHelper.class.getSimpleName();

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((DeviceManagerConnectionStatus) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readStatus(cursor);
    }

    public DeviceManagerConnectionStatusDbHelper(final Context context) {
        super(
                context,
                DeviceConnectionStatusTable.HELPER.getContentUri(),
                DeviceConnectionStatusTable.HELPER.getColumns()
        );
    }

    /**
     * Not filtered by asset, so it yields a single model for whichever open row the cursor lists
     * first; further open rows are not seen here.
     */
    private final DeviceManagerConnectionStatus findOpen() {
        // Query Paramater: All open records: end_timestamp is null
        String selection = "end_timestamp IS NULL";

        Cursor cursor = resolveAuthority().query(
                DeviceConnectionStatusTable.HELPER.getContentUri(),
                null, // projection
                selection,
                null, // selection args
                null // sort
        );
        return (DeviceManagerConnectionStatus) readFirstAndClose(cursor);
    }

    /**
     * Reads a DeviceConnectionStatus from the provider using the passed in cursor
     *
     * @param cursor The cursor pointing at a single DeviceConnectionStatus
     * @return A DeviceConnectionStatus
     */
    public DeviceManagerConnectionStatus readStatus(final Cursor cursor) {
        DeviceManagerConnectionStatus status = new DeviceManagerConnectionStatus();
        readInto(cursor, status);

        // begin_timestamp is read unconditionally as epoch milliseconds.
        status.setBeginTimestamp(new DateTime(
                cursor.getLong(
                        cursor.getColumnIndex("begin_timestamp")
                )));

        // A NULL end_timestamp leaves the end unset, which is what marks the status as still open.
        if (!cursor.isNull(cursor.getColumnIndex("end_timestamp"))) {
            status.setEndTimestamp(new DateTime(
                    cursor.getLong(
                            cursor.getColumnIndex("end_timestamp")
                    )));
        }

        if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
            status.setAssetId(cursor.getLong(
                    cursor.getColumnIndex("asset_id")
            ));
        }

        // A NULL or unrecognized connection_status string is handed to EnumParser with
        // DISCONNECTED as the fallback.
        status.setConnectionStatus(
                EnumParser.valueOfOrDefault(ConnectionStatus.class,
                        cursor.getString(cursor.getColumnIndex("connection_status")),
                        ConnectionStatus.DISCONNECTED)
        );

        status.setUserServerId(cursor.getLong(
                cursor.getColumnIndex(
                        VtProviderContract.CommonColumns.NAMES.getUserId()
                )));
        return status;
    }

    public ContentValues toValues(DeviceManagerConnectionStatus model) {
        ContentValues cv = toValues((IModel) model);
        putValue(cv, "begin_timestamp", model.getBeginTimestamp());
        putValue(cv, "end_timestamp", model.getEndTimestamp());
        putValue(cv, "asset_id", model.getAssetId());
        // This put replaces whatever putValue stored under begin_timestamp two lines up, so the
        // column ends up as epoch millis or NULL.
        cv.put("begin_timestamp", model.getBeginTimestamp() != null ? model.getBeginTimestamp().getMillis() : null);
        // Stored as the enum constant name, which readStatus parses back; a null status is written
        // as NULL and reads back as DISCONNECTED.
        cv.put("connection_status", model.getConnectionStatus() != null ? model.getConnectionStatus().name() : null);
        cv.put(VtProviderContract.CommonColumns.NAMES.getUserId(), model.getUserServerId());

        return cv;
    }

    /**
     * Matches only open rows for the given asset, and because the cursor goes to
     * readFirstAndClose, at most one model comes back even if several match.
     */
    public final DeviceManagerConnectionStatus findOpenByAssetId(final long assetId) {
        // Query Parameter: all open records: end_timestamp is null
        String selection = "asset_id ==?AND end_timestamp IS NULL";

        Cursor cursor = resolveAuthority().query(
                DeviceConnectionStatusTable.HELPER.getContentUri(),
                null, // projection
                selection,
                new String[]{ String.valueOf(assetId)}, // selection args
                null // sort
        );

        return (DeviceManagerConnectionStatus) readFirstAndClose(cursor);
    }

    /**
     * Insert a new DeviceConnectionStatus with the provided ConnectionStatus. This method takes
     * care of closing the previous DeviceConnectionStatus
     *
     * @param connectionStatus The new connection status to insert
     */
    public final Uri startConnection(ConnectionStatus connectionStatus, long userId, Long assetId) {

        // Check to see if there is a currently open DeviceConnectionStatus record.
        // If one exists, close it
        DeviceManagerConnectionStatus prevStatus = findOpen();

        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();

        // One timestamp serves as both the old row's end and the new row's begin, so consecutive
        // periods meet with no gap or overlap.
        DateTime now = DateTime.now();

        // With no open row the batch holds only the insert; with one it holds the update and then
        // the insert, so the insert is always the last operation.
        if (prevStatus != null) {
            prevStatus.setEndTimestamp(now);
            addUpdate(cpos, prevStatus);
        }

        DeviceManagerConnectionStatus status = new DeviceManagerConnectionStatus();
        status.setConnectionStatus(connectionStatus);
        status.setBeginTimestamp(now);
        status.setUserServerId(userId);
        status.setAssetId(assetId);
        addInsert(cpos, status);

        try {
            ContentProviderResult[] results = resolveAuthority().applyBatch(VtProviderContract.INSTANCE.getAuthority(), cpos);
            // Because the insert is added last, the final result carries its URI, and the last
            // path segment is parsed as the new local id, e.g. a segment of 42 gives local id 42.
            Uri uri = results[results.length - 1].uri;
            status.setLocalId(Long.parseLong(uri.getLastPathSegment()));
            return uri;

        } catch (RemoteException e) {
            Log.e(TAG, "Error inserting record", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error inserting record", e);
        }

        // Reached only after a logged RemoteException or OperationApplicationException, so callers
        // must handle a null URI instead of an exception.
        return null;
    }

    /**
     * Close all DeviceConnectionStatuses with end_timestamp NULL and set them to now.
     */
    public final int closeOpenConnections() {

        ContentValues cv = new ContentValues();
        DateTime now = DateTime.now();
        cv.put(
                "end_timestamp",
                now.getMillis());

        // Every row with a NULL end_timestamp, across all assets, gets the same end time; the
        // return value is the number of rows updated, 0 when none were open.
        return resolveAuthority().update(
                DeviceConnectionStatusTable.HELPER.getContentUri(),
                cv,
                "end_timestamp is null",
                null);
    }
}
