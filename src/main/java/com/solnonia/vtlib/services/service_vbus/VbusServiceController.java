/*
 * Ties one vehicle's vbus connection to the start and stop callbacks inherited from
 * PreferenceObserver. onStart asks the device factory for a connection on the worker handler, then
 * has the component factory build a processor and a monitor that share that one connection. onStop
 * disposes of both components, and disconnect forwards to the connection's checkRetry. The three
 * mutable fields stay null until onStart runs, which is why onStop and disconnect check for null.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.PreferenceObserver;
import com.solnonia.vtlib.vbus.device.VbusConnection;
import com.solnonia.vtlib.vbus.device.VbusDeviceFactory;

import kotlin.jvm.internal.Intrinsics;

/**
 * Creates the vbus connection and its processing components for the selected vehicle on start,
 * and disposes of the processing components on stop.
 */
public final class VbusServiceController extends PreferenceObserver {

    private VbusProcessing processor;
    private VbusCacheProcessor monitor;
    private VbusConnection vbusManager;
    private final VbusVehicle selectedVehicle;
    private final VbusDeviceFactory vbusManagerFactory;
    private final VbusComponentFactory vbusProcessingFactory;

    public VbusServiceController(Context context,
                          Handler workerHandler,
                          IUserSession userSession,
                          VtDevicePreferences devicePrefs,
                          SharedPreferences sharedPrefs,
                          VbusVehicle selectedVehicle,
                          VbusDeviceFactory vbusManagerFactory,
                          VbusComponentFactory vbusProcessingFactory) {

        // Java requires the super call first, so PreferenceObserver receives the arguments before
        // the null checks below can reject them.
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(sharedPrefs, "sharedPrefs");
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(vbusManagerFactory, "vbusManagerFactory");
        Intrinsics.checkParameterIsNotNull(vbusProcessingFactory, "vbusProcessingFactory");
        this.selectedVehicle = selectedVehicle;
        this.vbusManagerFactory = vbusManagerFactory;
        this.vbusProcessingFactory = vbusProcessingFactory;
    }

    @Override
    public void onStart() {
        // The connection is created first because both components are built around it; the field
        // is assigned only after both components exist.
        VbusConnection vbusManager = vbusManagerFactory.createDevice(selectedVehicle, getWorkerHandler());
        processor = vbusProcessingFactory.createProcessor(getUserSession(), vbusManager, selectedVehicle);
        monitor = vbusProcessingFactory.createMonitor(vbusManager, selectedVehicle);
        this.vbusManager = vbusManager;
    }

    @Override
    public void onStop() {
        if (processor != null) {
            // The connection itself is neither closed nor cleared here, so disconnect can still
            // reach it after a stop.
            processor.dispose();
        }
        if (monitor != null) {
            monitor.dispose();
        }
    }

    public final void disconnect() {
        // Does nothing before the first onStart, since the connection field stays null until then.
        if (vbusManager != null) {
            vbusManager.checkRetry();
        }
    }
}
