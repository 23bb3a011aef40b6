/*
 * Supplies StateChangeHandler instances by resolving eight providers and passing the values to
 * ServiceProvidersModule.provideStateChangeHandler. create() and the constructor only keep the
 * providers. Each get() or createUtil() resolves all eight again, in declaration order, and
 * returns whatever that module method builds, after rejecting null with a NullPointerException.
 * The static methods give the same result without a factory instance, either from providers or
 * from values already at hand.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.geo.StateBoundariesUtil;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.StateChangeHandler;

/**
 * Raw Factory implementation, so get() is typed Object and the caller casts the result to
 * StateChangeHandler.
 */
public final class UtilFactory implements dagger.internal.Factory {
   private final javax.inject.Provider<Context> context;
   private final javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider;
   /**
    * userUtilsProvider supplies the DriverDailyManager and servicesProvider supplies the
    * DriverStatusUploader, which are the fourth and fifth handler arguments.
    */
   private final javax.inject.Provider<com.solnonia.vtlib.util.DriverDailyManager> userUtilsProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.services.driverstatus.DriverStatusUploader> servicesProvider;
   /**
    * gpsProvider supplies the EventFactory, clientProvider the StateBoundariesUtil, and
    * syncAdapterProvider the SyncRequestManager; these are the last three arguments.
    */
   private final javax.inject.Provider<com.solnonia.vtlib.commands.EventFactory> gpsProvider;
   private final javax.inject.Provider<com.solnonia.geo.StateBoundariesUtil> clientProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.sync.syncadapter.SyncRequestManager> syncAdapterProvider;

   @Override
   public Object get() {
      return this.createUtil();
   }

   /**
    * Stores the providers without calling them; the eight provider types all differ, so passing
    * them in another order does not compile.
    */
   public UtilFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider, javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider, javax.inject.Provider<com.solnonia.vtlib.util.DriverDailyManager> userUtilsProvider, javax.inject.Provider<com.solnonia.vtlib.services.driverstatus.DriverStatusUploader> servicesProvider, javax.inject.Provider<com.solnonia.vtlib.commands.EventFactory> gpsProvider, javax.inject.Provider<com.solnonia.geo.StateBoundariesUtil> clientProvider, javax.inject.Provider<com.solnonia.vtlib.sync.syncadapter.SyncRequestManager> syncAdapterProvider) {
      this.context = contextProvider;
      this.appProvider = appProvider;
      this.utilsProvider = utilsProvider;
      this.userUtilsProvider = userUtilsProvider;
      this.servicesProvider = servicesProvider;
      this.gpsProvider = gpsProvider;
      this.clientProvider = clientProvider;
      this.syncAdapterProvider = syncAdapterProvider;
   }

   /**
    * Passes the stored providers themselves, so their values are read only inside
    * provideUtilFromProviders.
    */
   public StateChangeHandler createUtil() {
      return provideUtilFromProviders(this.context, this.appProvider, this.utilsProvider, this.userUtilsProvider, this.servicesProvider, this.gpsProvider, this.clientProvider, this.syncAdapterProvider);
   }

   /**
    * Left-to-right evaluation asks the context provider first and the sync request manager
    * provider last; an exception from one leaves the later providers unasked, and no handler is
    * built.
    */
   public static StateChangeHandler provideUtilFromProviders(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider, javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider, javax.inject.Provider<com.solnonia.vtlib.util.DriverDailyManager> userUtilsProvider, javax.inject.Provider<com.solnonia.vtlib.services.driverstatus.DriverStatusUploader> servicesProvider, javax.inject.Provider<com.solnonia.vtlib.commands.EventFactory> gpsProvider, javax.inject.Provider<com.solnonia.geo.StateBoundariesUtil> clientProvider, javax.inject.Provider<com.solnonia.vtlib.sync.syncadapter.SyncRequestManager> syncAdapterProvider) {
      return provideUtil(contextProvider.get(), appProvider.get(), utilsProvider.get(), userUtilsProvider.get(), servicesProvider.get(), gpsProvider.get(), clientProvider.get(), syncAdapterProvider.get());
   }

   /**
    * Static counterpart of the constructor, taking the providers in the same order.
    */
   public static UtilFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider, javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider, javax.inject.Provider<com.solnonia.vtlib.util.DriverDailyManager> userUtilsProvider, javax.inject.Provider<com.solnonia.vtlib.services.driverstatus.DriverStatusUploader> servicesProvider, javax.inject.Provider<com.solnonia.vtlib.commands.EventFactory> gpsProvider, javax.inject.Provider<com.solnonia.geo.StateBoundariesUtil> clientProvider, javax.inject.Provider<com.solnonia.vtlib.sync.syncadapter.SyncRequestManager> syncAdapterProvider) {
      return new UtilFactory(contextProvider, appProvider, utilsProvider, userUtilsProvider, servicesProvider, gpsProvider, clientProvider, syncAdapterProvider);
   }

   /**
    * Keeps ServiceProvidersModule's parameter order; a null return from it throws
    * NullPointerException with the message below.
    */
   public static StateChangeHandler provideUtil(Context context, UserSessionManager sessionManager, AccountPropertyReader propertyReader, DriverDailyManager driverDailyManager, DriverStatusUploader statusUploader, EventFactory eventFactory, StateBoundariesUtil boundariesUtil, SyncRequestManager syncRequestManager) {
      return dagger.internal.Preconditions.checkNotNull(ServiceProvidersModule.provideStateChangeHandler(context, sessionManager, propertyReader, driverDailyManager, statusUploader, eventFactory, boundariesUtil, syncRequestManager), "Cannot return null from a non-@Nullable @Provides method");
   }
}
