/*
 * Records one HTTP request as an immutable value: URL, user, start and end times, and the request
 * and response sizes, each in compressed and uncompressed form, returned through the
 * IRequestDataMetric getters. Only the fields inherited from Model, such as the ids, can change
 * after construction.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IRequestDataMetric;

import org.joda.time.DateTime;

public final class RequestDataMetric extends Model implements IRequestDataMetric {
    private final String url;
    private final String user;
    private final DateTime startTime;
    private final DateTime endTime;
    private final long compressedRequestLength;
    private final long requestLength;
    private final long compressedResponseLength;
    private final long responseLength;

    /**
     * The four lengths are all long and alternate compressed then uncompressed, request before
     * response, so swapping two of them still compiles. The values are stored as given, with no
     * check that a compressed length is the smaller one.
     */
    public RequestDataMetric(String url, String user, DateTime startTime, DateTime endTime, long compressedRequestLength,
                             long requestLength, long compressedResponseLength, long responseLength) {
        this.url = url;
        this.user = user;
        this.startTime = startTime;
        this.endTime = endTime;
        this.compressedRequestLength = compressedRequestLength;
        this.requestLength = requestLength;
        this.compressedResponseLength = compressedResponseLength;
        this.responseLength = responseLength;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public DateTime getStartTime() {
        return startTime;
    }

    @Override
    public DateTime getEndTime() {
        return endTime;
    }

    @Override
    public long getCompressedRequestLength() {
        return compressedRequestLength;
    }

    @Override
    public long getRequestLength() {
        return requestLength;
    }

    @Override
    public long getCompressedResponseLength() {
        return compressedResponseLength;
    }

    @Override
    public long getResponseLength() {
        return responseLength;
    }
}
