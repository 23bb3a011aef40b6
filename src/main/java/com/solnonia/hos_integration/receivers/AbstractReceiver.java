/*
 * Base for intent-driven HOS requests. A subclass is built from the incoming Context and Intent,
 * and the background user session is captured at construction. Callers then invoke execute, which
 * rejects demo sessions and otherwise runs the subclass's handle. Replies go out as broadcasts
 * whose action is the request action plus "_RESULT" and which echo the request's REQUEST_CODE, so
 * a caller can match each answer to its request.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

public abstract class AbstractReceiver {

    public static final Companion Companion = new Companion();

    private final Context context;
    private final Intent intent;
    private final IUserSession userSession;

    public AbstractReceiver(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // The session is resolved once here, so every accessor below reads this same session for
        // the receiver's lifetime.
        this.userSession = VtApplication.Companion.from(this.context).requireBackgroundSession();
    }

    protected final Context getContext() {
        return this.context;
    }

    protected final Intent getIntent() {
        return this.intent;
    }

    protected final IUserSession getUserSession() {
        return this.userSession;
    }

    /**
     * A demo session counts as unauthenticated; any other session passes.
     */
    protected final boolean isAuthenticated() {
        return !this.userSession.isDemo();
    }

    protected final IHosAlgorithm getHosAlgorithm() {
        return this.userSession.getHosAlgUpdateManager().getHosAlgorithm();
    }

    protected final IUserPreferenceUtil getUserPreferenceUtil() {
        return this.userSession.getUserPreferenceUtil();
    }

    /**
     * Entry point for callers; demo sessions get result code 1 and never reach handle.
     */
    public final void execute() {
        if (!isAuthenticated()) {
            sendFailure(1, "No Authenticated User");
        } else {
            handle();
        }
    }

    protected abstract void handle();

    /**
     * The request code falls back to -1 when the request has no REQUEST_CODE extra.
     */
    protected final void sendFailure(int resultCode, String desc) {
        Companion.broadcastResult(this.context, this.intent.getIntExtra("REQUEST_CODE", -1), this.intent.getAction(), resultCode, desc);
    }

    protected final void sendSuccess() {
        Companion.broadcastSuccess(this.context, this.intent.getIntExtra("REQUEST_CODE", -1), this.intent.getAction());
    }

    public static final class Companion {
        private Companion() {
        }

        public final void broadcastResult(Context context, int requestCode, String action, int resultCode, String desc) {
            // For a request action "X" the reply action is "X_RESULT".
            Intent intent = new Intent(action + "_RESULT");
            intent.putExtra("REQUEST_CODE", requestCode);
            intent.putExtra("RESULT_CODE", resultCode);
            intent.putExtra("RESULT_DESC", desc);

            context.sendBroadcast(intent);
        }

        public final void broadcastSuccess(Context context, int requestCode, String action) {
            Intent intent = new Intent(action + "_RESULT");
            intent.putExtra("REQUEST_CODE", requestCode);
            // -1 is the success result code, and no RESULT_DESC is sent on success.
            intent.putExtra("RESULT_CODE", -1);

            context.sendBroadcast(intent);
        }

    }
}
