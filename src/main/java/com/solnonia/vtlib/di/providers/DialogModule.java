/*
 * Builds the start-break dialog presenter from the foreground session's user preference utility,
 * and DialogPresenterFactory calls it and rejects a null result.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.drivertraq.dialogs.startbreak.StartBreakPresenter;
import com.solnonia.vtlib.app.UserSessionManager;

public abstract class DialogModule {
   public static com.solnonia.drivertraq.dialogs.startbreak.StartBreakContract.Presenter provideDialogPresenter(UserSessionManager sessionManager) {
      StartBreakPresenter presenter = new StartBreakPresenter(sessionManager.requireForegroundSession().getUserPreferenceUtil());
      return presenter;
   }
}
