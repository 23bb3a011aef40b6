/*
 * Gathers shared dependencies for form and report builders. It pulls the app component, account
 * property reader, device preferences and user session from the application singleton, builds a
 * layout inflater from the given context, and exposes them through getters. Subclasses put their
 * work in prepare.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.view.LayoutInflater;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.AccountPropertyReader;

import java.io.FileNotFoundException;

public class FormBaseController {
   private final AppComponent appComponent;
   private final AccountPropertyReader accountPropertyUtil;
   private final Context appContext;
   private final VtDevicePreferences devicePrefs;
   private final IUserSession userSession;
   private final LayoutInflater layoutInflater;

   public final AppComponent getAppComponent() {
      return this.appComponent;
   }

   public final AccountPropertyReader getAccountPropertyUtil() {
      return this.accountPropertyUtil;
   }

   public final Context getAppContext() {
      return this.appContext;
   }

   public final IUserSession getUserSession() {
      return this.userSession;
   }

   public final LayoutInflater getLayoutInflater() {
      return this.layoutInflater;
   }

   public final IUserPreferenceUtil getUserPreferenceUtil() {
      return this.userSession.getUserPreferenceUtil();
   }

   public FormBaseController(Context context) {
      this.appComponent = VtApplication.Companion.getInstance().getAppComponent();
      this.accountPropertyUtil = this.appComponent.getAccountPropertyUtil();
      // The inflater below is built from the given context, while appContext holds the application
      // context.
      this.appContext = context.getApplicationContext();
      this.devicePrefs = this.appComponent.getDevicePrefs();
      this.userSession = VtApplication.Companion.getInstance(context).getUserSession();
      this.layoutInflater = LayoutInflater.from(context);
      // Applies the device's chosen theme to the application context before any subclass uses it.
      this.appContext.setTheme(this.devicePrefs.getThemeResId());
   }

   /**
    * Does nothing here; subclasses override it and may throw FileNotFoundException.
    */
   public void prepare() throws FileNotFoundException {
   }
}
