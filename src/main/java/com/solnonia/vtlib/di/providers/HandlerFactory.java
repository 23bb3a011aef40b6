/*
 * Supplies the Handler returned by VbusModule.provideVbusHandler. On each get() it takes a
 * HandlerThread from threadProvider and passes it on. HandlerThreadFactory in this package
 * produces a HandlerThread of that type, and the Handler itself feeds VbusServiceFactory.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;
import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class HandlerFactory implements Factory<Handler> {

    private final Provider<HandlerThread> threadProvider;

    public HandlerFactory(Provider<HandlerThread> threadProvider) {
        this.threadProvider = threadProvider;
    }

    @Override
    public Handler get() {
        return resolve(threadProvider);
    }

    public static Handler resolve(Provider<HandlerThread> threadProvider) {
        return provideHandler(threadProvider.get());
    }

    /**
     * If provideVbusHandler returns null, checkNotNull throws a NullPointerException with the
     * message instead of passing null to dependents.
     */
    public static Handler provideHandler(HandlerThread thread) {
        return Preconditions.checkNotNull(VbusModule.provideVbusHandler(thread),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    public static HandlerFactory create(Provider<HandlerThread> threadProvider) {
        return new HandlerFactory(threadProvider);
    }
}
