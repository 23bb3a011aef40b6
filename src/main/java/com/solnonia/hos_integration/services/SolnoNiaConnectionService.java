package com.solnonia.hos_integration.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solnonia.hos_integration.receivers.AbstractReceiver;

/**
 * Plain stand-in for the vehicle adapter connection (HOS_WVA_CONNECT / HOS_WVA_DISCONNECT): the
 * adapter's protocol is not in the tree. It stays started until HOS_WVA_DISCONNECT stops it and
 * answers the connect request through the receivers' result broadcast.
 */
public class SolnoNiaConnectionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            AbstractReceiver.Companion.broadcastSuccess(this, intent.getIntExtra("REQUEST_CODE", -1), intent.getAction());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
