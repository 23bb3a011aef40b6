package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IUserPreference;

/**
 * A preference of one user as stored and synced: the value is a string that prefType says how to
 * read. type is the same as prefType, value/stringValue the same as stringVal, and assetId reads
 * the value as an asset id.
 */
public final class UserPreference extends Model implements IUserPreference {
    private String key;
    private long userId;
    private PrefType prefType = PrefType.STRING_PREF;
    private String stringVal = "";

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public PrefType getPrefType() {
        return prefType;
    }

    public void setPrefType(PrefType prefType) {
        this.prefType = prefType;
    }

    @Override
    public PrefType getType() {
        return prefType;
    }

    public String getStringVal() {
        return stringVal;
    }

    public void setStringVal(String stringVal) {
        this.stringVal = stringVal;
    }

    @Override
    public String getStringValue() {
        return stringVal;
    }

    @Override
    public void setStringValue(String value) {
        this.stringVal = value;
    }

    @Override
    public String getValue() {
        return stringVal;
    }

    /**
     * The value as a long, or -1 when it is not a number.
     */
    @Override
    public long getLongValue() {
        try {
            return Long.parseLong(stringVal);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    @Override
    public void setValue(long value) {
        this.stringVal = String.valueOf(value);
    }

    public long getAssetId() {
        return getLongValue();
    }
}
