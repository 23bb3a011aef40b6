/*
 * Dagger factory that supplies the Intent of the activity hosting a SplashFragment. Each get()
 * reads the fragment provider once and passes the fragment to SplashModule.provideActivityIntent,
 * so the Intent is looked up again on every call rather than stored.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Intent;

import com.solnonia.hvat.main_activity.SplashFragment;

public final class IntentFactory implements dagger.internal.Factory {
   private final javax.inject.Provider<SplashFragment> activityProvider;

   @Override
   public Object get() {
      return this.createIntent();
   }

   public IntentFactory(javax.inject.Provider<SplashFragment> activityProvider) {
      this.activityProvider = activityProvider;
   }

   public Intent createIntent() {
      return provideIntentFromProvider(this.activityProvider);
   }

   public static Intent provideIntentFromProvider(javax.inject.Provider<SplashFragment> activityProvider) {
      return provideIntent(activityProvider.get());
   }

   public static IntentFactory create(javax.inject.Provider<SplashFragment> activityProvider) {
      return new IntentFactory(activityProvider);
   }

   /**
    * The fragment must already be attached, because SplashModule reads the Intent through
    * getActivity(); a null Intent from that activity throws here.
    */
   public static Intent provideIntent(SplashFragment fragment) {
      return dagger.internal.Preconditions.checkNotNull(SplashModule.provideActivityIntent(fragment), "Cannot return null from a non-@Nullable @Provides method");
   }
}
