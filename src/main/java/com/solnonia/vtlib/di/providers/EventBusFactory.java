/*
 * Supplies the EventBus from ServiceProvidersModule.provideEventBus after a null check, through
 * one shared factory instance.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class EventBusFactory implements Factory<org.greenrobot.eventbus.EventBus> {
    /**
     * The factory holds no providers or state, so this one static instance serves every caller of
     * getInstance().
     */
    private static final EventBusFactory INSTANCE = new EventBusFactory();

    @Override
    public org.greenrobot.eventbus.EventBus get() {
        return provideEventBus();
    }

    public static org.greenrobot.eventbus.EventBus provideEventBus() {
        return checkedEventBus();
    }

    public static EventBusFactory getInstance() {
        return INSTANCE;
    }

    public static org.greenrobot.eventbus.EventBus checkedEventBus() {
        return Preconditions.checkNotNull(
                ServiceProvidersModule.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
