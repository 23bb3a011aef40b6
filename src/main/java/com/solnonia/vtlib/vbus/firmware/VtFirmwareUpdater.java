/*
 * Firmware updater for IosixBtDevice, working through the EldConnection instance.
 * checkUpgradeAvailable asks the device for a firmware version, keeps it as the target and
 * broadcasts whether an update is available. startUpgrade then passes that version and a status
 * listener to startFirmwareUpdate. The listener turns status text into the base class's failure or
 * completion notices, so checkUpgradeAvailable must run before startUpgrade.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caltafen.ble.EldConnection;
import com.caltafen.ble.StatusListener;
import com.solnonia.vtlib.vbus.device.AbstractVbusDeviceManager;
import com.solnonia.vtlib.vbus.device.IosixBtDevice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VtFirmwareUpdater extends FirmwareUpdaterBase {
    private final EldConnection eldManager;
    private final String logTag;
    private final StatusListener statusListener;
    /**
     * Null until checkUpgradeAvailable runs; startUpgrade reads it to choose the version to
     * install.
     */
    private String targetFirmwareVersion;

    @Override
    protected void checkUpgradeAvailable() {
        String linkBoard = this.eldManager.checkFirmwareVersion();
        Intrinsics.checkExpressionValueIsNotNull(linkBoard, "eldManager.checkFirmwareVersion()");
        this.targetFirmwareVersion = linkBoard;
        linkBoard = this.targetFirmwareVersion;
        if(linkBoard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("targetFirmwareVersion");
        }

        // A returned version of "0" means no update, so "0" gives false and any other string, such
        // as "2.1", gives true.
        boolean available = !Intrinsics.areEqual(linkBoard, "0");
        Log.d(this.logTag, "Update check successful upgrade availability: " + available);
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER");
        intent.putExtra("FW_UPGRADE_UPGRADE_AVAILABLE_ANSWER", available);
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }

    /**
     * Called before any check, the version is null and the Kotlin helper throws instead of
     * starting an update; an IllegalStateException from the SDK instead leads to a retry.
     */
    @Override
    public void startUpgrade() {
        try {
            EldConnection connection = this.eldManager;
            StatusListener listener = this.statusListener;
            String version = this.targetFirmwareVersion;
            if(version == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetFirmwareVersion");
            }

            connection.startFirmwareUpdate(listener, version);
        } catch (IllegalStateException e) {
            this.retryUpgrade();
        }

    }

    public VtFirmwareUpdater(Context context, IosixBtDevice vtManager) {
        super(context, (AbstractVbusDeviceManager)vtManager);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(vtManager, "vtManager");
        this.eldManager = EldConnection.getInstance(context, "ELD_SDK_KEY_PLACEHOLDER");
        this.logTag = VtFirmwareUpdater.class.getSimpleName();
        this.statusListener = (StatusListener)(new StatusListener() {
            @Override
            public void onStatus(String status) {
                // A null status counts as empty, so it matches neither check. Matching is
                // case-sensitive, and a status containing both phrases reports failure first and
                // then completion.
                if(StringsKt.contains((CharSequence)(status != null?status:""), (CharSequence)"Error", false)) {
                    VtFirmwareUpdater.this.notifyUpgradeFailed();
                }

                if(StringsKt.contains((CharSequence)(status != null?status:""), (CharSequence)"Status: Update completed", false)) {
                    VtFirmwareUpdater.this.notifyUpgradeCompleted();
                }

            }
        });
    }
}
