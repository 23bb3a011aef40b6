/*
 * Maps each EventType ordinal to a case number, 1 to 5 for OffDuty, Sleeper, Driving, OnDuty and
 * WaitingAtSite, so a switch can index this array by ordinal; any other type stays 0.
 */
package com.solnonia.drivertraq.dialogs.dutystatus;

import com.solnonia.hos.model.impl.EventType;

public final class EventTypeSwitchMap {
    public static final int[] $SwitchMap$com$solnonia$hos$model$impl$EventType = new int[EventType.values().length];

    static {
        $SwitchMap$com$solnonia$hos$model$impl$EventType[EventType.OffDuty.ordinal()] = 1;
        $SwitchMap$com$solnonia$hos$model$impl$EventType[EventType.Sleeper.ordinal()] = 2;
        $SwitchMap$com$solnonia$hos$model$impl$EventType[EventType.Driving.ordinal()] = 3;
        $SwitchMap$com$solnonia$hos$model$impl$EventType[EventType.OnDuty.ordinal()] = 4;
        $SwitchMap$com$solnonia$hos$model$impl$EventType[EventType.WaitingAtSite.ordinal()] = 5;
    }
}
