package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.f.b.k;

/**
 * Keeps only closed history records, used to filter the Alberta break scan.
 */
final class ActiveHistoryPredicate extends k implements kotlin.f.a.b_2 {
    public static final ActiveHistoryPredicate INSTANCE = new ActiveHistoryPredicate();

    @Override
    public Object a(Object o) {
        return invoke((IDriverHistory) o);
    }

    public final boolean invoke(IDriverHistory it) {
        return it.isClosed();
    }

    ActiveHistoryPredicate() {
        super(1);
    }
}
