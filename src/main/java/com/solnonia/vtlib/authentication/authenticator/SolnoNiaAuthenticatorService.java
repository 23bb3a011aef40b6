/*
 * Android service whose onBind builds a new SolnoNiaAccountAuthenticator on each call and returns
 * its binder.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class SolnoNiaAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new SolnoNiaAccountAuthenticator(this).getIBinder();
    }
}
