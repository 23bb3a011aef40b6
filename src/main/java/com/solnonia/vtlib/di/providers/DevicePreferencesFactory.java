/*
 * Supplies VtDevicePreferences by resolving a Context and a SharedPreferences and handing both to
 * ServiceProvidersModule.provideVtDevicePreferences. The chain from get() down to
 * proxyDevicePreferences resolves each provider once per call. It ends in a null check, so a null
 * from the module throws a NullPointerException with the standard message.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import javax.inject.Provider;

public final class DevicePreferencesFactory implements Factory<VtDevicePreferences> {
    private final Provider<Context> context;
    private final Provider<SharedPreferences> sharedPreferences;

    public DevicePreferencesFactory(Provider<Context> context, Provider<SharedPreferences> sharedPreferences) {
        this.context = context;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public VtDevicePreferences get() {
        return getDevicePreferences();
    }

    public VtDevicePreferences getDevicePreferences() {
        return resolveDevicePreferences(context, sharedPreferences);
    }

    public static VtDevicePreferences resolveDevicePreferences(Provider<Context> context, Provider<SharedPreferences> sharedPreferences) {
        // Both providers are resolved on every call, context first; this factory caches nothing
        // between calls.
        return proxyDevicePreferences(context.get(), sharedPreferences.get());
    }

    public static DevicePreferencesFactory create(Provider<Context> context, Provider<SharedPreferences> sharedPreferences) {
        return new DevicePreferencesFactory(context, sharedPreferences);
    }

    public static VtDevicePreferences proxyDevicePreferences(Context context, SharedPreferences sharedPreferences) {
        return Preconditions.checkNotNull(ServiceProvidersModule.provideVtDevicePreferences(context, sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
