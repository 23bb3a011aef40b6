/*
 * Lists the supported vehicle-bus devices, each with a display label and the EldDeviceType it maps
 * to; several constants share one EldDeviceType, so that mapping cannot tell them apart.
 * fromLabelOrName turns a stored string back into a constant by checking a fixed table of older
 * labels first, then each constant's name or label, and returns NONE for empty or unmatched input.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.text.TextUtils;

public enum VbusDeviceType {
    Astus("Astus TAG", EldDeviceType.ASTUS),
    ATBS_Interpreter("ATBS_Interpreter", EldDeviceType.ATBS_INTERPRETER),
    Atlas("Atlas", EldDeviceType.ATLAS),
    ATrackAK11("ATrackAK11", EldDeviceType.ATRACK_AK11),
    ATrackAK11_OBDII("ATrackAK11 OBDII", EldDeviceType.ATRACK_AK11_OBDII),
    ATrackAX7B("ATrackAX7B", EldDeviceType.ATRACK_AX7B),
    ATrackAX7B_OBDII("ATrackAX7B OBDII", EldDeviceType.ATRACK_AX7B_OBDII),
    ATrackAU7("ATrackAU7 J1939/J1708", EldDeviceType.ATRACK_AU7),
    ATrackAx9_J1939("ATrackAX9 J1939", EldDeviceType.ATRACK_AX9_J1939),
    ATrackAx9_OBD2("ATrackAX9 OBD2", EldDeviceType.ATRACK_AX9_OBD2),
    ATrackAX11("ATrackAX11", EldDeviceType.ATRACK_AX11),
    ATrackAX11_OBDII("ATrackAX11 OBDII", EldDeviceType.ATRACK_AX11_OBDII),
    AZUGA("Azuga", EldDeviceType.AZUGA),
    CalAmpLmu4230BT("CalAmp 4230 Bluetooth", EldDeviceType.CALAMP_LMU_4230BT),
    CalAmpLmu4230BTLE("CalAmp 4230 Bluetooth LE", EldDeviceType.CALAMP_LMU_4230BLE),
    CalAmpCmfMDT("CalAmp MDT7 Tablet", EldDeviceType.CALAMP_CMF_MDT),
    /**
     * Maps to the same EldDeviceType as CalAmpCmfMDT.
     */
    CalAmpVSeries("CalAmp V-Series", EldDeviceType.CALAMP_CMF_MDT),
    CalAmpSerial("CalAmp 4230 Hardwired", EldDeviceType.CALAMP_SERIAL),
    /**
     * Both ROVR dT9 constants reuse the ATrackAX9 device types.
     */
    CartasiteRovrDt9_J1939("ROVR dT9 J1939", EldDeviceType.ATRACK_AX9_J1939),
    CartasiteRovrDt9_OBD2("ROVR dT9 OBD2", EldDeviceType.ATRACK_AX9_OBD2),
    DigiWVA("Digi WVA", EldDeviceType.DIGI_WVA),
    ELM325_J1708("ELM325 (BAFX...) (J1708)", EldDeviceType.ELM325_J1708),
    ELM327_J1939("ELM327 (BAFX...) (J1939) Black Port", EldDeviceType.ELM327_J1939),
    ELM327_J1939_GREEN("ELM327 (BAFX...) J1939 Green Port", EldDeviceType.ELM327_J1939_GREEN),
    ELM327_OBD2("ELM327 (BAFX...) (OBDII)", EldDeviceType.ELM327_OBD2),
    GenX6("GenX 6", EldDeviceType.GENX6),
    Geometris("Geometris", EldDeviceType.GEOMETRIS),
    Geotab("Geotab", EldDeviceType.GEOTAB),
    IOSiX("IOSiX", EldDeviceType.IOSIX),
    LytxSV2("LytxSV2", EldDeviceType.LYTX_SV2),
    /**
     * Shares ATBS_INTERPRETER with ATBS_Interpreter.
     */
    MGNOBD("MGNOBD", EldDeviceType.ATBS_INTERPRETER),
    MGNOBDBA("MGNOBDBA", EldDeviceType.MGNOBDBA),
    /**
     * Returned by fromLabelOrName for empty or unmatched input.
     */
    NONE("None", EldDeviceType.NONE),
    PacificTrack("Pacific Track", EldDeviceType.PACIFIC_TRACK),
    Simulator("Simulator", EldDeviceType.SIMULATOR),
    Xirgo("Xirgo XT6360", EldDeviceType.XIRGO);

    /**
     * Holds fromLabelOrName; the enum's static method delegates to it.
     */
    public static final Companion Companion = new Companion();
    private final String label;
    private final EldDeviceType vbusDevice;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Examples: "ELM327" hits the table and gives ELM327_J1939; "ATrackAU7" matches a name and
         * "Geotab" a label; "Foo" matches nothing and gives NONE. All comparisons are exact and
         * case-sensitive.
         */
        public final VbusDeviceType fromLabelOrName(String label) {
            // TextUtils.isEmpty is true for null as well as a zero-length string, so both yield
            // NONE.
            if (TextUtils.isEmpty(label)) {
                return VbusDeviceType.NONE;
            }
            VbusDeviceType value = null;
            // Labels stored by older versions
            if (label != null) {
                // A table hit returns immediately, before any constant is compared.
                switch (label) {
                    case "Mitac MBT 001":
                        return VbusDeviceType.MGNOBD;
                    case "Cartasite ROVR dT9":
                        return VbusDeviceType.CartasiteRovrDt9_J1939;
                    case "Lytx SV2":
                        return VbusDeviceType.LytxSV2;
                    case "ELM327 (BAFX...)":
                        return VbusDeviceType.ELM327_J1939;
                    case "ATrackAx9OBD2":
                        return VbusDeviceType.CartasiteRovrDt9_OBD2;
                    case "Cartasite ROVR dT9 J1939":
                        return VbusDeviceType.CartasiteRovrDt9_J1939;
                    case "Cartasite ROVR dT9 OBDII":
                        return VbusDeviceType.CartasiteRovrDt9_OBD2;
                    case "Cartasite ROVR dT9 OBD2":
                        return VbusDeviceType.CartasiteRovrDt9_OBD2;
                    case "ATrackAx9J1939":
                        return VbusDeviceType.CartasiteRovrDt9_J1939;
                    case "ATrackAU7 J1939":
                        return VbusDeviceType.ATrackAU7;
                    case "ELM327":
                        return VbusDeviceType.ELM327_J1939;
                    default:
                        break;
                }
            }
            // Constants are tried in declaration order, name before label, and the first match
            // wins.
            VbusDeviceType[] values = VbusDeviceType.values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                VbusDeviceType it = values[i];
                if (it.name().equals(label) || it.getLabel().equals(label)) {
                    value = it;
                    break;
                }
                i++;
            }
            return value != null ? value : VbusDeviceType.NONE;
        }
    }

    /**
     * Static entry point so Java callers need not go through Companion.
     */
    public static VbusDeviceType fromLabelOrName(String label) {
        return Companion.fromLabelOrName(label);
    }

    private VbusDeviceType(String label, EldDeviceType vbusDevice) {
        this.label = label;
        this.vbusDevice = vbusDevice;
    }

    public final String getLabel() {
        return this.label;
    }

    public final EldDeviceType getVbusDevice() {
        return this.vbusDevice;
    }
}
