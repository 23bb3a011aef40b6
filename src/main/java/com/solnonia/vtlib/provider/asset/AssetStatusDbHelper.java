/*
 * Maps AssetStatus models to and from rows behind the asset status content URI. It plugs into
 * ModelProvider by overriding the toContentValues, fromCursor and insert2 hooks, each of which
 * delegates to a typed method here. Reads run readInto for the shared columns before the asset
 * columns, and writes start from the base toValues before adding asset values. Lookups query the
 * content resolver by asset id, or by asset id or row id, and hand the cursor to
 * readFirstAndClose. insertOrUpdate wraps the base insert and turns a constraint failure into an
 * update.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.exceptions.VtSqlException;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.VtProviderContract.AssetStatusTable;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class AssetStatusDbHelper extends ModelProvider {

    public AssetStatusDbHelper(final Context context) {
        super(context, AssetStatusTable.HELPER.getContentUri(), AssetStatusTable.HELPER.getColumns());
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((AssetStatus) model);
    }

    @Override
    public Uri insert2(IModel model) {
        // Every generic insert of an asset status goes through the constraint-failure fallback;
        // insertOrUpdate calls super.insert2, not this override, so there is no recursion.
        return insertOrUpdate((AssetStatus) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readAssetStatus(cursor);
    }

    /**
     * Latitude, longitude and engine hours stay unset when their columns are NULL, while the other
     * columns are read unconditionally.
     */
    public AssetStatus readAssetStatus(final Cursor cursor) {
        AssetStatus child = new AssetStatus();
        readInto(cursor, child);

        child.setVehicleAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
        // event_time holds epoch milliseconds, so a stored 1000 becomes one second after the 1970
        // epoch in the default time zone.
        child.setEventTime(new DateTime(cursor.getLong(cursor.getColumnIndex("event_time"))));
        if (!cursor.isNull(cursor.getColumnIndex("latitude"))) {
            child.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("longitude"))) {
            child.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("total_engine_hours"))) {
            // Engine hours are stored as a millisecond count, so 7200000 reads back as a two-hour
            // Duration.
            child.setTotalEngineHours(new Duration(cursor.getLong(cursor.getColumnIndex("total_engine_hours"))));
        }
        child.setTotalOdometerKm(cursor.getDouble(cursor.getColumnIndex("total_odometer_km")));
        child.setUserServerId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));

        return child;
    }

    /**
     * getEventTime and getTotalEngineHours are dereferenced without a check, so both must be set
     * before a model is written, even though reading accepts NULL engine hours.
     */
    public ContentValues toValues(AssetStatus model) {
        ContentValues cv = toValues((IModel) model);
        putValue(cv, "asset_id", model.getVehicleAssetId());
        putValue(cv, "event_time", model.getEventTime().getMillis());
        putValue(cv, "latitude", model.getLatitude());
        putValue(cv, "longitude", model.getLongitude());
        putValue(cv, "total_engine_hours", model.getTotalEngineHours().getMillis());
        putValue(cv, "total_odometer_km", model.getTotalOdometerKm());
        putValue(cv, VtProviderContract.CommonColumns.NAMES.getUserId(), model.getUserServerId());
        return cv;
    }

    public final AssetStatus findByAssetId(long vehicleAssetId) {
        String selection = "asset_id==?";
        String[] selectionArgs = new String[]{String.valueOf(vehicleAssetId)};

        Cursor cursor = resolveAuthority().query(getUri(), null, selection, selectionArgs, null);
        return (AssetStatus) readFirstAndClose(cursor);
    }

    /**
     * The OR matches a row whose asset_id equals the first argument or whose _id equals the
     * second; with no sort order, when the two ids hit different rows the provider's row order
     * decides which one is read.
     */
    public final AssetStatus findByEitherId(long vehicleAssetId, long id) {
        String[] selection = new String[]{
                "asset_id==?",
                CommonColumns._ID + "==?"};
        String selectionStr = TextUtils.join(" OR ", selection);
        String[] selectionArgs = new String[]{String.valueOf(vehicleAssetId), String.valueOf(id)};

        Cursor c = resolveAuthority().query(getUri(), null, selectionStr, selectionArgs, null);
        return (AssetStatus) readFirstAndClose(c);
    }

    /**
     * Returns the inserted row's URI, or null when the insert hit a constraint and the row was
     * updated instead; any other VtSqlException is rethrown unchanged.
     */
    public Uri insertOrUpdate(AssetStatus model) {
        try {
            return super.insert2((IModel) model);
        } catch (VtSqlException ex) {
            if (ex.getCause() instanceof SQLiteConstraintException) {
                // The row was inserted concurrently; fall back to updating it
                Log.e("AssetStatusDbHelper", "Race condition reached when inserting into the database. Attempting to update", ex);
                update2((IModel) model);
                return null;
            } else {
                throw ex;
            }
        }
    }
}
