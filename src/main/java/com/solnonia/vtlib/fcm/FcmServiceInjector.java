/*
 * Hands dependencies to an FcmService by writing straight into its fields; each static method sets
 * exactly one field and does nothing else. The service reads these fields itself, and each one
 * stays unset until its matching method has run.
 */
package com.solnonia.vtlib.fcm;

import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider;
import com.solnonia.vtlib.provider.asset.RequestDataMetricProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

public final class FcmServiceInjector {
   /**
    * Calling any of these methods again simply replaces the previously stored value.
    */
   public static void injectDataProvider(FcmService service, LoggedInUserProvider loggedInUserDbHelper) {
      service.loggedInUserDbHelper = loggedInUserDbHelper;
   }

   public static void injectAccountGeneral(FcmService service, AccountGeneral accountGeneral) {
      service.accountGeneral = accountGeneral;
   }

   public static void injectSyncAdapter(FcmService service, SyncRequestManager syncHelper) {
      service.syncHelper = syncHelper;
   }

   public static void injectDatabaseHelper(FcmService service, RequestDataMetricProvider requestDataMetricDbHelper) {
      service.requestDataMetricDbHelper = requestDataMetricDbHelper;
   }

   public static void injectDevicePreferences(FcmService service, VtDevicePreferences devicePrefs) {
      service.devicePrefs = devicePrefs;
   }
}
