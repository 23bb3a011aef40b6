/*
 * Singleton Kotlin Function1 predicate that accepts a driver history record when its
 * isActiveDutyStatus is true. findLastBreakEnd filters the cycle's records with it before looking
 * for breaks.
 */
package com.solnonia.hos.calc;

import com.solnonia.hos.model.IDriverHistory;

import kotlin.jvm.internal.Lambda;

final class ActiveHistoryPredicate extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final ActiveHistoryPredicate INSTANCE = new ActiveHistoryPredicate();

    @Override
    public Object invoke(Object o) {
        return invoke((IDriverHistory) o);
    }

    public final boolean invoke(IDriverHistory it) {
        return it.isActiveDutyStatus();
    }

    ActiveHistoryPredicate() {
        super(1);
    }
}
