/*
 * Common bookkeeping for stored models: local and remote ids, a version, a modification time and a
 * RestState. isEqualTo accepts any Object.
 */
package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.RestState;

import org.joda.time.DateTime;

public interface IModel {

    void setRestState(RestState restState);

    boolean isEqualTo(Object model);

    long getRemoteId();

    long getLocalId();

    long getVersion();

    DateTime getModifiedAt();

    RestState getRestState();

    void setRemoteId(long remoteId);

    void setLocalId(long localId);

    void setVersion(long version);

    void setModifiedAt(DateTime dateTime);

}
