package com.fx.fish;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new App for every test in one process, but App.onCreate sets process-wide
 * write-once values (DelegatesExt.notNullSingleValue) and Picasso's singleton. This clears them
 * before each test's App is created, as a new process would have them.
 */
public class ResetAppState implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Field context = Class.forName("com.fx.fish.App", true, loader).getDeclaredField("context");
            context.setAccessible(true);
            if (context.get(null) == null) return; // no App made yet in this class loader
            context.set(null, null);
            for (String name : new String[] {"com.fx.baselibrary.BaseApplication", "com.fx.fish.App", "com.fx.baselibrary.util.ScreenInfo"}) {
                for (Field f : Class.forName(name, true, loader).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !f.getName().endsWith("$delegate")) continue;
                    f.setAccessible(true);
                    Object delegate = f.get(null);
                    if (delegate.getClass().getSimpleName().equals("NotNullSingleValueVar")) set(delegate, "value", null);
                }
            }
            set(Class.forName("com.squareup.picasso.Picasso", true, loader), "singleton", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }
}
