/*
 * Wraps one Android BLE GATT link to a tracker as a serial channel: connect opens a GATT
 * connection or reuses one cached per address, and the callback then discovers services and
 * enables TX notifications by writing their CCCD. That descriptor write starts sync, whose
 * GetDeviceInfo reply fills the shared TrackerService model and is broadcast as success or
 * failure. Incoming TX text is buffered in onData until a carriage return, then parsed and handed
 * to mMHT as a request or status. Synchronous writes block on latches that onCharacteristicWrite
 * or reset release, and state changes go out as local broadcasts.
 */
package com.pt.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.request.GetDeviceInfo;
import com.pt.ws.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class Uart
{
	private final boolean	DUMP_RAW_BUFFER = false;
    public static final String TAG = "PT";

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    protected String mBluetoothDeviceAddress;
    protected BluetoothGatt mBluetoothGatt;
    
    /**
     * STATE_WAIT_FOR_CONNECT is entered when the link drops without disconnect() having been
     * called, and connect() refuses to run while in it; STATE_DISCONNECTING lets the disconnect
     * callback tell a requested disconnect from a broken link.
     */
    protected static final int STATE_DISCONNECTED 	= 0;
    protected static final int STATE_CONNECTING 	= 1;
    protected static final int STATE_CONNECTED 		= 2;
    protected static final int STATE_WAIT_FOR_CONNECT = 3;
    protected static final int STATE_DISCONNECTING 	= 4;
    
    /**
     * Written both by the public methods and by the GATT callback; UartService compares it against
     * 0, which is STATE_DISCONNECTED.
     */
    protected int mConnectionState = STATE_DISCONNECTED;

    /**
     * Standard 16-bit Bluetooth identifiers expanded onto the base UUID; onData reacts only to the
     * revision, serial and model characteristics among them.
     */
    public static final UUID DIS_UUID             				= UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public static final UUID MAUNF_NAME_CHAR_UUID 				= UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_CHAR_UUID      				= UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHAR_UUID     				= UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public static final UUID HW_REV_CHAR_UUID     				= UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID FW_REV_CHAR_UUID     				= UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID SW_REV_CHAR_UUID     				= UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID SYSID_CHAR_UUID      				= UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_UUID        				= UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID  				= UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD                 				= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * This side writes control text to RX_CHAR_UUID and receives notifications on TX_CHAR_UUID;
     * the BIN pair carries binary data in the same two directions.
     */
    public static final UUID RX_SERVICE_UUID      				= UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID         				= UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID         				= UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public static final UUID RX_BIN_CHAR_UUID     				= UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_BIN_CHAR_UUID     				= UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Collects TX notification chunks until one ends in '\r'; only touched inside the synchronized
     * onData.
     */
    protected StringBuilder        				mCtrlBuffer 		= new StringBuilder();
    
    /**
     * Each synchronous write replaces its latch with a fresh one of count 1, so only the most
     * recent pending write of each kind can be released.
     */
    CountDownLatch               				mControlLatch		= null;
    CountDownLatch               				mBinLatch			= null;
    
    
    /**
     * Clears device info and the sync flag so the next successful sync broadcasts again, and
     * releases any thread still blocked in a synchronous write so it does not wait forever after
     * the link goes away; runs on the disconnect callback, in disconnect() and in close().
     */
    public void reset()
    {
    	// reset flag
    	TrackerService.getInstance().mModel.mDevInfo = null;
    	TrackerService.getInstance().mModel.isSynched = false;
    	
    	// Counting down only a latch that is still pending keeps a finished latch untouched.
    	if (mBinLatch != null && 0 < mBinLatch.getCount())
		{
			mBinLatch.countDown();
		}
    	
    	if (mControlLatch != null && 0 < mControlLatch.getCount())
		{
			mControlLatch.countDown();
		}
    	
    	TrackerService.getInstance().mMHT.reset();
    }
    
    
    /**
     * Only starts the request; the reply or failure arrives later through deviceStatusHandler,
     * which updates the model and broadcasts.
     */
    void sync()
    {
    	Log.i(TAG, "Sync device info ...");
    	
    	// sync device info
        GetDeviceInfo request = new GetDeviceInfo();
        TrackerService.getInstance().sendRequest(request, deviceStatusHandler, 2000);
    }
    
    /**
     * Receives the GetDeviceInfo reply and turns it into the model's DeviceInfo, built from
     * product, VIN, serial and the main and BLE version parameters.
     */
    StatusHandler			 deviceStatusHandler =
    		new StatusHandler()
	{		
		@Override
		public void onRecv(Context context, BaseStatus response)
		{	
			Log.i(TAG, "Device info synched.");
						
  			// build DeviceInfo object
			String product	= response.getValue(BaseStatus.Key.PRODUCT);
			String vin 		= response.getValue(BaseStatus.Key.VIN);
			String ver1 	= response.getValue(BaseStatus.Key.SERIAL);

			VersionInfoParam v1 = new VersionInfoParam(response, BaseStatus.Key.MAIN_VI);			
			VersionInfoParam v2 = new VersionInfoParam(response, BaseStatus.Key.BLE_VI);	
			
			TrackerService.getInstance().mModel.mDevInfo = new DeviceInfo(product,vin,ver1,v1.vi,v2.vi);
			// isSynched stays true until reset clears it, so only the first reply after a reset
			// broadcasts DEVICE_SYNC_OK; a second reply still replaces mDevInfo but sends nothing.
			if(!TrackerService.getInstance().mModel.isSynched)
			{
				TrackerService.getInstance().mModel.isSynched = true;
				
				broadcastUpdate("com.pt.UART.DEVICE_SYNC_OK"); // signal the UI that the device is ready
			}
			
		}

		@Override
		public void onError(Context context)
		{
			// Unlike success, a failure broadcasts DEVICE_SYNC_FAIL every time it happens.
			TrackerService.getInstance().mModel.mDevInfo = null; 
			Log.e(TAG, "Failed to get device info, ");
			
			broadcastUpdate("com.pt.UART.DEVICE_SYNC_FAIL");
		}		
	}; 
    

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            String intentAction;
            String address = gatt.getDevice().getAddress();
            
            // On connect, an address already cached becomes the current GATT only if it differs
            // from the current address; a new address is just cached, because connect() already
            // stored its GATT as current. Discovery is then started on mBluetoothGatt.
            if (newState == BluetoothProfile.STATE_CONNECTED) 
            {
                intentAction = "com.pt.UART.ACTION_GATT_CONNECTED";
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "US: Connected to GATT server for " + address);

                if (mRecentDevices.containsKey(address)) 
                {
                	if (!address.equals(mBluetoothDeviceAddress)) 
                	{
                		mBluetoothGatt = gatt;
                		mBluetoothDeviceAddress = address;
                	} 
                } 
                else 
                {
                	mRecentDevices.put(address, gatt);
                }

                // Attempts to discover services after successful connection.
                Log.d(TAG, "US: Attempting to start service discovery ..." + 
                		mBluetoothGatt.discoverServices());
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
                intentAction = "com.pt.UART.ACTION_GATT_DISCONNECTED";
                // A disconnect() call sets STATE_DISCONNECTING first, so it ends in
                // STATE_DISCONNECTED; a link that drops from STATE_CONNECTED ends in
                // STATE_WAIT_FOR_CONNECT, which makes connect() throw.
                if (mConnectionState == STATE_DISCONNECTING)
                {
                	// user initiated
                	mConnectionState = STATE_DISCONNECTED; 
                }
                else
                {
                	// link broke!
                	mConnectionState = STATE_WAIT_FOR_CONNECT;
                }
                Log.i(TAG, "US: Disconnected from GATT server for " + address);
                broadcastUpdate(intentAction);
                
                // reset device info
                reset();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) 
        {
            // Only a successful discovery goes on to enable TX notifications; any other status is
            // just logged, so no sync follows.
            if (status == BluetoothGatt.GATT_SUCCESS) 
            {
                Log.i(TAG, "US: onServices discovered. mBluetoothGatt = " + mBluetoothGatt);
                broadcastUpdate("com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED");
                setTXNotification(true);
            } 
            else 
            {
                Log.i(TAG, "US: onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
        {
            if (status == BluetoothGatt.GATT_SUCCESS) 
            {
                onData("com.pt.UART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
        {
        	onData("com.pt.UART.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
        {
        	// compareTo returning 0 means the UUIDs are equal; a completed RX write releases the
        	// thread waiting in writeRXCharacteristicSync.
        	if (characteristic.getUuid().compareTo(RX_CHAR_UUID) == 0)
        	{
        		mControlLatch.countDown();
        	}
        	
        	if (characteristic.getUuid().compareTo(RX_BIN_CHAR_UUID) == 0)
        	{
        		// The bin latch exists only once writeRXBinCharacteristicSync has run, while
        		// completions of writeRXBinCharacteristic also arrive here.
        		if (mBinLatch != null)
        		{
        			mBinLatch.countDown();
        		}
        	}
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.d(TAG, "US: onDescrWrite " + descriptor.getUuid() + "state =" + mConnectionState);
            // The CCCD write finishing while connected is what starts sync, so device info is
            // requested only after TX notifications, which carry the reply, are switched on; the
            // write status is not checked.
            if (descriptor.getUuid().compareTo(CCCD) == 0)
            {
            	if (mConnectionState == STATE_CONNECTED)
            	{
            		sync();
            	}
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) 
        {
            Log.v(TAG, "US: onReliableWrite ");
        }
    };

    /**
     * Sends an in-app local broadcast carrying only the action string, using the client service as
     * context.
     */
    private void broadcastUpdate(String action) 
    {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mClientService).sendBroadcast(intent);
    }

    /**
     * Synchronized so chunks from successive notifications are appended and parsed one at a time.
     */
    private synchronized void onData(String action, BluetoothGattCharacteristic characteristic) 
    {
        final Intent intent = new Intent(action);
        {
            //read ascii data off the Tx characteristic
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) 
            {
                byte[] data = characteristic.getValue();
                
                // A frame may span several notifications: chunks "$S" and "X\r" become "$SX\r",
                // and only the chunk whose last byte is '\r' triggers parsing. new String uses the
                // platform default charset.
                mCtrlBuffer.append(new String(data));
                if (data[data.length - 1] == '\r')
                {	
                	// A completed buffer that does not start with '$' is discarded without
                	// parsing.
                	if (0 == mCtrlBuffer.indexOf("$"))
                	{
                		// only handling proper framing
	                	ControlFrame frame = new ControlFrame(mCtrlBuffer);
	                	
	                	// The frame type's first letter picks the route: "R" goes to mMHT as an
	                	// incoming request, "S" as a status reply.
	                	if (frame.mType.startsWith("R"))
	                    {
	                        TrackerService.getInstance().mMHT.onRxRequest(new BaseRequest(frame));
	                    } 
	                    else if (frame.mType.startsWith("S"))
	                    {
	                        TrackerService.getInstance().mMHT.onRxStatus(new BaseStatus(frame));
	                    }
	                    else
	                    {
	                    	Log.w(TAG, "US: Unexpected control frame: " + frame.mType);
	                    }
                	}
                    // Cleared whether or not the frame parsed, so a bad frame never leaks into the
                    // next one.
                    mCtrlBuffer.setLength(0);
                }
            }
            else if (TX_BIN_CHAR_UUID.equals(characteristic.getUuid())) 
            {
                // For these characteristics the value is only logged; mMHT.onRxChar is told a
                // value arrived but receives no data.
                Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
                TrackerService.getInstance().mMHT.onRxChar();
            }
            
            else if (FW_REV_CHAR_UUID.equals(characteristic.getUuid())) 
            {
            	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
                TrackerService.getInstance().mMHT.onRxChar();
            }
            
            else if (SW_REV_CHAR_UUID.equals(characteristic.getUuid())) 
            {
            	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
                TrackerService.getInstance().mMHT.onRxChar();
            }
            
            else if (HW_REV_CHAR_UUID.equals(characteristic.getUuid())) 
            {
            	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
                TrackerService.getInstance().mMHT.onRxChar();
            }
            
            else if (SERIAL_CHAR_UUID.equals(characteristic.getUuid())) 
            {
            	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
                TrackerService.getInstance().mMHT.onRxChar();
            }
            
            else if (MODEL_CHAR_UUID.equals(characteristic.getUuid())) 
            {
            	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
                TrackerService.getInstance().mMHT.onRxChar();
            }
        }
        
    }

    protected Service mClientService = null;

    /**
     * Keeps one BluetoothGatt per address so connect() can reconnect an existing object instead of
     * creating a new one; only close() removes entries, and only for the current address.
     */
    protected HashMap<String, BluetoothGatt> mRecentDevices;

	/**
	 * Needs the client's Bluetooth system service and adapter; it throws IllegalArgumentException
	 * when either is missing, so no Uart exists without both.
	 */
	public Uart(TrackerService service, Service client) 
    {
		mRecentDevices = new HashMap<String, BluetoothGatt>();
        if (mBluetoothManager == null) 
        {
            mBluetoothManager = (BluetoothManager) client.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) 
            {
                throw new IllegalArgumentException("US: Unable to initialize BluetoothManager.");
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
        {
        	throw new IllegalArgumentException("US: Unable to obtain a BluetoothAdapter.");
        }

        mClientService = client;
        mRecentDevices.clear();
    }

	/**
	 * Refuses while a dropped link is in STATE_WAIT_FOR_CONNECT. A cached address is reconnected
	 * through BluetoothGatt.connect(), moving to STATE_CONNECTING only if that call returns true;
	 * otherwise connectGatt is called with autoConnect true and true is returned at once, the real
	 * outcome arriving later in onConnectionStateChange.
	 */
	public boolean connect(final String address)
			throws TrackerAlreadyConnectedException, TrackerNotFoundException
	{
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null)
		{
			throw new TrackerNotFoundException("Device with address "
					+ address + " not found.");
		}

		if (mConnectionState == STATE_WAIT_FOR_CONNECT)
		{
			throw new TrackerAlreadyConnectedException(
					mBluetoothGatt.getDevice());
		}

		if (mRecentDevices.containsKey(address)) 
		{
			Log.i(TAG, "US: Use an existing GATT connection.");
			mBluetoothGatt = mRecentDevices.get(address);
			mBluetoothDeviceAddress = address;
			boolean result =  mBluetoothGatt.connect();
			if (result)
			{
				mConnectionState = STATE_CONNECTING;
			}
			return result;
		} 
		else 
		{
			mBluetoothGatt = device.connectGatt(mClientService, true, mGattCallback);
			mRecentDevices.put(address, mBluetoothGatt);
			Log.i(TAG, "US: Create a new GATT connection.");
			mBluetoothDeviceAddress = address;
			mConnectionState = STATE_CONNECTING;
			return true;
		} 
	}
	
    public void disconnect() 
    {
    	
    	if (mBluetoothAdapter == null || mBluetoothGatt == null)
    	{
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return;
        }

    	// set first so the disconnect callback treats it as user initiated
    	mConnectionState = STATE_DISCONNECTING;
    	mBluetoothGatt.disconnect();
    	// Device state is cleared at once instead of waiting for the callback, which calls reset()
    	// again when the link actually drops.
    	reset();

        Log.i(TAG, "US: GATT disconnect initiated ...");
    }

    /**
     * Besides disconnecting, forgets the cached GATT for the current address, so the next
     * connect() to it goes through connectGatt again.
     */
    public void close() 
    {
        if (mBluetoothGatt == null)
        {
        	Log.w(TAG, "US: Gatt not initialized");
        	return;
        }
        
        mRecentDevices.remove(mBluetoothDeviceAddress);
        mBluetoothDeviceAddress = null;
        mConnectionState = STATE_DISCONNECTED;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        reset();
        
        Log.i(TAG, "US: GATT closed.");
    }

    /**
     * Only queues the read; the value arrives through onCharacteristicRead, which passes it to
     * onData on success.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
    	if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
    	Log.w(TAG, "US: readCharacteristic >>");
        
        boolean result = mBluetoothGatt.readCharacteristic(characteristic);
        if (!result)
        {
        	Log.w(TAG, "US: readCharacteristic failed");
        }
        return result;
    }
    
    /**
     * Looks up the characteristic by service and characteristic UUID, then reads it like the
     * overload above.
     */
    public boolean readCharacteristic(UUID serviceUuid, UUID charUuid)
    {
    	if (mBluetoothGatt == null)
        {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
    	
    	return readCharacteristic(mBluetoothGatt.getService(serviceUuid).getCharacteristic(charUuid));
    }

    /**
     * Enabling needs two steps: setCharacteristicNotification enables delivery locally, and the
     * CCCD write tells the device to send; that write finishing in onDescriptorWrite is what
     * triggers sync.
     */
    public boolean setTXNotification(Boolean enable) 
    {
    	if (mBluetoothGatt == null)
        {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
    	
    	BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	// A missing UART service or TX characteristic is reported to the UI as
    	// DEVICE_DOES_NOT_SUPPORT_UART rather than failing silently.
    	if (service==null)
    	{
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return false;
        }
    	
    	BluetoothGattCharacteristic characteristic = service.getCharacteristic(TX_CHAR_UUID);
        if (null == characteristic)
        {
        	broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
        	return false;
        }
        
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
    	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
    	
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        		   				   : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        
        boolean result = mBluetoothGatt.writeDescriptor(descriptor);
        if (!result)
        {
        	Log.w(TAG, "US: setTXNotification failed");
        }
        return result;
    }
    
    /**
     * Blocks the caller until the RX write completes in onCharacteristicWrite or reset releases it
     * on disconnect or close; it returns only whether the write was queued, not whether the device
     * accepted it.
     */
    public boolean writeRXCharacteristicSync(byte[] value)
    {    
    	if (mBluetoothGatt == null)
        {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
    	 
    	BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (service == null)
    	{
    		// no such service!
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return false;
        }
    	
    	BluetoothGattCharacteristic characteristic = service.getCharacteristic(RX_CHAR_UUID);
        if (characteristic == null)
        {
        	broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
        	return false;
        }
        
        characteristic.setValue(value);
        
        // Created before the write is queued so a quick completion callback always finds the latch
        // it must release.
        mControlLatch = new CountDownLatch(1);		
        
        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
    
        if (!result)
        {
        	Log.w(TAG, "US: control write failed");
        }
        else
        {
        	try 
        	{
    			mControlLatch.await();
    		} 
        	catch (InterruptedException e1) 
        	{
        		// On interrupt the wait ends early and the method still returns true, since the
        		// write was queued.
        		Log.e(TAG, "US: control latch expired:" + e1.fillInStackTrace());
    		}  
        }
        
        return result;
    }

    /**
     * Queues a binary write and returns without waiting for completion.
     */
    public boolean writeRXBinCharacteristic(byte[] value)
    {
    	if (mBluetoothGatt == null)
        {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
    	
    	BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (service == null)
    	{
    		// no such service!
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return false;
        }
    	
    	BluetoothGattCharacteristic characteristic = service.getCharacteristic(RX_BIN_CHAR_UUID);
        if (characteristic == null)
        {
        	broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
        	return false;
        }
                
        // The write type is set on the characteristic object, so later writes to it, including the
        // synchronous variant which sets no type, use no-response too.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);
        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!result)
        {
        	Log.w(TAG, "US: BIN write failed");
        }
        return result;
    }
    
    /**
     * Same as writeRXBinCharacteristic but waits on mBinLatch until onCharacteristicWrite for the
     * BIN characteristic or reset releases it.
     */
    public boolean writeRXBinCharacteristicSync(byte[] value)
    {
    	if (mBluetoothGatt == null)
        {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
    	
    	BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (service == null)
    	{
    		// no such service!
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return false;
        }
    	
    	BluetoothGattCharacteristic characteristic = service.getCharacteristic(RX_BIN_CHAR_UUID);
        if (characteristic == null)
        {
        	broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
        	return false;
        }
             
        mBinLatch = new CountDownLatch(1);		        	
        
        characteristic.setValue(value);
   
        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
        
        if (!result)
        {
        	Log.w(TAG, "US: BIN write failed");
        }
        else
        {
        	try 
        	{
        		mBinLatch.await();
    		} 
        	catch (InterruptedException e1) 
        	{
        		Log.e(TAG, "US: BIN latch expired:" + e1.fillInStackTrace());
    		}  
        }
        return result;
    }
    
   @SuppressWarnings("unused")
private void showMessage(String msg) 
    {
        Log.e(TAG, msg);
    }
    
    /**
     * Returns null with no GATT; otherwise the services from the last discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() 
    {
        if (mBluetoothGatt == null) 
        {
        	return null;
        }
        return mBluetoothGatt.getServices();
    }
    
    /**
     * STATE_CONNECTING and STATE_WAIT_FOR_CONNECT both count as not connected.
     */
    public boolean isConnected()
    {
    	return (mConnectionState == STATE_CONNECTED);
    }
}
