/*
 * Firmware updater for TrackerConnection devices, working through the TrackerService singleton. An
 * availability check runs on an AsyncTask: the background step asks the service whether an upgrade
 * is available, and onPostExecute broadcasts the answer and clears the request flag. startUpgrade
 * upgrades only while the service reports a connection, and an IllegalStateException from the
 * service turns into a retry. A retry cancels any running upgrade after the base class has counted
 * it and registered the receiver again.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.TrackerService;
import com.solnonia.vtlib.vbus.device.AbstractVbusDeviceManager;
import com.solnonia.vtlib.vbus.device.TrackerConnection;

import kotlin.jvm.internal.Intrinsics;

public final class TrackerFirmwareUpdater extends FirmwareUpdaterBase {
    private final String logTag;
    /**
     * Set while a check task is in flight, so repeated check requests start only one task; the
     * task clears it once it has broadcast its answer.
     */
    private boolean upgradeRequested;

    @Override
    public void checkUpgradeAvailable() {
        Log.d(this.logTag, "Checking if connected for updates");
        // A second request made before the first answer arrives is dropped, and no extra answer is
        // broadcast for it.
        if(!this.upgradeRequested) {
            this.upgradeRequested = true;
            (new TrackerFirmwareUpdater.UpdateCheckTask()).execute(new Void[0]);
        }

    }

    @Override
    public void startUpgrade() {
        try {
            TrackerService service = TrackerService.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(service, "TrackerService.getInstance()");
            // When the service is not connected, nothing happens and no broadcast reports it.
            if(service.isConnected()) {
                TrackerService.getInstance().upgrade();
            }
        } catch (IllegalStateException e) {
            this.retryUpgrade();
        }

    }

    @Override
    public void retryUpgrade() {
        super.retryUpgrade();

        // Runs after the base retry, so the attempt count and receiver are updated even when
        // cancelUpgrade throws; that exception is ignored.
        try {
            TrackerService.getInstance().cancelUpgrade();
        } catch (IllegalStateException e) {
        }

    }

    public TrackerFirmwareUpdater(Context context, TrackerConnection manager) {
        super(context, (AbstractVbusDeviceManager)manager);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(manager, "manager");
        this.logTag = TrackerFirmwareUpdater.class.getSimpleName();
        Log.d(this.logTag, "INSTANTIATED");
    }

    /**
     * Static accessors that give the inner task access to the private fields.
     */
    public static final String getLogTag(TrackerFirmwareUpdater updater) {
        return updater.logTag;
    }

    public static final void setUpgradeRequested(TrackerFirmwareUpdater updater, boolean upgradeRequested) {
        updater.upgradeRequested = upgradeRequested;
    }

    private final class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false on each new task, so a check that fails below still reports false.
         */
        private boolean upgradeAvailable;

        @Override
        protected void onPostExecute(Void o) {
            this.notifyUpgradeAvailable(o);
        }

        protected void notifyUpgradeAvailable(Void empty) {
            Log.d(TrackerFirmwareUpdater.this.logTag, "Update check successful upgrade availability: " + this.upgradeAvailable);
            Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
            intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER");
            intent.putExtra("FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER", this.upgradeAvailable);
            LocalBroadcastManager.getInstance(TrackerFirmwareUpdater.this.getContext()).sendBroadcast(intent);
            // Clears the flag only after the answer is sent, so a new check can start from here
            // on.
            TrackerFirmwareUpdater.setUpgradeRequested(TrackerFirmwareUpdater.this, false);
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            Intrinsics.checkParameterIsNotNull(voids, "voids");

            try {
                TrackerService service = TrackerService.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(service, "TrackerService.getInstance()");
                // If getInstance or isUpgradeAvailable throws IllegalStateException, the error is
                // logged and upgradeAvailable stays false, which onPostExecute then broadcasts.
                this.upgradeAvailable = service.isUpgradeAvailable();
            } catch (IllegalStateException e) {
                String error = e.getLocalizedMessage();
                Log.d(TrackerFirmwareUpdater.this.logTag, "onPostExecute: ERROR " + error);
            }

            return null;
        }

        public UpdateCheckTask() {
        }
    }
}
