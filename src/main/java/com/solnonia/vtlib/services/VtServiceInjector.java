/*
 * Static setters write dependencies straight into package-visible fields of VtService: the
 * violation, status, location and malfunction services, the user preference store and the worker
 * thread. Each setter only assigns, so the service sees the value the next time it reads the
 * field. Nothing here checks for null or for a repeated call.
 */
package com.solnonia.vtlib.services;

import android.os.HandlerThread;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPoller;
import com.solnonia.vtlib.services.location.LocationService;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionComplianceService;
import com.solnonia.vtlib.services.service_violation.DriverViolationCore;

/**
 *
 * Convenience injector job service.
 *
 */
public final class VtServiceInjector {
    public static void setDriverViolationCore(VtService service, DriverViolationCore driverViolationCore) {
        service.driverViolationCore = driverViolationCore;
    }

    /**
     * The setter name does not match the field: it fills driverStatusCore, and setSecondaryTask
     * fills positionCore.
     */
    public static void setCoreTask(VtService service, DriverStatusPoller driverStatusCore) {
        service.driverStatusCore = driverStatusCore;
    }

    public static void setSecondaryTask(VtService service, LocationService positionCore) {
        service.positionCore = positionCore;
    }

    public static void setMalfunctionCore(VtService service, MalfunctionComplianceService malfunctionCore) {
        service.malfunctionCore = malfunctionCore;
    }

    public static void setUserPreferences(VtService service, IUserPreferenceUtil userPrefs) {
        service.userPrefs = userPrefs;
    }

    public static void setHandlerThread(VtService service, HandlerThread workerThread) {
        service.workerThread = workerThread;
    }
}
