/*
 * Drives one BLE link to a logging device. A scan can locate the device, connect opens GATT, and
 * service discovery turns on notifications for a notify characteristic that also carries outgoing
 * commands. Incoming notifications are joined into CRLF-terminated lines. The volatile mode field
 * sends each line to the record parser and data listener, to a queue drained by a debug-upload
 * thread, or to a queue drained by the firmware-update thread. The firmware thread is a state
 * machine: it waits for a downloaded file, sends STARTFLASH, streams 16-byte blocks and sends
 * ENDFLASH, pacing itself on write results the GATT callback pushes into a status queue.
 */
package com.caltafen.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

// Manages the BLE link to the ELD: scanning, record notifications, debug upload and firmware update.
public class EldConnection {
    /**
     * Single shared instance created by getInstance; the scan callback, the connect path and the
     * worker tasks all reach state through it.
     */
    private static EldConnection instance;
    private ScanResultListener scanResultListener;
    private static final Boolean TRUE_FLAG = true;
    private static final Boolean FALSE_FLAG = false;
    /**
     * Set while a scan runs; onBatchScanResults reads it to report an empty batch just once before
     * stopping.
     */
    private Boolean scanning = FALSE_FLAG;
    BluetoothDevice device;
    BluetoothGatt gatt;
    /**
     * One scanner for the whole class; setScanning stops a scan with the scanner from getScanner()
     * and the same instance.scanCallback.
     */
    private static final BluetoothLeScannerCompat bleScanner = BluetoothLeScannerCompat.getScanner();
    Context context;
    private EldDataListener dataListener;
    private ConnectionListener connectionListener = null;
    private Boolean connecting = FALSE_FLAG;
    /**
     * Holds notification text not yet ended by CRLF; onCharacteristicChanged appends to it and
     * removes one complete line at a time.
     */
    String buffer = "";
    String lastLine;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private Boolean servicesDiscovered;
    /**
     * Record types the data listener wants; parsed records of other types are dropped in
     * onCharacteristicChanged.
     */
    private Set<RecordType> recordTypes;
    /**
     * Chooses how batch scan results are reported: true gives a sorted list of every device, false
     * gives the name and address of the first result.
     */
    private boolean listMode = false;
    private Boolean updating = FALSE_FLAG;
    /**
     * Lines received in ELD_FIRMWARE_UPDATE mode, read by FirmwareUpdateTask; add() throws
     * IllegalStateException once 100 lines are waiting, and the callback catches and logs it.
     */
    private BlockingQueue<String> firmwareQueue = new LinkedBlockingQueue<String>(100);
    /**
     * Carries "Success" or "Failed" for each write completed in firmware mode; WAIT_NEXT_PKT
     * blocks on it, so one entry is expected per block written.
     */
    private BlockingQueue<String> firmwareStatusQueue = new LinkedBlockingQueue<String>(10);
    /**
     * Lines received in ELD_DEBUG_DATA mode, up to 20 waiting, drained by DebugUploadTask.
     */
    private BlockingQueue<String> debugQueue = new LinkedBlockingQueue<String>(20);
    private String firmwareVersion = "1.0.15";
    private StatusListener statusListener;
    /**
     * CHECK_DOWNLOAD polls this queue and treats any non-null entry as the location of the
     * downloaded firmware file.
     */
    BlockingQueue<String> downloadQueue = new LinkedBlockingQueue<String>(5);
    FirmwareDownloader downloader = null;
    /**
     * Handle returned by FirmwareDownloader.startDownload, passed back to getDownloadStatus on
     * each CHECK_DOWNLOAD poll.
     */
    long downloadId = 0;
    /**
     * Byte count the update task reads from the opened file; it sets the mark limit and is shown
     * in the "Initiating" status.
     */
    int firmwareSize = 0;
    /**
     * Written by VersionCheckTask and read by checkFirmwareVersion after join; it keeps its
     * earlier value (first "") if the request fails.
     */
    String versionResult = "";
    private String deviceKey;
    /**
     * Prefix byte for every command and firmware block; it is incremented after each write and
     * wraps from 127 to -128 as a Java byte.
     */
    private byte sequence;
    /**
     * Set on a GATT disconnect and cleared by startFirmwareUpdate; the update task checks it to
     * turn an interrupted wait into EXIT_UPDATE.
     */
    private boolean disconnected = false;

