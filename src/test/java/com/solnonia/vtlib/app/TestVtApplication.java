package com.solnonia.vtlib.app;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.leakcanary.WatchExecutor;

/**
 * The app as the Robolectric tests build it (Robolectric takes this class in place of the manifest's
 * VtApplication): LeakCanary is installed watching nothing, since a heap dump that it starts in one
 * test ends after that test and kills its thread under the tests that follow.
 */
public class TestVtApplication extends VtApplication {
    @Override
    public void onCreate() {
        if (LeakCanary.installedRefWatcher() == RefWatcher.DISABLED) {
            LeakCanary.refWatcher(this).watchExecutor(WatchExecutor.NONE).buildAndInstall();
        }
        super.onCreate();
    }
}
