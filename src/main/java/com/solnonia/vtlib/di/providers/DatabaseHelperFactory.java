/*
 * Supplies AssetTable instances from ProvidersModule.provideAssetTable; the context provider is
 * held unresolved and asked once per get() or provideInstance call.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.AssetTable;
import javax.inject.Provider;

public final class DatabaseHelperFactory implements Factory<AssetTable> {
  private final Provider<Context> contextProvider;

  public DatabaseHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetTable get() {
    // Each call reaches the module again, so repeated get() calls share an AssetTable only if the
    // module returns the same one.
    return provideDatabaseHelper(contextProvider.get());
  }

  public static AssetTable provideInstance(Provider<Context> contextProvider) {
    return provideDatabaseHelper(contextProvider.get());
  }

  public static DatabaseHelperFactory create(Provider<Context> contextProvider) {
    return new DatabaseHelperFactory(contextProvider);

  }

  public static AssetTable provideDatabaseHelper(Context context) {
    // A null from the module ends in a NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideAssetTable(context), "Cannot return null from a non-@Nullable @Provides method");

  }

}
