package com.solnonia.vtlib.vbus.device;

import java.util.Set;

/**
 * The data fields that must be present for vbus data to count as valid, stored by name in the
 * required-vars preference.
 */
public enum VbusRequiredVar {
    DEVICE_ID, ODOMETER, LOCATION, ENGINE_HOURS, SPEED;

    public static final class VbusRequiredVarUtil {
        private VbusRequiredVarUtil() {
        }

        public static boolean requiresDeviceId(Set<VbusRequiredVar> vars) {
            return vars.contains(DEVICE_ID);
        }

        public static boolean requiresOdometer(Set<VbusRequiredVar> vars) {
            return vars.contains(ODOMETER);
        }

        public static boolean requiresLocation(Set<VbusRequiredVar> vars) {
            return vars.contains(LOCATION);
        }

        public static boolean requiresEngineHours(Set<VbusRequiredVar> vars) {
            return vars.contains(ENGINE_HOURS);
        }

        public static boolean requiresSpeed(Set<VbusRequiredVar> vars) {
            return vars.contains(SPEED);
        }
    }
}