    /**
     * Returns the device address without colons, so a 17-character address becomes 12 characters;
     * device must already be set by connect or a scan.
     */
    public String getMacAddress(){
        String strMacAddress = device.getAddress().replace(":", "");
        return strMacAddress;
    }
    /**
     * Reads the version from the latest data record held by RecordManager, so it depends on a data
     * record having been parsed.
     */
    public String getFirmwareVersion() {
        String strFmAddress = RecordManager.getInstance().getDataRecord().getFirmwareVersion().toString();
        return strFmAddress;
    }

    private ArrayList<ScanDevice> scanResults = null;
    /**
     * Volatile because the GATT callback thread, DebugUploadTask and FirmwareUpdateTask all read
     * and write it.
     */
    private volatile EldMode mode = EldMode.ELD_NORMAL_DATA;
    Thread updateThread = null;

    /**
     * Blocks a second disconnect() and tells onConnectionStateChange to leave nulling gatt and
     * clearing connecting to the delayed close.
     */
    boolean disconnecting = false;
    /**
     * Sends DEBUG as one packet on the notify characteristic, switches to debug mode so later
     * lines fill debugQueue, and starts an upload thread that drains them. It returns whether the
     * GATT write was queued. Packet layout: "DEBUG\r\n" is 7 bytes, placed after the sequence
     * byte, giving 8 bytes.
     */
    public boolean requestDebug() {
        boolean returnval;
        String myMessage ="DEBUG\r\n";
        byte[] rawBytes = myMessage.getBytes();
        byte[] commandBytes = new byte[rawBytes.length + 1];
        System.arraycopy(rawBytes, 0, commandBytes, 1, rawBytes.length);
        commandBytes[0] = sequence;
        sequence++;
        notifyCharacteristic.setValue(commandBytes);
        returnval = gatt.writeCharacteristic(notifyCharacteristic);
        // Mode changes only after the write is issued; reply lines received before this point
        // still go through the normal record parser.
        mode = EldMode.ELD_DEBUG_DATA;
        Thread debugThread = new Thread(new DebugUploadTask(instance));
        try
        {
            debugThread.start();
        }
        catch (Exception exx)
        {

        }
        return returnval;
    }

    /**
     * Runs the version check on its own thread and blocks the caller until it ends, then returns
     * whatever versionResult holds.
     */
    public String checkFirmwareVersion() {
        VersionCheckTask vcTask = new VersionCheckTask();
        Thread checkThread = new Thread(new VersionCheckTask());
        String retStatus ="";
        checkThread.start();
        try
        {
            checkThread.join();
        }
        catch (Exception exx)
        {

        }
        // If the request threw, versionResult still holds the previous result, or "" if no check
        // has succeeded yet.
        retStatus = versionResult;
        return retStatus;
    }

    /**
     * Starts the server download and the update thread, then returns true without waiting.
     * Progress and errors reach the caller only through StatusListener. Mode stays unchanged here;
     * it becomes ELD_FIRMWARE_UPDATE when a received line contains "Flash".
     */
    public  Boolean startFirmwareUpdate(StatusListener status, String reqVersion) {
        Boolean returnval = true;
        updating = true;
        disconnected = false;
        statusListener = status;
        downloader = new FirmwareDownloader();
        Uri updateUri;
        // The requested version is URL-encoded and appended only when non-empty; otherwise the
        // server gets just the MAC address and the current firmware version.
        if (reqVersion == null || reqVersion.length() <= 0) {
            updateUri = Uri.parse("https://fleet.vendor.example/eld/get.php?mac=" + device.getAddress().replace(":", "") + "&firmware=" + getFirmwareVersion());
        }
        else
        {
            updateUri = Uri.parse("https://fleet.vendor.example/eld/get.php?mac=" + device.getAddress().replace(":", "") + "&firmware=" + getFirmwareVersion() + "&reqversion=" + Uri.encode(reqVersion));
        }
        downloadId = downloader.startDownload(updateUri, EldConnection.instance);
        statusListener.onStatus("Status: Downloading firmware update file from server");
        // The update task starts in CHECK_DOWNLOAD, so it waits on downloadQueue and the
        // downloader status before touching the device.
        updateThread = new Thread(new FirmwareUpdateTask(EldConnection.instance));
        updateThread.start();
        return returnval;
    }

