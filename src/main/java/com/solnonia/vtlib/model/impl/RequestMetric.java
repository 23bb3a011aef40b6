/*
 * Stores, per user, object type and HTTP method, the time of the last sync, as a mutable bean on
 * top of Model's ids and version.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.api.HttpMethod;
import com.solnonia.vtlib.sync.model.ObjectType;

import org.joda.time.DateTime;

/**
 * When a user last synced one object type with one HTTP method.
 */
public final class RequestMetric extends Model {
    private long userId;
    private ObjectType objectType;
    private DateTime timestamp;
    private HttpMethod httpMethod;

    /**
     * Leaves userId 0 and the other fields null, to be filled through the setters.
     */
    public RequestMetric() {
    }

    /**
     * Sets all four fields at once; the Model fields keep their defaults.
     */
    public RequestMetric(long userId, ObjectType objectType, DateTime timestamp, HttpMethod httpMethod) {
        this.userId = userId;
        this.objectType = objectType;
        this.timestamp = timestamp;
        this.httpMethod = httpMethod;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }
}
