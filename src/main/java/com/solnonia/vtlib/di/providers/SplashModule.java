/*
 * Static builders for the splash screen. One reads the launching Intent from a SplashFragment's
 * host activity. The other wires that Intent, the view and nine further collaborators into a
 * SplashPresenter. IntentFactory and SplashPresenterFactory call these builders and reject null
 * results.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hvat.main_activity.SplashContract.Presenter;
import com.solnonia.hvat.main_activity.SplashContract.View;
import com.solnonia.hvat.main_activity.SplashFragment;
import com.solnonia.hvat.main_activity.SplashPresenter;
import com.solnonia.vtlib.analytics.Analytics;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.account.LoginManager;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.UserPermissionChecker;

public abstract class SplashModule {
   public static Intent provideActivityIntent(SplashFragment fragment) {
      // getActivity() is null while the fragment is detached, so this must run only after
      // attachment; the Intent returned is the one the activity reports at that moment, which
      // setIntent can replace.
      Intent intent = fragment.getActivity().getIntent();
      return intent;
   }

   public static Presenter createSplashPresenter(View view, Intent intent, UserSessionManager sessionManager, AccountGeneral accountGeneral, UserPermissionChecker permissionChecker, LoginManager loginManager, Context context, AccountPropertyReader propertyReader, UserPreferenceProvider preferenceProvider, VtDevicePreferences devicePreferences, Analytics analytics) {
      return new SplashPresenter(view, intent, sessionManager, accountGeneral, permissionChecker, loginManager, context, propertyReader, preferenceProvider, devicePreferences, analytics);
   }
}
