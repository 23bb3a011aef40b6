/*
 * Keeps the application context, preferences, worker handler, session and the two factories, and
 * combines them with a vehicle to build a VbusServiceController. Each createService call returns a
 * new controller. Controllers for different vehicles therefore share every held dependency, and
 * the vehicle is the only input that changes per call. The controller takes its constructor
 * arguments in a different order from this constructor, so createService maps them by field.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.vbus.device.VbusDeviceFactory;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds a {@link VbusServiceController} for a selected vehicle from the shared dependencies.
 */
public final class VbusServiceFactory {
    private final Context appContext;
    private final VtDevicePreferences devicePrefs;
    private final Handler workerHandler;
    private final SharedPreferences sharedPreferences;
    private final IUserSession userSession;
    private final VbusDeviceFactory vbusManagerFactory;
    private final VbusComponentFactory vbusProcessingFactory;

    public VbusServiceFactory(Context appContext, VtDevicePreferences devicePrefs, Handler handler, SharedPreferences sharedPreferences, IUserSession userSessionProvider, VbusDeviceFactory vbusManagerFactory, VbusComponentFactory vbusProcessingFactory) {
        // A null argument throws here at the first one in parameter order.
        Intrinsics.checkParameterIsNotNull(appContext, "appContext");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(handler, "handler");
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(userSessionProvider, "userSessionProvider");
        Intrinsics.checkParameterIsNotNull(vbusManagerFactory, "vbusManagerFactory");
        Intrinsics.checkParameterIsNotNull(vbusProcessingFactory, "vbusProcessingFactory");
        this.appContext = appContext;
        this.devicePrefs = devicePrefs;
        // The handler parameter is stored as workerHandler and userSessionProvider as userSession;
        // createService passes them on under those field names.
        this.workerHandler = handler;
        this.sharedPreferences = sharedPreferences;
        this.userSession = userSessionProvider;
        this.vbusManagerFactory = vbusManagerFactory;
        this.vbusProcessingFactory = vbusProcessingFactory;
    }

    public final VbusServiceController createService(VbusVehicle selectedVehicle) {
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");

        // The controller's own constructor only stores these values; its connection is created
        // later, in onStart.
        return new VbusServiceController(appContext, workerHandler, userSession, devicePrefs, sharedPreferences, selectedVehicle, vbusManagerFactory, vbusProcessingFactory);
    }
}
