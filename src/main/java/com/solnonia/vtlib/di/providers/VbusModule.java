/*
 * Builds the pieces of the vbus service step by step. These are a started background
 * HandlerThread, a Handler bound to its Looper, a ReaderFactory, a VbusDeviceFactory built on that
 * reader factory, and a VbusComponentFactory. Last comes a VbusServiceFactory that combines them
 * with shared preferences and the user session. The session passed around comes from
 * provideUserSession, which asks UserSessionManager for the background session rather than the
 * foreground one that DialogModule uses.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import com.solnonia.vtlib.services.service_vbus.VbusComponentFactory;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;
import com.solnonia.vtlib.vbus.device.VbusDeviceFactory;

/**
 * Static providers for the vbus stack. The HandlerThread feeds the Handler, and ReaderFactory
 * feeds VbusDeviceFactory. Both, together with VbusComponentFactory, go into VbusServiceEngine.
 */
public abstract class VbusModule {
   /**
    * Each call creates and starts a new thread. The thread is started before returning because
    * provideVbusHandler reads its Looper, which a HandlerThread only has once it is running.
    * Nothing in this module quits the thread, so its lifetime is the caller's concern.
    */
   public static HandlerThread createVbusThread() {
      // 10 is the background thread priority
      HandlerThread thread = new HandlerThread("VbusServiceThread", 10);
      thread.start();
      return thread;
   }

   /**
    * Messages posted to this Handler run on the thread passed in, not on the caller's thread; that
    * thread must already be started, as createVbusThread ensures.
    */
   public static Handler provideVbusHandler(HandlerThread thread) {
      Handler handler = new Handler(thread.getLooper());
      return handler;
   }

   public static com.solnonia.vtlib.vbus.ble.ReaderFactory provideVbusAdapter(Context context, VtDevicePreferences devicePreferences, IUserSession session) {
      ReaderFactory readerFactory = new ReaderFactory(context, devicePreferences, session);
      return readerFactory;
   }

   /**
    * Takes a ReaderFactory, so provideVbusAdapter's result must exist before this is called.
    */
   public static com.solnonia.vtlib.vbus.device.VbusDeviceFactory provideVbusController(IUserSession session, DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper, EldMalfunctionProvider malfunctionProvider, VtDevicePreferences devicePreferences, ReaderFactory readerFactory) {
      VbusDeviceFactory deviceFactory = new VbusDeviceFactory(session, connectionStatusDbHelper, malfunctionProvider, devicePreferences, readerFactory);
      return deviceFactory;
   }

   public static VbusComponentFactory provideVbusService(AssetTable assetTable, DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper, VtDevicePreferences devicePreferences, EldMalfunctionProvider malfunctionProvider, AssetManager assetManager, EventFactory eventFactory, IntegrationPointsPublisher publisher, SyncRequestManager syncRequestManager, UserPermissionChecker permissionChecker, VbusDataProvider vbusDataProvider) {
      VbusComponentFactory dataHandler = new VbusComponentFactory(assetTable, connectionStatusDbHelper, devicePreferences, malfunctionProvider, assetManager, eventFactory, publisher, syncRequestManager, permissionChecker, vbusDataProvider);
      return dataHandler;
   }

   /**
    * Needs the Handler, the VbusDeviceFactory and the VbusComponentFactory, so those must all be
    * built before this final step.
    */
   public static com.solnonia.vtlib.services.service_vbus.VbusServiceFactory provideVbusServiceEngine(Context context, VtDevicePreferences devicePreferences, Handler handler, SharedPreferences sharedPreferences, IUserSession session, VbusDeviceFactory deviceFactory, VbusComponentFactory dataHandler) {
      com.solnonia.vtlib.services.service_vbus.VbusServiceFactory engine = new com.solnonia.vtlib.services.service_vbus.VbusServiceFactory(context, devicePreferences, handler, sharedPreferences, session, deviceFactory, dataHandler);
      return engine;
   }

   public static IUserSession provideUserSession(UserSessionManager sessionManager) {
      return sessionManager.requireBackgroundSession();
   }
}
