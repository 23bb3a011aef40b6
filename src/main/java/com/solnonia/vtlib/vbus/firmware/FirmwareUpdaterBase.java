/*
 * Base class for firmware updaters, driven by local broadcasts on a single action string. The
 * constructor registers a receiver that maps three incoming messages to checkUpgradeAvailable,
 * startUpgrade and retryUpgrade, which subclasses supply or extend. The helpers send progress,
 * completion and failure on that same action. Completion and failure unregister the receiver, and
 * only retryUpgrade registers it again. The device manager's connection attempt count goes up on
 * each retry and back to zero on completion.
 */
package com.solnonia.vtlib.vbus.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solnonia.vtlib.util.VbusFirmwareProgressDialogActivity;
import com.solnonia.vtlib.util.VbusFirmwareUpdateCompleteDialogActivity;
import com.solnonia.vtlib.vbus.device.AbstractVbusDeviceManager;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class FirmwareUpdaterBase {
    public static final FirmwareUpdaterBase.Companion companion = new FirmwareUpdaterBase.Companion((DefaultConstructorMarker)null);
    private Context context;
    private final AbstractVbusDeviceManager manager;
    /**
     * The updater also sends on the action it listens to, but its own PROGRESS, COMPLETED and
     * FAILED messages match no branch of this receiver, so it ignores them.
     */
    private final BroadcastReceiver receiver;

    protected abstract void checkUpgradeAvailable();

    protected abstract void startUpgrade();

    protected final Context getContext() {
        return this.context;
    }

    /**
     * Counts the retry on the manager, then unregisters before registering so the receiver is
     * listed once more, including after completion or failure has removed it.
     */
    protected void retryUpgrade() {
        this.manager.setConnectionAttempts(this.manager.getConnectionAttempts() + 1);
        this.unregisterReceiver();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater"));
    }

    public final void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
    }

    public final void showProgressDialog(boolean allowStop) {
        Intent intent = new Intent(this.context, VbusFirmwareProgressDialogActivity.class);
        intent.addFlags(268435456);
        intent.putExtra("EXTRA_FW_ALLOW_STOP", allowStop);
        this.context.startActivity(intent);
    }

    /**
     * Resets the attempt count, announces completion, opens the completion dialog in the same way
     * showProgressDialog opens its dialog, and stops listening. Further messages are ignored until
     * retryUpgrade registers the receiver again.
     */
    public final void notifyUpgradeCompleted() {
        this.manager.setConnectionAttempts(0);
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_COMPLETED");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        intent = new Intent(this.context, VbusFirmwareUpdateCompleteDialogActivity.class);
        intent.addFlags(268435456);
        this.context.startActivity(intent);
        this.unregisterReceiver();
    }

    /**
     * Unlike completion, failure leaves the manager's attempt count unchanged.
     */
    public final void notifyUpgradeFailed() {
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_FAILED");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        this.unregisterReceiver();
    }

    public final void broadcastProgress(Integer percentage) {
        Intent intent = new Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater");
        intent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_PROGRESS");
        // Sent as a Serializable; the value is put into the intent as given.
        intent.putExtra("PERCENTAGE", (Serializable)percentage);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public FirmwareUpdaterBase(Context context, AbstractVbusDeviceManager manager) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(manager, "manager");
        this.manager = manager;
        // Created before the context field is set; it can only fire after registration on the
        // constructor's last line, when the context is available.
        this.receiver = (BroadcastReceiver)(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Intrinsics.checkParameterIsNotNull(intent, "intent");
                String message = intent.getStringExtra("FW_UPGRADE_MESSAGE");
                if(message != null) {
                    // The branch is chosen by the message's hash and then confirmed with equals,
                    // so only these three exact strings do anything; a null or unknown message is
                    // ignored.
                    switch(message.hashCode()) {
                        case 813063884:
                            if(message.equals("FW_UPGRADE_CHECK_IF_UPGRADE_AVAILABLE")) {
                                FirmwareUpdaterBase.this.checkUpgradeAvailable();
                            }
                            break;
                        case 1157065998:
                            if(message.equals("FW_UPGRADE_START_UPGRADE")) {
                                FirmwareUpdaterBase.this.startUpgrade();
                            }
                            break;
                        case 2040198864:
                            if(message.equals("FW_UPGRADE_STOP_UPGRADE")) {
                                // A stop request is handled as a retry: the attempt count rises
                                // and the receiver is registered again.
                                FirmwareUpdaterBase.this.retryUpgrade();
                            }
                    }
                }

            }
        });
        this.context = context;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater"));
    }

    /**
     * Holds no state; the public constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
