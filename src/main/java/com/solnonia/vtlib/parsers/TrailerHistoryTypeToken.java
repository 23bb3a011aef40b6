/*
 * Gson type token capturing List<? extends NameIdWrapper>, used to decode the trailerHistory
 * array.
 */
package com.solnonia.vtlib.parsers;

import com.solnonia.vtlib.model.impl.NameIdWrapper;

import java.util.List;

public final class TrailerHistoryTypeToken
        extends com.google.gson.reflect.TypeToken<List<? extends NameIdWrapper>> {
    TrailerHistoryTypeToken() {
    }
}
