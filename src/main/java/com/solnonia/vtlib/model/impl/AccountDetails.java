/*
 * Holds an account's token, name and uuid as public fields that start null. Each getter throws
 * Kotlin's uninitialized-property exception while its field is still null, but direct field reads
 * just see null.
 */
package com.solnonia.vtlib.model.impl;

import kotlin.jvm.internal.Intrinsics;

public final class AccountDetails extends Model {

    /**
     * There are no setters, so other code fills these by assigning the public fields directly.
     */
    public String accountToken;
    public String name;
    public String uuid;

    public final String getAccountToken() {
        String accountToken = this.accountToken;
        if (accountToken == null) {
            Intrinsics.throwUninitializedPropertyAccessException("accountToken");
        }
        return accountToken;
    }

    public final String getName() {
        String name = this.name;
        if (name == null) {
            Intrinsics.throwUninitializedPropertyAccessException("name");
        }
        return name;
    }

    public final String getUuid() {
        String uuid = this.uuid;
        if (uuid == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uuid");
        }
        return uuid;
    }
}
