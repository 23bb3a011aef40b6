/*
 * Bound service that gives clients itself through LocalBinder and ties the tracker to the client's
 * lifetime: unbinding closes TrackerService, and removing the task from recents closes and
 * destroys it unless the Uart is already disconnected. START_STICKY asks Android to restart it
 * after it is killed.
 */
package com.pt.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class UartService extends Service 
{
	public static final String TAG = "PT";
	
    private final IBinder mBinder = new LocalBinder();

    /**
     * Return the interface for this class
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
    	return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
    	if (null != TrackerService.getInstance())
    	{
    		TrackerService.getInstance().close();
    	}
        return super.onUnbind(intent);
    }

    /**
     * A public class for clients of this service.
     */
    public class LocalBinder extends Binder 
    {
        public UartService getService() 
        {
            return UartService.this;
        }
    }
    
    @Override
    public void onDestroy()
    {
    	Log.d(TAG,"US: onDestroy");
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.i(TAG, "US: onTaskRemoved");
    	if (null == TrackerService.getInstance())
    	{
    		return;
    	}
    	
    	if (null == TrackerService.getInstance().mUart)
    	{
    		return;
    	}
    	
    	Log.i(TAG, "US: onTaskRemoved, killed from recents ");
    	// 0 is STATE_DISCONNECTED, so an already closed link is not torn down again.
    	if (TrackerService.getInstance().mUart.mConnectionState != 0)
    	{
	    	TrackerService.getInstance().close();
	    	TrackerService.getInstance().destroy(this);
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return Service.START_STICKY;
    }
}
