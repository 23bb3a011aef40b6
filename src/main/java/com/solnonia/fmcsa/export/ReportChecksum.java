package com.solnonia.fmcsa.export;

import com.solnonia.hos.calculation.FormatUtils;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Computes check values for exported records: character sums of formatted fields, folded into one
 * byte or short by a three-bit rotation and an XOR mask.
 */
public final class ReportChecksum {

    public final int checksumEvent(@NotNull IDriverHistory h, @Nullable IDriverHistory prevHistory, boolean includeEdits, @NotNull DateTimeZone zone) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        int checksum = 0;
        // Certify events add their certification count, capped at 9, in place of an event code; a
        // count of 12 adds 9.
        checksum += h.getEventType().getCategory() + (h.getEventType() == EventType.Certify ? Math.min(h.getCertificationCount(), 9) : h.getEventType().getCode());
        checksum += checksumString(h.getEventTime().withZone(zone).toString(FormatUtils.INSTANCE.getDateFormat()));
        checksum += checksumString(h.getEventTime().withZone(zone).toString(FormatUtils.INSTANCE.getTimeFormat()));
        // Type code 6 formats odometer and engine hours without edit codes even when edits are
        // included; latitude and longitude below still follow includeEdits.
        boolean bool = includeEdits && h.getEventType().getCategory() != 6;
        // Type codes 1, 2 and 3 use values accumulated since the previous record
        if (h.getEventType().getCategory() == 1 || h.getEventType().getCategory() == 2
                || h.getEventType().getCategory() == 3) {
            // With no previous record both baselines are zero, so the full odometer and
            // engine-hours readings are checksummed.
            double prev_odo = prevHistory != null ? prevHistory.getOdometerKm() : 0.0;
            Duration prev_hours = prevHistory != null ? prevHistory.getEngineHours() : null;
            if (prev_hours == null) {
                prev_hours = Duration.ZERO;
            }
            double odo = h.getOdometerKm() - prev_odo;
            Duration elapsedHours = h.getEngineHours().minus(prev_hours);
            checksum += checksumString(FormatUtils.INSTANCE.formatVehicleMiles(odo, bool));
            checksum += checksumString(FormatUtils.INSTANCE.formatEngineHours(elapsedHours, bool));
        } else {
            checksum += checksumString(FormatUtils.INSTANCE.formatOdometer(h.getOdometerKm(), bool));
            checksum += checksumString(FormatUtils.INSTANCE.formatEngineHoursLarge(h.getEngineHours(), bool));
        }
        checksum += checksumString(FormatUtils.INSTANCE.formatDoubleWithCodes(h.getLatitude(), includeEdits));
        checksum += checksumString(FormatUtils.INSTANCE.formatDoubleWithCodes(h.getLongitude(), includeEdits));
        checksum += checksumString(h.getAssetName());
        checksum += checksumString(h.getUsername());
        // Only the low byte of the sum survives. Example: sum 300 keeps 0x2C, rotates to 0x161,
        // XORs with 0xC3 to 0x1A2 and masks to 0xA2 (162).
        checksum = scrambleByte(checksum);
        return checksum;
    }

    /**
     * An empty string adds 0. Example: "A1" gives 17 + 1 = 18. Nothing is masked here; callers
     * reduce the total.
     */
    public final int checksumString(@NotNull String word) {
        Intrinsics.checkParameterIsNotNull(word, "word");
        int len = word.length();
        int checksum = 0;
        for (int i = 0; i < len; ++i)
            checksum += charValue(word.charAt(i));
        return checksum;
    }

    private final int scrambleByte(int checksum) {
        return (rotateByte(checksum & 0xFF, 3) ^ 0x0C3) & 0xFF;
    }

    /**
     * The line check: the same rotation as the last step of checksumEvent, but XOR 0x96, for a
     * value the caller has already summed.
     */
    public final int checksumByte(int bite) {
        return (rotateByte(bite & 0xFF, 3) ^ 0x096) & 0xFF;
    }

    /**
     * Each byte is rotated on its own, so bits never cross between halves; the low byte's carry
     * above bit 7 and the high byte's carry above bit 15 are masked off. Example: 0x0100 rotates
     * to 0x0800 and XOR 0x969C gives 0x9E9C.
     */
    public final int checksumShort(int bite) {
        int w = bite & 0xFFFF;
        int lower = rotateByte(w & 0xFF, 3);
        int higher = rotateByte((w >> 8), 3);

        return ((((higher << 8) | (lower & 0xFF)) ^ 0x969C) & 0xFFFF);
    }

    // Digits and letters count as their ASCII value minus '0'; anything else counts 0
    private final int charValue(char c) {
        if (Character.isDigit(c))
            return c - '0';
        else if (Character.isLetter(c) && Character.isUpperCase(c))
            return c - 'A' + 10 + 7;
        else if (Character.isLetter(c) && Character.isLowerCase(c))
            return c - 'a' + 10 + 39;

        return 0;
    }

    // Rotates the low byte left by shift bits; the result is not masked to a byte
    private final int rotateByte(int checksum, int shift) {
        return ((checksum & 0xFF) << shift) | ((checksum & 0xFF) >>> (8 - shift));
    }
}
