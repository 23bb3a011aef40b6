/*
 * Supplies HandlerThread objects from VbusModule.createVbusThread. It needs no inputs, so the
 * factory carries no fields beyond one shared instance.
 */
package com.solnonia.vtlib.di.providers;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HandlerThreadFactory implements Factory<HandlerThread> {

    /**
     * The factory has no state, so every create() call can return this single object.
     */
    private static final HandlerThreadFactory INSTANCE = new HandlerThreadFactory();

    public HandlerThreadFactory() {
    }

    @Override
    public HandlerThread get() {
        return resolve();
    }

    public static HandlerThread resolve() {
        return provideThread();
    }

    /**
     * A null thread from the module method throws a NullPointerException.
     */
    public static HandlerThread provideThread() {
        return Preconditions.checkNotNull(VbusModule.createVbusThread(),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    public static HandlerThreadFactory create() {
        return INSTANCE;
    }
}
