/*
 * Answers an account-settings request with one success broadcast. The broadcast carries three
 * account flags (personal conveyance, yard moves and team driving), read from the injected
 * AccountPropertyReader and serialized by Gson into a JSON extra. handle does not use the base
 * sendSuccess because the reply needs the extra JSON. Instead it rebuilds the same reply shape:
 * the request action plus "_RESULT", the echoed REQUEST_CODE and RESULT_CODE -1.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.util.AccountPropertyReader;

public final class AccountSettingsReceiver extends AbstractReceiver {

    private final AccountPropertyReader accountPropertyUtil;
    private final Gson gson;

    public AccountSettingsReceiver(Context context, Intent intent,
                                   AccountPropertyReader accountPropertyUtil, Gson gson) {
        super(context, intent);

        this.accountPropertyUtil = accountPropertyUtil;
        this.gson = gson;
    }

    public void handle() {
        Intent intent = new Intent(getIntent().getAction() + "_RESULT");
        intent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        intent.putExtra("RESULT_CODE", -1);
        // The JSON is produced from AccountSettingsUtil's fields, so renaming those fields changes
        // what the caller receives.
        intent.putExtra("HOS_EXTRA_ACCOUNT_SETTINGS_JSON",
                this.gson.toJson(new AccountSettingsUtil(this.accountPropertyUtil.isPersonalConveyanceShown(), this.accountPropertyUtil.isYardMovesShown(), this.accountPropertyUtil.isTeamDrivingEnabled())));

        getContext().sendBroadcast(intent);
    }

    /**
     * Immutable value holder for the three flags; equality, hashing and toString all use every
     * flag.
     */
    public static final class AccountSettingsUtil {

        private final boolean personalConveyanceAllowed;
        private final boolean yardMovesAllowed;
        private final boolean isTeamDrivingSupported;

        public AccountSettingsUtil(boolean personalConveyanceAllowed, boolean yardMovesAllowed, boolean isTeamDrivingSupported) {
            this.personalConveyanceAllowed = personalConveyanceAllowed;
            this.yardMovesAllowed = yardMovesAllowed;
            this.isTeamDrivingSupported = isTeamDrivingSupported;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof AccountSettingsUtil)) return false;

            AccountSettingsUtil that = (AccountSettingsUtil) other;

            return this.personalConveyanceAllowed == that.personalConveyanceAllowed &&
                    this.yardMovesAllowed == that.yardMovesAllowed &&
                    this.isTeamDrivingSupported == that.isTeamDrivingSupported;
        }

        @Override
        public int hashCode() {
            // Each flag counts as 1 or 0 in a base-31 fold: all true gives 1, then 31*1+1=32, then
            // 31*32+1=993, while all false gives 0.
            int result = (this.personalConveyanceAllowed ? 1 : 0);
            result = 31 * result + (this.yardMovesAllowed ? 1 : 0);
            result = 31 * result + (this.isTeamDrivingSupported ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AccountSettingsUtil(" +
                    "personalConveyanceAllowed=" + this.personalConveyanceAllowed + ", " +
                    "yardMovesAllowed=" + this.yardMovesAllowed + ", " +
                    "isTeamDrivingSupported=" + this.isTeamDrivingSupported + ")";
        }
    }
}
