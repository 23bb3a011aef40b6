package com.solnonia.vtlib.model.impl;

import org.joda.time.DateTime;

/**
 * A web page to keep in the WebView cache, with when it was cached and when that expires. The id
 * given is the row id.
 */
public final class WebPageCacheInfo extends Model {
    private final String url;
    private DateTime cacheTimestamp;
    private DateTime expirationTimestamp;

    public WebPageCacheInfo(long id, String url, DateTime cacheTimestamp, DateTime expirationTimestamp) {
        setLocalId(id);
        this.url = url;
        this.cacheTimestamp = cacheTimestamp;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getUrl() {
        return url;
    }

    public DateTime getCacheTimestamp() {
        return cacheTimestamp;
    }

    public void setCacheTimestamp(DateTime cacheTimestamp) {
        this.cacheTimestamp = cacheTimestamp;
    }

    public DateTime getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public void setExpiry(DateTime expiry) {
        this.expirationTimestamp = expiry;
    }
}