    /**
     * Private so that getInstance is the only way to construct one; recordTypes starts empty, so
     * no records reach a listener before connect.
     */
    private EldConnection( Context context, String deviceKey) {
        updating = FALSE_FLAG;
        this.context = context;
        notifyCharacteristic = null;
        sequence = 0;
        this.deviceKey = deviceKey;
        recordTypes = EnumSet.noneOf(RecordType.class);
    }

    /**
     * The first call fixes context and deviceKey; later calls return the same instance and ignore
     * both arguments.
     */
    public static EldConnection getInstance(Context context, String deviceKey) {
        EldConnection returnVal;
        if (instance == null) {
            instance = new EldConnection(context, deviceKey);
            returnVal = instance;
        }
        else
        {
            returnVal = instance;
        }
        return returnVal;
    }

    /**
     * Opens GATT to the given device unless a connection is already open or pending, and returns
     * true only when connectGatt was called. The listeners and wanted types are stored even when
     * device is null.
     */
    public Boolean connect(EldDataListener dataListener, Set<RecordType> dataWanted, ConnectionListener connListener, BluetoothDevice device) {
        Boolean returnVal = FALSE_FLAG;
        if (!connecting) {
            instance.connectionListener = connListener;
            instance.dataListener = dataListener;
            // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
            // itself an EnumSet, so dataWanted must hold at least one type.
            recordTypes = EnumSet.copyOf(dataWanted);
            if (device == null) {
                returnVal = FALSE_FLAG;
            }
            else {
                instance.device = device;
                // Direct connect (autoConnect false); the result arrives in
                // onConnectionStateChange, which starts service discovery.
                instance.gatt = instance.device.connectGatt(instance.context, false, gattCallback);
                connecting = TRUE_FLAG;
                returnVal = TRUE_FLAG;
            }
        }
        return returnVal;
    }

