/*
 * Converts request metric rows to RequestDataMetric models and back, and fetches the metrics that
 * fall inside a time window. Each row holds a URL, a user, start and end times, and raw and
 * compressed request and response sizes. Times are stored as epoch milliseconds and become Joda
 * DateTime values on read, while the row's _id is copied into the model.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.provider.VtProviderContract;

import java.util.List;

import org.joda.time.DateTime;

public final class RequestDataMetricProvider extends ModelProvider {

    public RequestDataMetricProvider(Context context) {
        super(context, VtProviderContract.RequestDataMetricTable.HELPER.getContentUri(), VtProviderContract.RequestDataMetricTable.HELPER.getColumns());
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((IRequestDataMetric) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toRequestDataMetric(cursor);
    }

    /**
     * The constructor takes each compressed length before its uncompressed one, so its arguments
     * are in a different order from the column reads above.
     */
    public IRequestDataMetric toRequestDataMetric(Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String user = cursor.getString(cursor.getColumnIndex("user"));
        long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        long endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
        long requestLength = cursor.getLong(cursor.getColumnIndex("request_length"));
        long compressedRequestLength = cursor.getLong(cursor.getColumnIndex("compressed_request_length"));
        long responseLength = cursor.getLong(cursor.getColumnIndex("response_length"));
        long compressedResponseLength = cursor.getLong(cursor.getColumnIndex("compressed_response_length"));
        DateTime startTime = new DateTime(startTimestamp);
        DateTime endTime = new DateTime(endTimestamp);
        RequestDataMetric model = new RequestDataMetric(url, user, startTime, endTime, compressedRequestLength, requestLength, compressedResponseLength, responseLength);
        // The row's _id becomes the local id.
        model.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        return model;
    }

    /**
     * Writes no _id column, so the provider assigns the row id on insert. Both times must be
     * non-null, since getMillis is called on them.
     */
    public ContentValues toContentValues(IRequestDataMetric model) {
        ContentValues values = new ContentValues();
        values.put("user", model.getUser());
        values.put("url", model.getUrl());
        values.put("start_timestamp", model.getStartTime().getMillis());
        values.put("end_timestamp", model.getEndTime().getMillis());
        values.put("compressed_request_length", model.getCompressedRequestLength());
        values.put("request_length", model.getRequestLength());
        values.put("compressed_response_length", model.getCompressedResponseLength());
        values.put("response_length", model.getResponseLength());
        return values;
    }

    public final List<IRequestDataMetric> getMetricsBetween(DateTime startTime, DateTime endTime) {
        ContentResolver resolver = resolveAuthority();
        Uri uri = VtProviderContract.RequestDataMetricTable.HELPER.getContentUri();
        Object[] args = new Object[] { "start_timestamp", "end_timestamp" };
        // Produces "start_timestamp >= ? AND end_timestamp <= ?", with both bounds inclusive.
        String format = String.format("%s >= ? AND %s <= ?", args);
        // A row matches only if it lies wholly inside the window. With a window of 1000 to 2000
        // ms, a row from 1500 to 2500 is left out, while one from 1000 to 2000 is kept.
        Cursor cursor = resolver.query(uri, (String[]) null, format, new String[] { Long.toString(startTime.getMillis()), Long.toString(endTime.getMillis()) }, (String) null);
        return this.readListAndClose(cursor);
    }
}
