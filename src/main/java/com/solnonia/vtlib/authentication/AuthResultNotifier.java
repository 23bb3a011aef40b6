package com.solnonia.vtlib.authentication;

import android.content.Intent;

/** How the login screen hands its result to the activity that hosts it. */
public interface AuthResultNotifier {

    interface ActivityResultHandler {
        void handleActivityResult(int resultCode, Intent data);
    }
}
