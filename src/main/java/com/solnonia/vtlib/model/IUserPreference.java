package com.solnonia.vtlib.model;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.model.impl.PrefType;

/**
 * A typed preference of one user, kept as a string.
 */
public interface IUserPreference extends IModel {

    String getKey();

    long getUserId();

    PrefType getPrefType();

    PrefType getType();

    String getStringValue();

    void setStringValue(String value);

    String getValue();

    long getLongValue();

    void setValue(long value);
}
