package com.fx.fish;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Points the app of every Robolectric test at the server stand-in (system property api.host, read once by
 * BaseApi.HOST), before the test's App is made: one stand-in per sandbox class loader.
 */
public class StandInHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Class.forName("com.fx.fish.standin.StandInServer", true, Thread.currentThread().getContextClassLoader()).getMethod("shared").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
