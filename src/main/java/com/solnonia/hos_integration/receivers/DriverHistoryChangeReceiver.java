/*
 * Turns a driver-history-change request into a HosIntegrationEvent and executes it. The event is
 * built from the request's HOS_EVENT_* extras, the current session and the sticky vehicle-bus
 * data. The outcome is reported as success or as code 40.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos_integration.events.HosIntegrationEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.EnumParser;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class DriverHistoryChangeReceiver extends AbstractReceiver {

    public void handle() {
        String eventType = getIntent().getStringExtra("HOS_EVENT_TYPE");
        String eventTime = getIntent().getStringExtra("HOS_EVENT_TIME");
        String eventNote = getIntent().getStringExtra("HOS_EVENT_NOTE");
        String location = getIntent().getStringExtra("HOS_EVENT_LOCATION");
        String reasonCode = getIntent().getStringExtra("HOS_EVENT_REASON_CODE");
        // A missing reason code becomes an empty string; note and location stay null when absent.
        if (reasonCode == null) reasonCode = "";

        try {
            EventType parsedEventType = (EventType) EnumParser.valueOfOrDefault(EventType.class, eventType, null);
            // Without HOS_EVENT_TIME the event is stamped with the current time.
            DateTime parsedEventTime = ((eventTime == null) ? DateTime.now() : new DateTime(eventTime));
            // EventBus returns null when no VbusDataHolder has been posted, so this line then
            // throws and the request fails with code 40.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

            HosIntegrationEvent stateChanger = new HosIntegrationEvent(reasonCode, eventNote, parsedEventTime, parsedEventType, location, getUserSession(), vbusData);
            stateChanger.execute();
            sendSuccess();
        } catch (Exception e) {
            sendFailure(40, "Driver History Change Failure");
        }
    }

    public DriverHistoryChangeReceiver(Context context, Intent intent) {
        super(context, intent);
    }
}
