/*
 * Dagger factory that turns a UserSessionManager provider into a StartBreakContract.Presenter.
 * Each call to get() or createDialogPresenter() reads the provider once and passes the manager to
 * DialogModule.provideDialogPresenter, so every call yields a fresh presenter.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.drivertraq.dialogs.startbreak.StartBreakContract.Presenter;
import com.solnonia.vtlib.app.UserSessionManager;

/**
 * Implements the raw Factory type, so get() is typed as Object and callers must cast the result to
 * Presenter.
 */
public final class DialogPresenterFactory implements dagger.internal.Factory {
   private final javax.inject.Provider<com.solnonia.vtlib.app.UserSessionManager> appProvider;

   @Override
   public Object get() {
      return this.createDialogPresenter();
   }

   public DialogPresenterFactory(javax.inject.Provider<UserSessionManager> appProvider) {
      this.appProvider = appProvider;
   }

   public Presenter createDialogPresenter() {
      return provideDialogPresenterFromApp(this.appProvider);
   }

   public static Presenter provideDialogPresenterFromApp(javax.inject.Provider<UserSessionManager> appProvider) {
      return provideDialogPresenter(appProvider.get());
   }

   public static DialogPresenterFactory create(javax.inject.Provider<UserSessionManager> appProvider) {
      return new DialogPresenterFactory(appProvider);
   }

   public static Presenter provideDialogPresenter(UserSessionManager sessionManager) {
      // A null from DialogModule fails here with a NullPointerException that carries this message,
      // so it never reaches the injection site.
      return dagger.internal.Preconditions.checkNotNull(DialogModule.provideDialogPresenter(sessionManager), "Cannot return null from a non-@Nullable @Provides method");
   }
}
