/*
 * Supplies AssetStatusDbHelper instances from ProvidersModule.provideAssetStatusDbHelper, taking
 * the context from the stored provider at the moment get() or provideInstance is called.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.AssetStatusDbHelper;
import javax.inject.Provider;

public final class DatabaseFactory implements Factory<AssetStatusDbHelper> {
  private final Provider<Context> contextProvider;

  public DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetStatusDbHelper get() {
    return provideDatabase(contextProvider.get());
  }

  public static AssetStatusDbHelper provideInstance(Provider<Context> contextProvider) {
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseFactory create(Provider<Context> contextProvider) {
    // Only stores the provider; the context is not requested here.
    return new DatabaseFactory(contextProvider);

  }

  public static AssetStatusDbHelper provideDatabase(Context context) {
    // checkNotNull throws NullPointerException with this message if the module hands back null.
    return Preconditions.checkNotNull(ProvidersModule.provideAssetStatusDbHelper(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
