/*
 * Name/value pair extending Model and Serializable; both setters reject null and return this so
 * calls can be chained.
 */
package com.solnonia.vtlib.model.impl;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AccountProperty extends Model implements Serializable {

    /**
     * No default: getName throws the uninitialized-property exception until setName has run.
     */
    private String name;
    /**
     * Starts as an empty string and setValue rejects null, so through these methods getValue never
     * returns null.
     */
    private String value = "";

    public final String getName() {
        String name = this.name;
        if (name == null) {
            Intrinsics.throwUninitializedPropertyAccessException("name");
        }
        return name;
    }

    public final AccountProperty setName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.name = name;
        return this;
    }

    public final String getValue() {
        return this.value;
    }

    public final AccountProperty setValue(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.value = value;
        return this;
    }
}
