/*
 * Decodes one Bluetooth GATT characteristic from a Xirgo device into a readable name and value
 * text. The constructor matches the characteristic's UUID against XirgoCharacteristicType and, for
 * each type, copies the value's little-endian bytes in reverse into a big-endian buffer. That
 * buffer is then read with ByteBuffer or readUnsignedInt and a fixed scale is applied. An unknown
 * UUID or a null value leaves the fields unset, and equality and hashing go by UUID alone.
 */
package com.solnonia.vtlib.vbus.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class XirgoCharacteristic {
	private String name;
	private UUID uuid;
	private String valueText;
	private XirgoCharacteristicType type;

    public XirgoCharacteristic(BluetoothGattCharacteristic characteristic) {
		type = XirgoCharacteristicType.fromUuid(characteristic.getUuid().toString());
		// With no matching type, name, uuid and valueText all stay null.
		if (type == null) return;

		name = type.name();
		uuid = type.getUuid();
        byte[] value = characteristic.getValue();
        if (value == null) return;

		try {
            byte[] tmparr;
			switch (type) {
				case VEHICLE_SPEED:
                    // For example, value bytes {0x84, 0x03} become {0x03, 0x84}, which reads as
                    // 900; integer division by 10 then gives 90.
                    tmparr = new byte[2];
                    for(int ii=0; ii<2;ii++)
                        tmparr[ii] = value[1-ii];

                    valueText = "Vehicle Speed:" + String.valueOf(readUnsignedInt(tmparr, 0) / 10);
                    break;
				case TRUE_ODOMETER:
                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[3-ii];

                    // Divides by 1000.0, so a raw value of 123456 prints as 123.456.
                    valueText = "True Odometer:" + String.valueOf(ByteBuffer.wrap(tmparr).getInt() / 1000.0);
					break;
				case DERIVED_ODOMETER:
                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[3-ii];

                    valueText = "Derived Odometer:" + String.valueOf(ByteBuffer.wrap(tmparr).getInt());
					break;
				case ENGINE_STATUS:
					// Reads up to the first four bytes in their given order, with no reversal.
					valueText = "Engine Status:" + String.valueOf(readUnsignedInt(characteristic.getValue(), 0));
					break;
				case RPM:
                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[3-ii];

					valueText = "RPM:" + String.valueOf(ByteBuffer.wrap(tmparr).getInt());
					break;
				case PROTOCOL:
                    valueText = "Protocol:" + String.valueOf(readUnsignedInt(characteristic.getValue(), 0));
                    break;
				case VIN:
					valueText = "VIN:" + new String(value);
					break;
				case ENGINE_HOURS:
                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[3-ii];

                    valueText = "Engine Hours:" + String.valueOf((double) ByteBuffer.wrap(tmparr).getInt());
					break;
				case VEHICLE_MOVING_INDICATOR:
                    valueText = "Vehicle Moving Indicator:" + String.valueOf(readUnsignedInt(characteristic.getValue(), 0));
                    break;
				case ECM_STATUS:
                    valueText = "ECM Status:" + String.valueOf(readUnsignedInt(characteristic.getValue(), 0));
                    break;
				case FUEL_LEVEL:

                    tmparr = new byte[2];
                    for(int ii=0; ii<2;ii++)
                        tmparr[ii] = value[1-ii];

					// The division by 10 is integer division before the cast, so 905 gives 90.0.
					valueText = "Fuel Level:" + String.valueOf((double) (readUnsignedInt(tmparr, 0) / 10));
					break;
				case ENGINE_RUN_TIME:
                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[3-ii];

					valueText = "Run Time:" + String.valueOf(ByteBuffer.wrap(tmparr).getInt());
					break;
				// The layout is: bytes 0-3 time, 4-7 latitude, 8-11 longitude (all little-endian),
				// 12 speed, 13-14 heading, 15-16 HDOP, then bytes 17 and 18. At least 19 bytes are
				// needed.
				case GPS_INFO:

                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[3-ii];

					valueText = "Unix Time:" + String.valueOf(ByteBuffer.wrap(tmparr).getInt());

                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[7-ii];

                    // Latitude is in millionths of a degree; a raw value of 45123456 gives
                    // 45.123456.
                    valueText += "\nLatitude:" + String.valueOf(((double) ByteBuffer.wrap(tmparr).getInt()) / 1000000.0);

                    tmparr = new byte[4];
                    for(int ii=0; ii<4;ii++)
                        tmparr[ii] = value[11-ii];

                    valueText += "\nLongitude:" + String.valueOf(((double) ByteBuffer.wrap(tmparr).getInt()) / 1000000.0);

                    valueText += "\nGPS Speed:" + String.valueOf(readUnsignedInt(new byte[]{value[12]}, 0));

                    tmparr = new byte[2];
                    for(int ii=0; ii<2;ii++)
                        tmparr[ii] = value[14-ii];

                    valueText += "\nHeading:" + String.valueOf(((double)readUnsignedInt(tmparr, 0)) / 10.0);

                    tmparr = new byte[2];
                    for(int ii=0; ii<2;ii++)
                        tmparr[ii] = value[16-ii];

                    valueText += "\nHDOP:" + String.valueOf(((double)readUnsignedInt(tmparr, 0)) / 10.0);
                    valueText += "\nSatellites:" + String.valueOf(readUnsignedInt(new byte[]{value[17]}, 0));
                    valueText += "\nGPS Lock Status:" + String.valueOf(readUnsignedInt(new byte[]{value[18]}, 0));

					break;
				default:
					name = "unknown";
					valueText = Arrays.toString(characteristic.getValue());
					break;
			}
		} catch (Exception e) {
			Log.e("XirgoBtCharacteristic", "Error parsing " + type.toString());
		}

	}

    /**
     * Joins up to four bytes from the start of buf into a big-endian int; for example {0x01, 0x02}
     * gives 258. Four bytes with the top bit set give a negative result.
     */
    private static int readUnsignedInt(byte[] buf, int index) {
        int fourByteInt = 0;
        for (int i = 0; (i < Integer.BYTES && i + index < buf.length); i++) {
            fourByteInt = (fourByteInt << 8) | (buf[i] & 0xFF);
        }
        return fourByteInt;
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		XirgoCharacteristic that = (XirgoCharacteristic) o;

		// Two instances of the same type compare equal even when their values differ.
		return uuid != null ? uuid.equals(that.uuid) : that.uuid == null;

	}

	@Override
	public int hashCode() {
		return uuid != null ? uuid.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "charName='" + name + '\'' +
                ", charUUID=" + uuid +
                ", value=" + valueText +
                '}';
	}

    public XirgoCharacteristicType getType() {
        return type;
    }

    public String getValueText() {
        return valueText;
    }
}
