/*
 * Converts request metric rows to RequestMetric models and back; each row carries a timestamp and
 * is keyed by user id, object type and HTTP method. findLatest reads the newest row for one key.
 * replaceMetric deletes every row for a key and inserts a fresh one, which keeps one row per key
 * as long as all writes go through it.
 */
package com.solnonia.vtlib.provider.asset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.api.HttpMethod;
import com.solnonia.vtlib.model.impl.RequestMetric;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.util.EnumParser;

import org.joda.time.DateTime;

public final class RequestMetricProvider extends ModelProvider {

    public RequestMetricProvider(Context context) {
        super(context, VtProviderContract.RequestMetricTable.HELPER.getContentUri(), VtProviderContract.RequestMetricTable.HELPER.getColumns());
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((RequestMetric) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toRequestMetric(cursor);
    }

    public RequestMetric toRequestMetric(Cursor cursor) {
        RequestMetric model = new RequestMetric();

        model.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        // Enum columns are parsed by name with null as the fallback, and the timestamp column is
        // read as epoch milliseconds.
        model.setObjectType(EnumParser.valueOfOrDefault(ObjectType.class, cursor.getString(cursor.getColumnIndex("object_type")), null));
        model.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("timestamp"))));
        model.setUserId(cursor.getLong(cursor.getColumnIndex(VtProviderContract.CommonColumns.NAMES.getUserId())));
        model.setHttpMethod(EnumParser.valueOfOrDefault(HttpMethod.class, cursor.getString(cursor.getColumnIndex("request_method")), null));
        return model;
    }

    public ContentValues toContentValues(RequestMetric model) {
        ContentValues values = new ContentValues();
        DateTime timestamp = model.getTimestamp();
        // A null timestamp or object type is stored as SQL NULL, but the HTTP method is
        // dereferenced here and must be set.
        values.put("timestamp", timestamp != null ? timestamp.getMillis() : null);
        ObjectType objectType = model.getObjectType();
        values.put("object_type", objectType != null ? objectType.name() : null);
        values.put(VtProviderContract.CommonColumns.NAMES.getUserId(), model.getUserId());
        values.put("request_method", model.getHttpMethod().name());
        return values;
    }

    public final RequestMetric findLatest(long userId, ObjectType objectType, HttpMethod method) {
        String sel = VtProviderContract.CommonColumns.NAMES.getUserId() + " = ? and object_type = ? and request_method = ?";
        String[] selArgs = new String[] { String.valueOf(userId), objectType.name(), method.name() };
        // The sort string carries LIMIT 1, so the query returns at most one row: the one with the
        // greatest timestamp for the key.
        Cursor cursor = resolveAuthority().query(VtProviderContract.RequestMetricTable.HELPER.getContentUri(), null, sel, selArgs, "timestamp DESC LIMIT 1");
        return (RequestMetric) this.readFirstAndClose(cursor);
    }

    public final RequestMetric replaceMetric(long userId, ObjectType objectType, HttpMethod httpMethod, DateTime timestamp) {
        RequestMetric metric = new RequestMetric(userId, objectType, timestamp, httpMethod);
        String sel = VtProviderContract.CommonColumns.NAMES.getUserId() + " = ? and object_type = ? and request_method = ?";
        String[] selArgs = new String[] { String.valueOf(userId), objectType.name(), httpMethod.name() };
        // The delete and the insert are separate resolver calls, so between them no row exists for
        // the key.
        resolveAuthority().delete(VtProviderContract.RequestMetricTable.HELPER.getContentUri(), sel, selArgs);
        Uri uri = resolveAuthority().insert(VtProviderContract.RequestMetricTable.HELPER.getContentUri(), toContentValues(metric));
        // The new row id comes from the last segment of the insert URI, so a URI ending in /42
        // gives 42; a null URI makes parseLong throw NumberFormatException.
        metric.setLocalId(Long.parseLong(uri != null ? uri.getLastPathSegment() : null));
        return metric;
    }
}
