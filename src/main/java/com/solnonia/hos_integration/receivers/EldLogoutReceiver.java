/*
 * Disconnects the ELD. When the sticky connection status shows a connection, it stops the
 * vehicle-bus service for the session and reports success; otherwise it fails with code 5.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;

import org.greenrobot.eventbus.EventBus;

public final class EldLogoutReceiver extends AbstractReceiver {

    public void handle() {
        if (!EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected()) {
            sendFailure(5, "Not logged in");
        } else {
            // The service is reached through the application-wide component rather than the
            // receiver's context.
            VtApplication.Companion.getInstance().getAppComponent().getVbusConnectionManager().stopVbusService(true, getUserSession());
            sendSuccess();
        }
    }

    public EldLogoutReceiver(Context context, Intent intent) {
        super(context, intent);
    }
}
