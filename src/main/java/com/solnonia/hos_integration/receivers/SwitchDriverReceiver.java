/*
 * Finds the target session by the e-mail extra. Only when that extra is absent does it match the
 * client id extra against each logged-in session's account local id. switchToDriver reports
 * failure 100 when nothing matched, and otherwise applies the switch and reports success.
 * applyDriverSwitch returns early when the target's account name equals the current one ignoring
 * case, so success is also sent when nothing changed.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.model.IUserSession;

import kotlin.text.StringsKt;

/**
 * Switch driver
 *
 * Switches the foreground session to the logged-in driver given by e-mail or by client id.
 * Unless HOS_SD_MAKE_DRIVER is false, that driver's session is also passed to the background session switch.
 */
public final class SwitchDriverReceiver extends AbstractReceiver {

    private final UserSessionManager appState;

    public SwitchDriverReceiver(Context context, UserSessionManager appState, Intent intent) {
        super(context, intent);
        this.appState = appState;
    }

    @Override
    public void handle() {
        IUserSession session = null;
        String driverName = getIntent().getStringExtra("HOS_SD_DRIVER_EMAIL");
        if (driverName != null) {
            session = this.appState.findSessionByAccountName(driverName);
            switchToDriver(session);
        } else {
            if(getIntent().hasExtra("HOS_SD_DRIVER_CLIENT_ID")) {
                // The loop keeps the first session whose account local id matches. If none
                // matches, session stays null and switchToDriver reports failure 100.
                long clientId = getIntent().getLongExtra("HOS_SD_DRIVER_CLIENT_ID", -1);
                for(IUserSession s : this.appState.getLoggedInSessions()) {
                    if(s.getVtAccount().getLocalId() == clientId) {
                        session = s;
                        break;
                    }
                }
                switchToDriver(session);
            }else{
                sendFailure(100, "No driver to switch");
            }
        }
    }

    private final void switchToDriver(IUserSession session) {
        if (session == null) {
            sendFailure(100, "Unknown driver to switch");
        } else{
            // requireForegroundSession is reached only after a target was found, so an unknown
            // driver fails before the foreground session is asked for.
            applyDriverSwitch(appState.requireForegroundSession(), session);
            sendSuccess();
        }
    }

    private final void applyDriverSwitch(IUserSession currentSession, IUserSession session) {
        if (StringsKt.equals(session.getAccountName(), currentSession.getAccountName(), true)) {
            // Already the current driver. Do nothing.
            return;
        }
        appState.switchForegroundSession(session);
        // The background switch is on by default and is skipped only when HOS_SD_MAKE_DRIVER is
        // given as false.
        if (getIntent().getBooleanExtra("HOS_SD_MAKE_DRIVER", true)) {
            appState.switchBackgroundSession(session);
        }
    }
}
