package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IModel;

import org.joda.time.DateTime;

/**
 * Size and timing of one HTTP exchange; a length of -1 is unknown.
 */
public interface IRequestDataMetric extends IModel {

    String getUrl();

    String getUser();

    DateTime getStartTime();

    DateTime getEndTime();

    long getCompressedRequestLength();

    long getRequestLength();

    long getCompressedResponseLength();

    long getResponseLength();
}