    /**
     * Closes GATT one second later on the calling thread's Looper, then clears connecting and
     * disconnecting so connect() can run again.
     */
    private void closeGattDelayed() {
        // new Handler() binds to the current thread's Looper and throws if that thread has none.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.close();
                }
                connecting = FALSE_FLAG;
                disconnecting = false;
                gatt = null;
            }
        }, 1000);
    }
    /**
     * Does nothing unless a connection is open and no disconnect is already in progress.
     */
    public void disconnect() {
        if (connecting && !disconnecting) {
            disconnecting = true;
            // Notifications are switched off before disconnecting, but only if discovery found a
            // notify characteristic.
            if (notifyCharacteristic != null) {
                gatt.setCharacteristicNotification(notifyCharacteristic, false);
            }
            gatt.disconnect();

            closeGattDelayed();
        }
    }

    /**
     * Results arrive batched because setScanning sets a 5000 ms report delay.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Either branch stops scanning; the device is kept only when the scan record has a
            // name.
            if (result.getScanRecord().getDeviceName() != null) {
                device = result.getDevice();
                setScanning(FALSE_FLAG);
            }
            else {
                setScanning(FALSE_FLAG);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // A non-empty batch either lists every device or, outside list mode, keeps the first
            // result as the device to connect to.
            if (!results.isEmpty()) {
                ScanResult myresult = results.get(0);
                String deviceName;
                if (listMode) {
                    scanResults = new ArrayList<>();
                    for (ScanResult device :
                            results) {
                        ScanDevice sd = new ScanDevice(device.getDevice().getAddress().replaceAll(":",""), device.getRssi(), device.getDevice());
                        scanResults.add(sd);
                    }
                    // Sorted in reverse of ScanDevice's natural ordering before being passed to
                    // the listener.
                    Collections.sort(scanResults, Collections.reverseOrder());
                    stopScanDelayed();
                    scanResultListener.onDevicesFound(scanResults);
                } else {
                    device = myresult.getDevice();
                    stopScanDelayed();
                    deviceName = device.getName() + " " + device.getAddress();
                    scanResultListener.onDeviceFound(deviceName);
                }
            } else if (scanning){
                if (listMode) {
                    scanResultListener.onDevicesFound((ArrayList<ScanDevice>) null);
                } else {
                    scanResultListener.onDeviceFound((String) null);
                }
                stopScanDelayed();
                scanning = FALSE_FLAG;
            }
        }

        // Stops the scan 100 ms later on the calling thread's Looper.
        private void stopScanDelayed() {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScanning(FALSE_FLAG);
                }
            }, 100);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanResultListener.onDeviceFound((String) null);
            stopScanDelayed();
        }
    };

    /**
     * true starts a filtered scan and false stops it; both update the scanning flag first.
     */
    private void setScanning(Boolean scanFlag) {
        if (scanFlag) {
            // Report delay of 5000 ms makes the scanner deliver results through
            // onBatchScanResults; setLegacy(false) also takes in extended advertisements.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(2).setReportDelay(5000L).setLegacy(false).build();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // Only advertisements with exactly this device name pass the filter.
            filters.add(new ScanFilter.Builder().setDeviceName("IOSiX ELD").build());

            scanning = TRUE_FLAG;
            bleScanner.startScan(filters, settings, instance.scanCallback);
        } else {
            scanning = FALSE_FLAG;
            BluetoothLeScannerCompat.getScanner().stopScan(instance.scanCallback);
        }
    }

    private final BluetoothGattCallback gattCallback = new GattCallback();

    private class GattCallback extends BluetoothGattCallback {
        /**
         * In firmware mode it turns each write result into a status token for WAIT_NEXT_PKT, with
         * 0 (GATT success) as "Success". It then logs the written bytes as hex.
         */
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();

            String bytes = new String();
            try {
                if (mode == EldMode.ELD_FIRMWARE_UPDATE) {
                    if (status == 0) {
                        firmwareStatusQueue.add("Success");
                    } else {
                        firmwareStatusQueue.add("Failed");
                    }
                }
            }
            catch (Exception ex){
                Log.i("FW_UPD", ex.getMessage());
            }
            for (byte dataValue : data) {
                bytes += String.format("0x%2x ", dataValue);
            }
            bytes += "] status: " + Integer.toString(status);
            Log.i("ELD_FW_UPDATE_STATUS", bytes);
        }

        /**
         * Drops the first byte of each notification, appends the rest as text, and takes out at
         * most one CRLF-terminated line per call. Example: buffer "AB\r\nCD" yields lastLine
         * "AB\r\n" and leaves "CD" for the next notification. The line is then sent by the current
         * mode.
         */
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if ((notifyCharacteristic != null) && (notifyCharacteristic == characteristic)) {
                byte[] data = characteristic.getValue();
                data = Arrays.copyOfRange(data, 1, data.length);
                String eldString = new String(data);
                buffer = buffer + eldString;
                if (buffer.contains("\r\n")) {
                    lastLine = buffer.substring(0, buffer.indexOf("\r\n") + 2);
                    try {
                        buffer = buffer.substring(buffer.indexOf("\r\n") + 2);
                    } catch (Exception ex) {
                        buffer = "";
                    }
                    eldString = new String(lastLine);
                    Log.i("EldStr: [", eldString + "]");
                    // Any line containing "Flash" switches to firmware mode before dispatch, so
                    // that same line lands in firmwareQueue and unblocks WAIT_UPDATE_START.
                    if (lastLine.contains("Flash")) {
                        updating = true;
                        mode = EldMode.ELD_FIRMWARE_UPDATE;
                    }
                    switch (mode) {
                        case ELD_NORMAL_DATA:
                            // RecordParser.parse stores the record in RecordManager; the listener
                            // receives that stored record only if its type was requested in
                            // connect.
                            RecordType type = RecordParser.parse(lastLine);
                            switch (type) {
                                case ELD_DATA_RECORD:
                                    if (recordTypes.contains(type)) {
                                        dataListener.onDataReceived(RecordManager.getInstance().getDataRecord(), type);
                                    }
                                    break;
                                case ELD_FUEL_RECORD:
                                    if (recordTypes.contains(type)) {
                                        dataListener.onDataReceived(RecordManager.getInstance().getFuelRecord(), type);
                                    }
                                    break;
                                case ELD_BUFFER_RECORD:
                                    if (recordTypes.contains(type)) {
                                        dataListener.onDataReceived(RecordManager.getInstance().getBufferRecord(), type);
                                    }
                                    break;
                                case ELD_CACHED_RECORD:
                                    if (recordTypes.contains(type)) {
                                        dataListener.onDataReceived(RecordManager.getInstance().getCachedRecord(), type);
                                    }
                                    break;
                            }
                            break;
                        // Firmware lines are queued for the update task; a full queue throws, and
                        // the line is logged and lost.
                        case ELD_FIRMWARE_UPDATE:
                            try {
                                Log.i("ELD_FW: [", eldString + "]");
                                firmwareQueue.add(eldString);
                            }
                            catch (Exception ex) {
                                Log.i("EldStr: Exception", ex.getMessage());
                            }
                            break;

                        case ELD_DEBUG_DATA:
                            try {
                                debugQueue.add(lastLine);
                            }
                            catch (Exception ex) {
                                Log.i("EldStr: Dbg Exception", ex.getMessage());
                            }
                            break;

                    }

                }
            }
        }


        /**
         * On connect it starts service discovery. On disconnect it interrupts the update thread
         * and closes GATT. The listener gets every state change.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                EldConnection.this.gatt.discoverServices();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnected = true;
                if (updateThread != null) {
                    updateThread.interrupt();
                }
                if (notifyCharacteristic != null) {
                    EldConnection.this.gatt.setCharacteristicNotification(notifyCharacteristic, false);
                }
                if (EldConnection.this.gatt != null) {
                    EldConnection.this.gatt.close();
                }
                // If disconnect() is in progress, nulling gatt and clearing connecting are left to
                // closeGattDelayed.
                if (!disconnecting) {
                    EldConnection.this.gatt = null;
                    connecting = FALSE_FLAG;
                }
            }
            if (connectionListener != null) {
                connectionListener.onConnectionStateChanged(newState);
            }
        }

        /**
         * Scans every service for characteristics with the notify property; each match becomes
         * notifyCharacteristic, so the last one found is used for notifications and commands.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            servicesDiscovered = TRUE_FLAG;
            List<BluetoothGattService> services = EldConnection.this.gatt.getServices();
            for (BluetoothGattService gattService : services) {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        notifyCharacteristic = characteristic;
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            Boolean retval;
                            // Each descriptor of the matched characteristic gets the
                            // enable-notification value. A failed writeDescriptor is retried once
                            // and its result ignored.
                            EldConnection.this.gatt.setCharacteristicNotification(characteristic, true);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            retval = EldConnection.this.gatt.writeDescriptor(descriptor);
                            if (! retval) {
                                EldConnection.this.gatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Asks the update server whether a newer firmware exists and stores the first response bytes
     * in versionResult.
     */
    private class VersionCheckTask implements Runnable {
        public void run() {
            byte[] localBuffer = new byte[20];
            int len = 0;
            try {

                URL url;
                String urlStr="";
                urlStr = "https://fleet.vendor.example/eld/get.php?mac=" + device.getAddress().replace(":", "") + "&firmware=" + getFirmwareVersion() + "&check=1";
                url = new URL(urlStr);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // Reads at most 10 bytes into a 20-byte buffer; a reply starting with '0' is
                    // reduced to "0", anything else is kept as the bytes read.
                    len = inputStream.read(localBuffer, 0, 10);
                    if (localBuffer[0] == '0') {
                        versionResult = "0";
                    } else {
                        versionResult = new String(localBuffer, 0, len, "UTF-8");
                    }
                } finally {
                    urlConnection.disconnect();
                }
            }
            catch (Exception ex)
            {
                Log.i("ELD_FW", ex.getMessage());
            }
        }
    }

    /**
     * Selects where onCharacteristicChanged sends each completed line.
     */
    private enum EldMode {
        ELD_NORMAL_DATA,
        ELD_DEBUG_DATA,
        ELD_FIRMWARE_UPDATE,
        ELD_UNKNOWN
    }
    /**
     * Collects debug lines into one string and POSTs it as a form with the MAC address as source,
     * then returns the link to normal mode.
     */
    private class DebugUploadTask implements Runnable {
        EldConnection eld = null;
        String line;
        int idleCount = 0;
        Boolean done = false;
        DebugUploadTask(EldConnection e) {
            eld = e;
        }

        public void run() {
            try {
                String debugBuffer = "";
                // idleCount resets only on lines containing "DEBUG:". So ten one-second polls with
                // no such line end collection, about 10 s after the last DEBUG line, unless
                // "DEBUG: output completed" arrives first.
                while (!done && idleCount < 10) {
                    line = null;
                    line = eld.debugQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (line != null) {
                        debugBuffer += line;
                        if (line.contains("DEBUG: output completed")) {
                            done = true;
                        }
                        if (line.contains("DEBUG:")) {
                            idleCount = 0;
                        }
                    }
                    else {
                        idleCount++;
                    }
                }
                if (debugBuffer != null) {
                    Log.i("EldStr: dbgUpload", debugBuffer);
                    URL url = new URL("https://fleet.vendor.example/eld/debug.php");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try {
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("source", eld.getMacAddress())
                                .appendQueryParameter("data", debugBuffer)
                                .appendQueryParameter("action", "upload");
                        String query = builder.build().getEncodedQuery();
                        // The encoded query is ASCII, so its byte length equals the exact body
                        // size required by fixed-length streaming.
                        urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                        out.print(query);
                        out.close();
                        urlConnection.connect();
                        Log.i("EldStr", "response code: " + Integer.toString(urlConnection.getResponseCode()));

                    } finally {
                        urlConnection.disconnect();
                    }
                }
                // Mode returns to normal whether the upload succeeded or threw.
                eld.mode = EldMode.ELD_NORMAL_DATA;
            } catch (Exception ex) {
                Log.i("ELD_FW", ex.getMessage());
                eld.mode = EldMode.ELD_NORMAL_DATA;
            }
        }
    }
    /**
     * Runs a firmware update as a state machine on its own thread. It waits for the download,
     * sends STARTFLASH, waits for a "Flash:" line, streams 16-byte blocks one per status token,
     * and sends ENDFLASH. Interrupts from a disconnect end the loop.
     */
    private class FirmwareUpdateTask implements Runnable {
        EldConnection eld = null;
        UpdateState state = null;
        String line;
        byte[] blockBuffer;
        /**
         * Index of the next block to send; each block holds 16 bytes, so block n starts at file
         * offset n * 16.
         */
        int blockIndex = 0;
        int packetsSent = 0;
        int downloadRetries = 0;
        String filename;

        FirmwareUpdateTask(EldConnection e) {
            eld = e;
            state = UpdateState.CHECK_DOWNLOAD;
            // 20 bytes per packet: 4 header bytes plus 16 file bytes.
            blockBuffer = new byte[20];
        }

        /**
         * Closes a stream, ignoring null and logging any IOException, so cleanup can run on
         * streams that may never have opened.
         */
        private void closeQuietly(InputStream in) {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                Log.i("ELD_FW_UPDATE", ex.getMessage());
            }
        }
        public void run() {
            BufferedInputStream bufIn = null;
            InputStream updateFile = null;
            while (true) {
                try {
                    switch (state) {
                        case SEND_FILE_BYTES:
                            try {
                                // File bytes fill positions 4 to 19; a short final read leaves
                                // stale bytes from the previous block in the tail.
                                bufIn.read(blockBuffer, 4, 16);
                                blockBuffer[0] = sequence;
                                sequence++;
                                // Header: sequence byte, constant 0xfe, then blockIndex
                                // big-endian. Example: block 300 gives 0x01 and 0x2C.
                                blockBuffer[1] = (byte) 0xfe;
                                blockBuffer[2] = (byte) (blockIndex >> 8);
                                blockBuffer[3] = (byte) (blockIndex);
                                blockIndex++;
                                notifyCharacteristic.setValue(blockBuffer);
                                Boolean ret = gatt.writeCharacteristic(notifyCharacteristic);
                                Log.i("ELD_FW_UPDATE_wrt", "Block: " + Integer.toString(blockIndex) + " " + ret.toString());
                                packetsSent++;
                                // Checked after the increment, so blockIndex 63 reports (63 + 1) *
                                // 16 = 1024 bytes; a report follows every 64 blocks.
                                if ((blockIndex + 1) % 64 == 0) {
                                    statusListener.onStatus("Status: Bytes Uploaded: " + Integer.toString((blockIndex + 1) * 16, 10));
                                }
                                state = UpdateState.WAIT_NEXT_PKT;
                            }
                            catch (IOException ex) {
                                Log.i("ELD_FW_UPDATE_2", ex.getMessage());
                            }
                            break;
                        // Polls downloadQueue once a second and gives up on an ERROR status or
                        // after more than 100 empty polls, roughly 100 seconds.
                        case CHECK_DOWNLOAD:
                            line = "";
                            try {
                                line = downloadQueue.poll(1000, TimeUnit.MILLISECONDS);
                                String status = downloader.getDownloadStatus(downloadId);
                                if (status.contains("ERROR") || (downloadRetries > 100 && line == null)) {
                                    statusListener.onStatus("Status: Error downloading " + status);
                                    updating = FALSE_FLAG;
                                    mode = EldMode.ELD_NORMAL_DATA;
                                    return;
                                }
                                downloadRetries++;
                                filename = status.replace("STATUS_SUCCESSFUL Filename:", "");
                                Log.i("ELD_FW", status);
                            }
                            catch (Exception ex) {
                                Log.i("ELD_FW", ex.getMessage());
                                statusListener.onStatus("Status: Exception - Error downloading " + ex.getMessage());
                                updating = FALSE_FLAG;
                                mode = EldMode.ELD_NORMAL_DATA;
                                return;
                            }
                            // A non-null entry is a "file:" URI; the prefix is stripped and the
                            // file is opened through the ContentResolver.
                            if (line != null) {
                                Log.i("ELD_FW", "download completed");
                                state = UpdateState.INIT_UPDATE;
                                try {
                                    Uri downloadUri = Uri.parse(line.replace("file:", ""));
                                    ContentResolver cr = context.getContentResolver();
                                    updateFile = cr.openInputStream(downloadUri);
                                    bufIn = new BufferedInputStream(updateFile);
                                    firmwareSize = bufIn.available();
                                    // An empty file means the server had nothing newer, so the
                                    // task exits without contacting the device.
                                    if (firmwareSize == 0) {
                                        state = UpdateState.EXIT_UPDATE;
                                        statusListener.onStatus("Status: Already on latest release");
                                    } else {
                                        // The mark limit covers the whole file, so reset() can
                                        // rewind after every byte has been read.
                                        bufIn.mark(firmwareSize + 16);
                                        Thread.sleep(3000);
                                    }
                                }
                                catch (Exception ex) {
                                    closeQuietly(bufIn);
                                    closeQuietly(updateFile);
                                    statusListener.onStatus("Status: Error processing downloaded file ");
                                    updating = FALSE_FLAG;
                                    mode = EldMode.ELD_NORMAL_DATA;
                                    Log.i("ELD_FW", ex.getMessage());
                                    return;
                                }
                            }
                            break;
                        // Sends STARTFLASH with the sequence prefix and switches to
                        // write-without-response for the rest of the transfer.
                        case INIT_UPDATE:
                            statusListener.onStatus("Status: Initiating firmware update " + Integer.toString(firmwareSize));
                            String buildCommand = String.format("%s\r\n", "STARTFLASH");
                            byte[] rawBytes = buildCommand.getBytes();
                            byte[] commandBytes = new byte[rawBytes.length + 1];
                            System.arraycopy(rawBytes, 0, commandBytes, 1, rawBytes.length);
                            commandBytes[0] = sequence;
                            packetsSent = 0;
                            sequence++;
                            notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            notifyCharacteristic.setValue(commandBytes);
                            gatt.writeCharacteristic(notifyCharacteristic);
                            state = UpdateState.WAIT_UPDATE_START;
                            break;
                        // Waits for the write result of the last block, rewinds on failure or on a
                        // device-reported flash error, then picks the next state. The closing
                        // available() check decides the state.
                        case WAIT_NEXT_PKT:
                            String writeStatus = new String();
                            try {
                                // take() blocks until onCharacteristicWrite queues a result; a
                                // disconnect interrupts it and sends the task to EXIT_UPDATE.
                                writeStatus = firmwareStatusQueue.take();
                                if (writeStatus != null) {
                                    Log.i("ELD_FW_UPDATE_STAT", writeStatus);
                                }
                            }
                            catch (Exception ex) {
                                Log.i("ELD_FW_UPDATE_PKT", ex.getMessage());
                                if (disconnected) {
                                    state = UpdateState.EXIT_UPDATE;
                                    statusListener.onStatus("Status: Error disconnect detected");
                                    break;
                                }
                            }
                            try {
                                // Failure rewinds to the start and skips past the blocks before
                                // the failed one. Example: after block 9 is sent blockIndex is 10,
                                // so 9 * 16 = 144 bytes are skipped and block 9 is resent.
                                if (writeStatus.contains("Failed")) {
                                    bufIn.reset();
                                    bufIn.skip((blockIndex - 1) * 0x10);
                                    blockIndex--;
                                }
                                if (packetsSent < 6) {
                                    if (writeStatus.contains("Success") && bufIn.available() > 0) {
                                        state = UpdateState.SEND_FILE_BYTES;
                                    } else {
                                        state = UpdateState.FINALIZE_UPDATE;
                                    }
                                } else {
                                    packetsSent = 0;
                                }
                            } catch (Exception ex) {
                                Log.i("EldStr: Exception", ex.getMessage());
                            }
                            try {
                                String debugMessage = new String();
                                debugMessage = firmwareQueue.poll(0, TimeUnit.MILLISECONDS);
                                if (debugMessage != null) {
                                    Log.i("ELD_FW_MSG: [", debugMessage + "]");
                                }
                                if (debugMessage != null && debugMessage.contains("Flash: Error ")){
                                    // The device reported a flash error: rewind to the reported block and drop queued messages
                                    Log.i("ELD_FW_MSG: [", debugMessage + "]");
                                    // "Flash: Error " is 13 characters, so substring(13) leaves
                                    // the block number. Example: "Flash: Error 42\r\n" gives 42,
                                    // the file is rewound to 42 * 16 = 672 bytes and sending
                                    // resumes at block 42.
                                    String errCode = debugMessage.replace("\r\n","");
                                    errCode = errCode.substring(13);
                                    int lastBlock = Integer.parseInt(errCode, 10);
                                    bufIn.reset();
                                    bufIn.skip(lastBlock * 0x10);
                                    blockIndex = lastBlock;
                                    // Drains every queued firmware line so messages from before
                                    // the rewind do not start another one.
                                    while (debugMessage != null) {
                                        debugMessage = firmwareQueue.poll(0, TimeUnit.MILLISECONDS);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.i("EldStr: Exception", ex.getMessage());
                            }
                            try {
                                if (bufIn.available() > 0) {
                                    state = UpdateState.SEND_FILE_BYTES;
                                } else {
                                    state = UpdateState.FINALIZE_UPDATE;
                                }
                            } catch (Exception ex){
                                Log.i("EldStr: Exception", ex.getMessage());
                            }
                            break;

                        // Closes the file, restores the default write type and normal mode, and
                        // ends the thread.
                        case EXIT_UPDATE:
                            closeQuietly(bufIn);
                            closeQuietly(updateFile);
                            notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            updating = FALSE_FLAG;
                            mode = EldMode.ELD_NORMAL_DATA;
                            return;

                        // Closes the file and sends ENDFLASH; the next pass through EXIT_UPDATE
                        // restores the write type.
                        case FINALIZE_UPDATE:
                            try {
                                bufIn.close();
                                updateFile.close();
                            } catch (Exception ex) {
                                Log.i("ELD_FW_UPDATE", ex.getMessage());
                            }
                            buildCommand = String.format("%s\r\n", "ENDFLASH");
                            rawBytes = buildCommand.getBytes();
                            commandBytes = new byte[rawBytes.length + 1];
                            System.arraycopy(rawBytes, 0, commandBytes, 1, rawBytes.length);
                            commandBytes[0] = sequence;
                            packetsSent = 0;
                            sequence++;
                            notifyCharacteristic.setValue(commandBytes);
                            gatt.writeCharacteristic(notifyCharacteristic);
                            state = UpdateState.EXIT_UPDATE;
                            Log.i("ELD_FW_UPDATE", "Got to FINALIZE_UPDATE");
                            statusListener.onStatus("Status: Update completed");
                            break;

                        // Blocks until the device sends a line; a line containing "Flash:" starts
                        // block transfer after a 10-second pause, and any other line is logged.
                        case WAIT_UPDATE_START:
                            try {
                                line = firmwareQueue.take();
                            }
                            catch (Exception ex) {
                                Log.i("EldStr: Exception", ex.getMessage());
                            }
                            if (line.contains("Flash:")) {
                                try{
                                    Thread.sleep(10000);
                                }
                                catch (Exception ex) {
                                    Log.i("ELD_FW_UPDATE", ex.getMessage());
                                }
                                state = UpdateState.SEND_FILE_BYTES;
                            }
                            else {
                                Log.i("ELD_FW_UPDATE", line);
                                if (disconnected) {
                                    state = UpdateState.EXIT_UPDATE;
                                    statusListener.onStatus("Status: Error disconnect detected");
                                }
                            }
                            break;
                    }
                } catch (Exception ex){
                    Log.i("ELD_FW_UPDATE", "Got to interrupt exception");
                    closeQuietly(bufIn);
                    closeQuietly(updateFile);
                    state = UpdateState.EXIT_UPDATE;
                    statusListener.onStatus("Status: Error disconnect detected");
                    return;
                }
            }
        }

    }

}
