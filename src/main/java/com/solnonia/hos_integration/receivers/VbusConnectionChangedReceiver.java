/*
 * Publishes the vehicle-bus connection status on request: handle reads the latest sticky
 * ConnectionStatusHolder from the default EventBus and passes its status to the integration
 * publisher.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.events.ConnectionStatusHolder;

import org.greenrobot.eventbus.EventBus;

public final class VbusConnectionChangedReceiver extends AbstractReceiver {
    private final IntegrationPointsPublisher integrationPointsPublisher;

    public VbusConnectionChangedReceiver(Context context, IntegrationPointsPublisher integrationPointsPublisher, Intent intent) {
        super(context, intent);
        this.integrationPointsPublisher = integrationPointsPublisher;
    }

    public void handle() {
        // A sticky lookup returns the last holder posted, so a status posted before this receiver
        // was created is still seen.
        ConnectionStatusHolder statusHolder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        integrationPointsPublisher.publishConnectionStatus(statusHolder.getConnectionStatus());
    }
}
