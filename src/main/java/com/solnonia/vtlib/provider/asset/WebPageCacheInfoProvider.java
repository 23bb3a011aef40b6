/*
 * Maps WebPageCacheInfo entries (URL, cache time, expiration time) to and from rows of the web
 * page cache table, and finds entries that have already expired. Both times are stored as epoch
 * milliseconds, and the IModel overrides cast and delegate for the ModelProvider base.
 * getAuthority builds its query from the current clock, so its result depends on when it is
 * called.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.impl.WebPageCacheInfo;
import com.solnonia.vtlib.provider.VtProviderContract.CommonColumns;
import com.solnonia.vtlib.provider.VtProviderContract.WebPageCacheTable;

import java.util.List;

import org.joda.time.DateTime;

public final class WebPageCacheInfoProvider extends ModelProvider {
    // Returns the cache entries whose expiration time has already passed
    public List<WebPageCacheInfo> getAuthority() {
        ContentResolver resolveAuthority = resolveAuthority();
        Uri uri = getUri();
        String[] strArr = new String[1];
        DateTime now = DateTime.now();
        // The comparison is <=, so an entry expiring at exactly the current millisecond counts as
        // expired; results are ordered by ascending id.
        strArr[0] = String.valueOf(now.getMillis());
        return readListAndClose(resolveAuthority.query(uri, null, "cache_expiration_timestamp <= ?", strArr, VtProviderContract.CommonColumns.NAMES.getIdAsc()));
    }

    public WebPageCacheInfoProvider(Context appContext) {
        super(appContext, WebPageCacheTable.HELPER.getContentUri(), WebPageCacheTable.HELPER.getColumns());
    }

    /**
     * Passes the local _id as the first constructor argument and reads both times as epoch
     * milliseconds in the default zone.
     */
    public WebPageCacheInfo toWebPageCacheInfo(Cursor cursor) {
        long localId = cursor.getLong(cursor.getColumnIndex("_id"));
        String url = cursor.getString(cursor.getColumnIndex("cache_url"));
        DateTime cacheTime = new DateTime(cursor.getLong(cursor.getColumnIndex("cache_timestamp")));
        DateTime expirationTime = new DateTime(cursor.getLong(cursor.getColumnIndex("cache_expiration_timestamp")));
        return new WebPageCacheInfo(localId, url, cacheTime, expirationTime);
    }

    public ContentValues toContentValues(WebPageCacheInfo model) {
        // Built from an empty ContentValues instead of toValues, so only the columns set below are
        // written.
        ContentValues values = new ContentValues();
        // A remote id of zero or less is left out, while a positive one is stored in the server id
        // column.
        if (model.getRemoteId() > 0) {
            values.put(VtProviderContract.CommonColumns.NAMES.getServerId(), Long.valueOf(model.getRemoteId()));
        }
        values.put("cache_url", model.getUrl());
        // getCacheTimestamp and getExpirationTimestamp are dereferenced without checks, so both
        // must be non-null.
        values.put("cache_timestamp", Long.valueOf(model.getCacheTimestamp().getMillis()));
        values.put("cache_expiration_timestamp", Long.valueOf(model.getExpirationTimestamp().getMillis()));
        return values;
    }

    /**
     * Throws ClassCastException if the model is not a WebPageCacheInfo.
     */
    @Override
    public ContentValues toContentValues(IModel iModel) {
        return toContentValues((WebPageCacheInfo) iModel);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toWebPageCacheInfo(cursor);
    }
}
