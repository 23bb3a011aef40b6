/*
 * Supplies SplashContract.Presenter instances by resolving eleven providers and passing the values
 * to SplashModule.createSplashPresenter, which builds a SplashPresenter. create() and the
 * constructor only store the providers. Each get() or createSplashPresenter() resolves every one
 * of them again and returns a new presenter, with nothing cached. The static
 * provideSplashPresenter lets other code build a presenter from values it already holds, with the
 * same null check.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hvat.main_activity.SplashContract.Presenter;
import com.solnonia.hvat.main_activity.SplashContract.View;
import com.solnonia.vtlib.analytics.Analytics;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.account.LoginManager;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.UserPermissionChecker;

/**
 * Raw Factory implementation; get() returns Object, so injection code casts the result to
 * Presenter.
 */
public final class SplashPresenterFactory implements dagger.internal.Factory {
   /**
    * Supplies the SplashContract.View that is passed as the presenter's first argument.
    */
   private final javax.inject.Provider<View> activityProvider;
   private final javax.inject.Provider<Intent> intentProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider;
   private final javax.inject.Provider<AccountGeneral> authProvider;
   /**
    * Supplies the UserPermissionChecker, which is the fifth presenter argument.
    */
   private final javax.inject.Provider<com.solnonia.vtlib.util.UserPermissionChecker> dateProvider;
   private final javax.inject.Provider<LoginManager> loginProvider;
   /**
    * Supplies the Context given as the seventh argument.
    */
   private final javax.inject.Provider<Context> contextProvider;
   /**
    * Supplies the AccountPropertyReader; dbProvider, next, supplies the UserPreferenceProvider.
    */
   private final javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider;
   private final javax.inject.Provider<UserPreferenceProvider> dbProvider;
   private final javax.inject.Provider<VtDevicePreferences> prefsProvider;
   /**
    * Supplies the Analytics instance, which is the last presenter argument.
    */
   private final javax.inject.Provider<com.solnonia.vtlib.analytics.Analytics> settingsProvider;

   @Override
   public Object get() {
      return this.createSplashPresenter();
   }

   /**
    * Only stores the providers; none is called until a presenter is requested.
    */
   public SplashPresenterFactory(javax.inject.Provider<View> activityProvider, javax.inject.Provider<Intent> intentProvider, javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider, javax.inject.Provider<AccountGeneral> authProvider, javax.inject.Provider<com.solnonia.vtlib.util.UserPermissionChecker> dateProvider, javax.inject.Provider<LoginManager> loginProvider, javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider, javax.inject.Provider<UserPreferenceProvider> dbProvider, javax.inject.Provider<VtDevicePreferences> prefsProvider, javax.inject.Provider<com.solnonia.vtlib.analytics.Analytics> settingsProvider) {
      this.activityProvider = activityProvider;
      this.intentProvider = intentProvider;
      this.appProvider = appProvider;
      this.authProvider = authProvider;
      this.dateProvider = dateProvider;
      this.loginProvider = loginProvider;
      this.contextProvider = contextProvider;
      this.utilsProvider = utilsProvider;
      this.dbProvider = dbProvider;
      this.prefsProvider = prefsProvider;
      this.settingsProvider = settingsProvider;
   }

   /**
    * Hands over the stored providers, not their values, so resolution happens inside
    * provideSplashPresenterFromProviders.
    */
   public Presenter createSplashPresenter() {
      return provideSplashPresenterFromProviders(this.activityProvider, this.intentProvider, this.appProvider, this.authProvider, this.dateProvider, this.loginProvider, this.contextProvider, this.utilsProvider, this.dbProvider, this.prefsProvider, this.settingsProvider);
   }

   /**
    * Providers are asked left to right, view first and analytics last; if any throws, the later
    * ones are not asked and no presenter is built. The view and the Intent are read on every call,
    * so a presenter built later gets whatever those providers return at that time.
    */
   public static Presenter provideSplashPresenterFromProviders(javax.inject.Provider<View> activityProvider, javax.inject.Provider<Intent> intentProvider, javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider, javax.inject.Provider<AccountGeneral> authProvider, javax.inject.Provider<com.solnonia.vtlib.util.UserPermissionChecker> dateProvider, javax.inject.Provider<LoginManager> loginProvider, javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider, javax.inject.Provider<UserPreferenceProvider> dbProvider, javax.inject.Provider<VtDevicePreferences> prefsProvider, javax.inject.Provider<com.solnonia.vtlib.analytics.Analytics> settingsProvider) {
      return provideSplashPresenter(activityProvider.get(), intentProvider.get(), appProvider.get(), authProvider.get(), dateProvider.get(), loginProvider.get(), contextProvider.get(), utilsProvider.get(), dbProvider.get(), prefsProvider.get(), settingsProvider.get());
   }

   /**
    * Static counterpart of the constructor, taking the same eleven providers in the same order;
    * all eleven provider types differ, so a misordered call fails to compile.
    */
   public static SplashPresenterFactory create(javax.inject.Provider<View> activityProvider, javax.inject.Provider<Intent> intentProvider, javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider, javax.inject.Provider<AccountGeneral> authProvider, javax.inject.Provider<com.solnonia.vtlib.util.UserPermissionChecker> dateProvider, javax.inject.Provider<LoginManager> loginProvider, javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.util.AccountPropertyReader> utilsProvider, javax.inject.Provider<UserPreferenceProvider> dbProvider, javax.inject.Provider<VtDevicePreferences> prefsProvider, javax.inject.Provider<com.solnonia.vtlib.analytics.Analytics> settingsProvider) {
      return new SplashPresenterFactory(activityProvider, intentProvider, appProvider, authProvider, dateProvider, loginProvider, contextProvider, utilsProvider, dbProvider, prefsProvider, settingsProvider);
   }

   /**
    * Passes all eleven values unchanged and in the same order to
    * SplashModule.createSplashPresenter; a null result throws NullPointerException with the
    * message below.
    */
   public static Presenter provideSplashPresenter(View view, Intent intent, UserSessionManager sessionManager, AccountGeneral accountGeneral, UserPermissionChecker permissionChecker, LoginManager loginManager, Context context, AccountPropertyReader propertyReader, UserPreferenceProvider preferenceProvider, VtDevicePreferences devicePreferences, Analytics analytics) {
      return dagger.internal.Preconditions.checkNotNull(SplashModule.createSplashPresenter(view, intent, sessionManager, accountGeneral, permissionChecker, loginManager, context, propertyReader, preferenceProvider, devicePreferences, analytics), "Cannot return null from a non-@Nullable @Provides method");
   }
}
