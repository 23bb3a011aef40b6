package com.solnonia.vtlib.app;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.leakcanary.WatchExecutor;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

/**
 * The app as the Robolectric tests build it (Robolectric takes this class in place of the manifest's
 * VtApplication): LeakCanary is installed watching nothing, since a heap dump that it starts in one
 * test ends after that test and kills its thread under the tests that follow. The screens and services that
 * earlier tests left registered on the process's EventBus are unregistered, so they don't answer this test's events.
 */
public class TestVtApplication extends VtApplication {
    @Override
    public void onCreate() {
        if (LeakCanary.installedRefWatcher() == RefWatcher.DISABLED) {
            LeakCanary.refWatcher(this).watchExecutor(WatchExecutor.NONE).buildAndInstall();
        }
        EventBus bus = EventBus.getDefault();
        Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) bus.unregister(subscriber);
        super.onCreate();
    }
}
