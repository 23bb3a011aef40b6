package com.solnonia.hos.calc;

import com.solnonia.hos.model.impl.Cycle;

/**
 * Maps each Canadian and Alberta {@link Cycle} to the branch index used when switching on it.
 */
public final class CycleSwitchMap {
    /**
     * Cycles not set below keep 0 and so match no case; the values 1 to 5 must stay in step with
     * the case labels of any switch that reads this table.
     */
    public static final int[] $SwitchMap$com$solnonia$hos$model$impl$Cycle = new int[Cycle.values().length];

    static {
        $SwitchMap$com$solnonia$hos$model$impl$Cycle[Cycle.Can70hr7daysSouth.ordinal()] = 1;
        $SwitchMap$com$solnonia$hos$model$impl$Cycle[Cycle.Can120hr14daysSouth.ordinal()] = 2;
        $SwitchMap$com$solnonia$hos$model$impl$Cycle[Cycle.Can80hr7daysNorth.ordinal()] = 3;
        $SwitchMap$com$solnonia$hos$model$impl$Cycle[Cycle.Can120hr14daysNorth.ordinal()] = 4;
        $SwitchMap$com$solnonia$hos$model$impl$Cycle[Cycle.Alberta.ordinal()] = 5;
    }
}
