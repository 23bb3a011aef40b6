/*
 * Talks to a vehicle data adapter over Bluetooth LE and turns its replies into fields of the base
 * class's current data. GattCallback discovers the characteristics and, if a config characteristic
 * exists, writes a configuration string to it. It then enables notifications, sends one serial
 * request, and starts polling with a data request every two seconds through RequestWriter.
 * Notification bytes collect in the shared buffer, where drainBuffer cuts out checksummed frames
 * starting with 0xEB and posts each one to the worker handler for parseDeviceName or
 * parseDataMessage. Each setup step is started from the completion callback of the one before, and
 * every disconnect posts TimeoutTask to reset the connection.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_vbus.VbusVehicle;
import com.solnonia.vtlib.vbus.device.VbusErrorHandler;

import io.reactivex.Observer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class BleDataReader extends BaseBleReader {

    private final String logTag = "AstusBleDataReader";
    /**
     * Lifetime of one connection: onConnectionStateChange posts ReconnectRunnable this long
     * (180000 ms) after connecting, and it disconnects.
     */
    private final Duration scanPeriod = Duration.standardMinutes(3);
    /**
     * Added to the 30-bit seconds count in parseDataMessage to get Unix seconds.
     */
    private final int timeOffset = 1230768000; // 01JAN2009 base
    private final double scaleFactor = 8.381903171539307e-08; // 360 / 2^32
    /**
     * Command byte of the periodic data request sent by RequestWriter; any received frame whose
     * command byte is not serialRequestCode is parsed as data.
     */
    private final byte initialRequestCode = 0x01;
    /**
     * Sent once after notifications are enabled; a reply with this value at frame offset 6 is
     * parsed as the device name.
     */
    private final byte serialRequestCode = 0x02;
    /**
     * Offset of the first data field in a received frame: the six-byte prefix, then the command
     * byte and the byte after it.
     */
    private final int headerSize = 8;
    private final UUID altServiceUuid = UUID.fromString("0003abcd-0000-1000-8000-00805f9b0131");
    /**
     * The UUIDs come in three families; onServicesDiscovered matches every characteristic against
     * the write, notify and config entries without checking which service it belongs to.
     */
    private final UUID writeUuidPrimary = UUID.fromString("00031234-0000-1000-8000-00805F9B0130");
    private final UUID notifyUuidPrimary = UUID.fromString("00031234-0000-1000-8000-00805F9B0131");
    private final UUID altNotifyUuid = UUID.fromString("00031234-0000-1000-8000-00805F9B0132");
    private final UUID uartServiceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID writeUuidSecondary = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID notifyUuidSecondary = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID uartTxUuid = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID uartRxUuid = UUID.fromString("ba920001-d666-4d59-b141-05960b3a4ff7");
    private final UUID writeUuidTertiary = UUID.fromString("ba920003-d666-4d59-b141-05960b3a4ff7");
    private final UUID notifyUuidTertiary = UUID.fromString("ba920002-d666-4d59-b141-05960b3a4ff7");
    private final UUID configUuid = UUID.fromString("ba920004-d666-4d59-b141-05960b3a4ff7");
    /**
     * -21 is 0xEB as a signed Java byte, the first byte of every frame.
     */
    private final byte frameStartByte = -21;
    private final int prefixSize = 4;
    private final int lengthFieldSize = 2;
    private final int payloadPadding = 2;
    private final int checksumLength = 2;
    /**
     * Start byte, 0x01, two length bytes and two header checksum bytes: 6 bytes before the
     * payload.
     */
    private final int prefixLength = prefixSize + lengthFieldSize;
    /**
     * 6 + 2 + 2 = 10, the size of a frame with a two-byte payload such as the one
     * buildRequestFrame makes; drainBuffer only examines the buffer while it holds more than this.
     */
    private final int minFrameLength = prefixLength + payloadPadding + checksumLength;

    /**
     * Polling subscription created in startTimeout and disposed in close.
     */
    private io.reactivex.disposables.Disposable timerSubscription;
    /**
     * Notification bytes not yet consumed as frames; appended in onCharacteristicChanged and
     * trimmed from the front by drainBuffer.
     */
    private ArrayList<Byte> buffer = new ArrayList();

    private boolean servicesDiscovered;
    /**
     * Built in the constructor with a reference back to this reader; the inner task classes reach
     * the reader's fields through it.
     */
    private final GattCallback callback;
    /**
     * Set in onServicesDiscovered by UUID. Notifications are enabled on writeCharacteristic and
     * requests are written to notifyCharacteristic. When configCharacteristic is present, it
     * receives the configuration string first.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic configCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    @Override
    protected BluetoothGattCallback getGattCallback() {
        return callback;
    }

    /**
     * [ 0] 0xEB
     * [ 1] 0x01
     * [2..3] Payload length (big-endian)
     * [4..5] Checksum of bytes 0..3
     * -------header
     * [6..(6+Length)] Payload, byte 6 is the command
     * -------payload
     * [last two] Checksum of the payload (big-endian)
     */
    private final byte[] buildRequestFrame(byte requestCode) {
        // Header bytes are literal because they are the same for every request (payload length 2);
        // only the payload checksum depends on requestCode.
        byte[] frame = new byte[]{
                /* 0 */
                frameStartByte,  // Start frame
                0x01,

                /* 2 */
                0x00, // Length byte 0
                0x02, // Length byte 1

                /* 4 */
                0x09, // Header checksum byte 0
                0x47, // Header checksum byte 1

                /* 6 */
                requestCode, // Command
                0x01, // Command Data

                // Payload checksum placeholder (0x0000)
                /* 8 */
                0x00,
                0x00

        };

        // Calculate and set checksum
        byte[] c = computeChecksum(frame, prefixLength, payloadPadding);
        // The CRC of bytes 6..7 (the command and its data byte) fills the last two bytes, high
        // byte first, the same layout drainBuffer checks on received frames.
        frame[8] = c[0];
        frame[9] = c[1];

        return frame;
    }

    private final void drainBuffer() {

        // Each pass either drops one byte to resynchronise or consumes one whole frame; the loop
        // stops when too few bytes remain or a frame is still incomplete.
        while (buffer.size() > minFrameLength) {
            Byte frameStart = buffer.get(0);
            byte expected = frameStartByte;

            // Bytes before a start byte are discarded one at a time.
            if (frameStart == null || frameStart != expected) {
                buffer.remove(0);
                continue;
            }

            // Try to decode length-prefixed frame
            // extract length
            byte[] temp = kotlin.collections.CollectionsKt.toByteArray((Collection) buffer);
            byte[] frametest = Arrays.copyOfRange(temp, 0, prefixLength);

            // Header check: the CRC of bytes 0..3 must match bytes 4..5. A 0xEB that is only part
            // of a payload usually fails here and is skipped.
            if (!validateChecksum(frametest, 0, prefixSize)) {
                buffer.remove(0);
                continue;
            }
            // Length is bytes 2..3, big-endian, read as a signed short.
            ByteBuffer bb = ByteBuffer.wrap(frametest, 2, 2).order(ByteOrder.BIG_ENDIAN);
            short payloadLength = bb.getShort();

            // Check if full frame is received
            int totalLength = prefixLength + payloadLength + checksumLength;
            if (buffer.size() >= totalLength) {
                byte[] frame = Arrays.copyOfRange(temp, 0, totalLength);
                // Payload check: the CRC of the payload must match the two bytes after it. On
                // failure only the start byte is dropped, so a frame that begins inside this one
                // can still be found.
                if (!validateChecksum(frame, prefixLength, payloadLength)) {
                    buffer.remove(0);
                    continue;
                }
                // if command is serial handle here
                if (frame[6] == this.serialRequestCode) {
                    getWorkerHandler().post(new Runnable() {
                        @Override

                        public final void run() {
                            parseDeviceName(frame);

                        }
                    });
                } else {
                    getWorkerHandler().post(new Runnable() {
                        public final void run() {
                            parseDataMessage(frame);
                        }
                    });
                }
                // Drop used part of buffer
                trimBuffer(totalLength);
            } else {
                // Not enough data yet wait for more data
                break;
            }
        }
    }

    private final void parseDeviceName(byte[] message) {
        // The name is the 17 bytes from offset 25 up to 42, decoded as UTF-8; the bytes are not
        // trimmed.
        byte[] bytes = Arrays.copyOfRange(message, headerSize + 17, headerSize + 34);
        String machineName = new String(bytes, kotlin.text.Charsets.UTF_8);
        getCurrentData().setDeviceName(machineName);
    }

    private final void parseDataMessage(byte[] message) {
        // Byte 29 holds the flags, which are read last, so a shorter frame is ignored entirely and
        // no field is updated.
        if (message.length <= headerSize + 21) {
            return;
        }
        // Device time: seconds since the base date in the lower 30 bits
        byte[] messageTmp = Arrays.copyOfRange(message, headerSize, headerSize + 4);
        ByteBuffer bb2 = ByteBuffer.wrap(messageTmp).order(ByteOrder.BIG_ENDIAN);
        // Masks off the top two bits of the big-endian word. Example: raw 0x40000010 keeps 16
        // seconds, giving 1230768016 Unix seconds.
        int dateUint = 0x3FFFFFFF & bb2.getInt();
        long epochAdjustedSec = (long) dateUint + this.timeOffset;
        long epochAdjustedMillis = epochAdjustedSec * 1000;
        DateTime engineDateFromDevice = new DateTime(epochAdjustedMillis); // Using milliseconds
        getCurrentData().setDeviceTimestamp(engineDateFromDevice);

        messageTmp = Arrays.copyOfRange(message, headerSize + 4, headerSize + 8);
        bb2 = ByteBuffer.wrap(messageTmp).order(ByteOrder.BIG_ENDIAN);
        // Bytes 12..15 as a signed int divided by 1000: raw 123456 gives 123.456. The timestamp
        // comes from the phone clock, not the device time.
        getCurrentData().setOdometer(Double.valueOf((double) bb2.getInt() / 1000.0D));
        getCurrentData().setOdometerTimestamp(DateTime.now());

        // Set Engine hours
        messageTmp = Arrays.copyOfRange(message, headerSize + 8, headerSize + 12);
        bb2 = ByteBuffer.wrap(messageTmp).order(ByteOrder.BIG_ENDIAN);
        // Bytes 16..19 count seconds; raw 7200 gives 2.0 hours.
        double engineHours = (double) bb2.getInt() / 3600.0D;
        getCurrentData().setEngineHours(Double.valueOf(engineHours));
        getCurrentData().setEngineHoursTimestamp(DateTime.now());

        messageTmp = Arrays.copyOfRange(message, headerSize + 12, headerSize + 16);
        bb2 = ByteBuffer.wrap(messageTmp).order(ByteOrder.BIG_ENDIAN);
        // Bytes 20..23 and 24..27 are signed ints multiplied by scaleFactor.
        double fuelTotal = (double) bb2.getInt() * scaleFactor;

        messageTmp = Arrays.copyOfRange(message, headerSize + 16, headerSize + 20);
        bb2 = ByteBuffer.wrap(messageTmp).order(ByteOrder.BIG_ENDIAN);
        double fuelUsed = (double) bb2.getInt() * scaleFactor;
        // A raw value of 0 is stored as null, not 0.0.
        getCurrentData().setFuelTotal(fuelTotal == 0.0D ? null : fuelTotal);
        getCurrentData().setFuelUsed(fuelUsed == 0.0D ? null : fuelUsed);

        // Fuel values take the device time, unlike odometer and engine hours.
        getCurrentData().setFuelTimestamp(engineDateFromDevice);

        // Byte 29 is a bit field and byte 28 is not read. Example: 0x03 sets both turn signal (bit
        // 0) and brake (bit 1); 0x02 sets only the brake.
        boolean turnSignalOn = (message[headerSize + 21] & 1) > 0;

        // Flags are stored as numbers: 1000.0 for signal on, 10.0 for brake on, 0.0 otherwise.
        getCurrentData().setTurnSignal(turnSignalOn ? 1000.0D : 0.0D);
        getCurrentData().setTurnSignalTimestamp(DateTime.now());

        boolean brakeOn = (message[headerSize + 21] & 2) > 0;
        getCurrentData().setBrake(brakeOn ? 10.0D : 0.0D);
        getCurrentData().setBrakeTimestamp(DateTime.now());

        // The updated object goes through the base class's processVbusData, and its result
        // replaces the current data.
        setCurrentData(processVbusData(getCurrentData(), false));

    }

    private final void trimBuffer(int index) {
        // Keeps the elements from index to the end. Example: trimming 14 bytes at 10 keeps the
        // last 4; trimming at the size gives an empty range and empties the buffer.
        List list = kotlin.collections.CollectionsKt.slice((List) this.buffer, (new kotlin.ranges.IntRange(index, this.buffer.size() - 1)));
        this.buffer.clear();
        this.buffer.addAll((Collection) kotlin.collections.CollectionsKt.toList((Iterable) list));
    }

    // CRC-16-CCITT over len bytes starting at startIndex, high byte first
    private final byte[] computeChecksum(byte[] message, int startIndex, int len) {
        // Starts at 0xFFFF. For each byte, the 16-bit value is byte-swapped, the data byte is
        // XORed in, and three shift-XOR steps mix it, each masked to 16 bits because Java int
        // shifts leave bits above bit 15.
        int crc = 0xFFFF;
        int endIndex = startIndex + len;

        for (int i = startIndex; i < endIndex; i++) {
            crc = (crc << 8 | crc >>> 8) & 0xFFFF;
            crc ^= (message[i] & 0xFF);

            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }

        crc &= 0xFFFF;
        // Split high byte first, the order in which frames carry their checksums.
        byte highByte = (byte) (crc >> 8); // high byte
        byte lowByte = (byte) crc; // low byte

        return new byte[]{highByte, lowByte};
    }

    /**
     * Compares the CRC of the len bytes at startIndex with the two bytes that follow them. The
     * range is copied so computeChecksum can start at index 0. A range outside the array throws,
     * is caught, and counts as a mismatch. If the array ends right after the range, copyOfRange
     * returns zeros as the expected bytes.
     */
    private final boolean validateChecksum(byte[] message, int startIndex, int len) {
        try {
            byte[] checksum = new byte[len];
            System.arraycopy(message, startIndex, checksum, 0, len);

            byte[] expected = Arrays.copyOfRange(message, startIndex + len, (startIndex + len) + 2);
            byte[] calculated = computeChecksum(checksum, 0, len);
            return Arrays.equals(calculated, expected);
        } catch (Exception e) {
            Log.e(this.logTag, "Message could not be validated: " + message.toString());
            return false;
        }
    }

    @Override
    public void close() {
        // Stops the two-second polling before the base class closes, so RequestWriter fires no
        // more requests.
        io.reactivex.disposables.Disposable subscription = timerSubscription;
        if (subscription != null) subscription.dispose();
        super.close();
    }

    /**
     * Posted on every disconnect. It asks the error handler to reset the connection, with the
     * manager name in the message and true as the second argument.
     */
    final class TimeoutTask implements Runnable {
        private final GattCallback gattCallback;

        @Override
        public final void run() {
            Object[] args = new Object[]{gattCallback.managerName};
            String format = String
                    .format("Request time out. %s connection will be reset.", Arrays.copyOf(args, args.length));
            gattCallback.errorHandler.resetConnection(format, true);
        }

        TimeoutTask(GattCallback gattCallback) {
            this.gattCallback = gattCallback;
        }
    }

    /**
     * Receives each tick of the two-second interval from startTimeout. The tick count is ignored,
     * and a fresh data request with initialRequestCode is built and written each time.
     */
    final class RequestWriter<T> implements io.reactivex.functions.Consumer {
        private final GattCallback gattCallback;

        @Override
        public void accept(Object o) {
            writeRequest((Long) o);
        }

        public final void writeRequest(Long t) {
            // Nothing is sent until onServicesDiscovered has found the request characteristic.
            if (gattCallback.reader.notifyCharacteristic != null) {
                BluetoothGattCharacteristic characteristic = gattCallback.reader.notifyCharacteristic;
                if (characteristic != null) {
                    byte[] request = gattCallback.reader.buildRequestFrame(gattCallback.reader.initialRequestCode);
                    characteristic.setValue(request);
                }

                // Writes go through the reader's current GATT and run on the RxJava interval
                // thread, not the worker handler.
                BluetoothGatt gatt = gattCallback.reader.getGatt();
                if (gatt != null) {
                    gatt.writeCharacteristic(characteristic);
                }

            }
        }

        RequestWriter(GattCallback gattCallback) {
            this.gattCallback = gattCallback;
        }
    }

    /**
     * Drives connection setup as a chain of GATT callbacks, each starting the next operation, and
     * feeds notification bytes into the reader.
     */
    public final class GattCallback extends BluetoothGattCallback {
        final BleDataReader reader;
        final Handler workerHandler;
        final String managerName;
        final VbusErrorHandler errorHandler;
        final VtDevicePreferences devicePreferences;


        GattCallback(BleDataReader reader, Handler workerHandler, String managerName, VbusErrorHandler errorHandler,
                VtDevicePreferences devicePreferences) {
            this.reader = reader;
            this.workerHandler = workerHandler;
            this.managerName = managerName;
            this.errorHandler = errorHandler;
            this.devicePreferences = devicePreferences;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            // Connected: start discovery and arm the forced disconnect. Disconnected: post the
            // reset. Any other state is only logged.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (gatt != null) {
                        gatt.discoverServices();
                        // ReconnectRunnable runs 180000 ms later and disconnects, which returns
                        // here with STATE_DISCONNECTED.
                        this.workerHandler
                                .postDelayed(new GattCallback.ReconnectRunnable(gatt, this), this.reader.scanPeriod.getMillis());
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:

                    if (this.reader.getDevicePrefs().isDebugMode()) {
                        AppLogger.INSTANCE.log(this.reader.logTag, "gattCallback Bluetooth LE Disconnected", (Throwable) null);
                    }

                    // The reset is posted to the worker handler rather than run on the GATT
                    // callback thread.
                    workerHandler.post(new TimeoutTask(this));

                    break;
                default:
                    Log.e(this.reader.logTag, "gattCallback Bluetooth LE unknown connection status");
                    if (this.reader.getDevicePrefs().isDebugMode()) {
                        AppLogger.INSTANCE.log(this.reader.logTag, "gattCallback Bluetooth LE unknown connection status", (Throwable) null);
                    }

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            this.reader.servicesDiscovered = true;
            List gattServices = gatt.getServices();
            Iterator iterator = gattServices.iterator();

            // Every characteristic of every service is checked; when several match the same role,
            // the last one seen wins.
            while (iterator.hasNext()) {
                BluetoothGattService service = (BluetoothGattService) iterator.next();

                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                Iterator characteristicIterator = characteristics.iterator();

                while (characteristicIterator.hasNext()) {

                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicIterator.next();

                    UUID uuid = characteristic.getUuid();
                    // Each role has one UUID per family, so whichever adapter family is present
                    // fills the same three fields.
                    if (Intrinsics.areEqual(uuid, this.reader.notifyUuidPrimary)) {
                        this.reader.notifyCharacteristic = characteristic;
                    } else if (Intrinsics.areEqual(uuid, this.reader.notifyUuidSecondary)) {
                        this.reader.notifyCharacteristic = characteristic;
                    } else if (Intrinsics.areEqual(uuid, this.reader.notifyUuidTertiary)) {
                        this.reader.notifyCharacteristic = characteristic;
                    } else if (Intrinsics.areEqual(uuid, this.reader.writeUuidPrimary)) {
                        this.reader.writeCharacteristic = characteristic;
                    } else if (Intrinsics.areEqual(uuid, this.reader.writeUuidSecondary)) {
                        this.reader.writeCharacteristic = characteristic;
                    } else if (Intrinsics.areEqual(uuid, this.reader.writeUuidTertiary)) {
                        this.reader.writeCharacteristic = characteristic;
                    } else if (Intrinsics.areEqual(uuid, this.reader.configUuid)) {
                        this.reader.configCharacteristic = characteristic;
                    }
                    // Every characteristic is logged, whether it matched or not.
                    AppLogger.INSTANCE.log(this.reader.logTag, "Characteristic: " + characteristic
                            .getUuid(), (Throwable) null);
                }
            }

            // With a config characteristic, the configuration string is written first and
            // notifications are enabled in onCharacteristicWrite once that write completes.
            // Without one, notifications are enabled here directly.
            if (this.reader.configCharacteristic != null) {
                BluetoothGattCharacteristic configCharacteristic = this.reader.configCharacteristic;
                if (configCharacteristic != null) {
                    String config = "9600,8,0,1,0";
                    byte[] configBytes = config.getBytes(kotlin.text.Charsets.UTF_8);

                    configCharacteristic.setValue(configBytes);
                }
                gatt.writeCharacteristic(this.reader.configCharacteristic);
            } else if (this.reader.writeCharacteristic != null) {
                // setCharacteristicNotification only enables delivery on the phone; the descriptor
                // write below is what asks the device to send.
                gatt.setCharacteristicNotification(this.reader.writeCharacteristic, true);
                BluetoothGattCharacteristic writeCharacteristic = this.reader.writeCharacteristic;

                // Client characteristic configuration descriptor
                BluetoothGattDescriptor descriptor = writeCharacteristic != null ? writeCharacteristic
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;

                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(descriptor);
            } else {
                if (this.devicePreferences.isDebugMode()) {
                    AppLogger.INSTANCE.log(this.reader.logTag, "BLE device not recognized", (Throwable) null);
                }
                Log.e(this.reader.logTag, "BLE device not recognized");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // A failed write is only logged; the steps below run whatever the status.
            if (status != 0) {
                Log.e(this.reader.logTag, "Failed to write dataRequest");
                if (this.reader.getDevicePrefs().isDebugMode()) {
                    AppLogger.INSTANCE.log(this.reader.logTag, "Failed to write dataRequese", (Throwable) null);
                }
            }

            // Only completion of the config write moves setup on. Completions of request writes to
            // notifyCharacteristic end here with nothing more to do.
            if (Intrinsics.areEqual(characteristic, this.reader.configCharacteristic)) {
                if (gatt != null) {
                    gatt.setCharacteristicNotification(this.reader.writeCharacteristic, true);
                }

                BluetoothGattCharacteristic characteristic2 = this.reader.writeCharacteristic;
                BluetoothGattDescriptor descriptor = characteristic2 != null ? characteristic2
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;

                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }

                if (gatt != null) {
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {


            super.onDescriptorWrite(gatt, descriptor, status);

            // A failure is logged, but the serial request and polling still start.
            if (status != 0) {
                AppLogger.INSTANCE.log(this.reader.logTag, "Failed to notify on read characteristic", (Throwable) null);
            }

            BluetoothGattCharacteristic characteristic =
                    descriptor != null ? descriptor.getCharacteristic() : null;

            // Only the notification descriptor of writeCharacteristic triggers the next step.
            if (Intrinsics.areEqual(characteristic, this.reader.writeCharacteristic)) {
                // Request the serial, then start requesting data periodically
                BluetoothGattCharacteristic notifyCharacteristic = this.reader.notifyCharacteristic;
                if (notifyCharacteristic != null) {
                    // The serial request is written once; parseDeviceName handles its reply.
                    byte[] request = this.reader.buildRequestFrame(this.reader.serialRequestCode);
                    notifyCharacteristic.setValue(request);
                    if (gatt != null) {
                        gatt.writeCharacteristic(notifyCharacteristic);
                    }

                }
                // Starts polling. The first data request goes out two seconds later, because
                // interval first emits after one period.
                this.startTimeout();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications can split or join frames, so bytes are only appended here and
            // drainBuffer decides where frames start and end.
            ArrayList buffer = this.reader.buffer;
            byte[] value = characteristic.getValue();

            buffer.addAll((Collection) kotlin.collections.ArraysKt.asList(value));
            this.reader.drainBuffer();
        }

        private final void startTimeout() {
            // Each tick runs RequestWriter; the subscription is kept on the reader so close can
            // dispose of it.
            this.reader.timerSubscription = io.reactivex.Observable.interval(2L, TimeUnit.SECONDS).doOnNext(new RequestWriter(this)).subscribe();
        }

        /**
         * Disconnects the GATT it was given; the resulting STATE_DISCONNECTED callback posts
         * TimeoutTask.
         */
        final class ReconnectRunnable implements Runnable {
            private final BluetoothGatt gatt;
            private final GattCallback callback;

            public final void run() {
                gatt.disconnect();
            }

            ReconnectRunnable(BluetoothGatt gatt, GattCallback callback) {
                this.gatt = gatt;
                this.callback = callback;
            }
        }
    }

    public BleDataReader(Context appContext, VtDevicePreferences devicePreferences, IUserSession userSession, Handler workerHandler,
            VbusVehicle selectedVehicle, String managerName, BluetoothDevice btDevice, Observer<VbusData> vbusCachedDataObserver,
            Observer<VbusData> vbusDataObserver, VbusErrorHandler errorHandler) {
        super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, btDevice, vbusCachedDataObserver, vbusDataObserver, errorHandler);

        // The callback gets this reader plus the same handler, name, error handler and preferences
        // that were passed to the base class.
        this.callback = new GattCallback(this, workerHandler, managerName, errorHandler, devicePreferences);

    }

}
