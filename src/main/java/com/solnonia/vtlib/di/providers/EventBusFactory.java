package com.solnonia.vtlib.di.providers;

/**
 * Holds no state, so one shared INSTANCE serves every caller. Each get() still delegates to
 * ServiceProvidersModule.provideEventBus.
 */
public final class EventBusFactory implements a.a.d {
    private static final EventBusFactory INSTANCE = new EventBusFactory();

    @Override
    public Object b() {
        return get();
    }

    public org.greenrobot.eventbus.c_2 get() {
        return provideEventBus();
    }

    public static org.greenrobot.eventbus.c_2 provideEventBus() {
        return checkedEventBus();
    }

    public static EventBusFactory getInstance() {
        return INSTANCE;
    }

    public static org.greenrobot.eventbus.c_2 checkedEventBus() {
        return a.a.h.a(
                ServiceProvidersModule.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
