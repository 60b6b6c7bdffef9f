package com.fx.fish;

import android.content.Context;
import com.fx.baselibrary.ext.Preference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import kotlin.LazyKt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric makes a new App for every test in one process, but App.onCreate sets process-wide
 * write-once values (DelegatesExt.notNullSingleValue) and Picasso's singleton, and objects keep the
 * preferences of the App they first saw. Before each test's App is created this clears them, as a
 * new process would have them.
 */
public class ResetAppState implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Field context = Class.forName("com.fx.fish.App", true, loader).getDeclaredField("context");
            context.setAccessible(true);
            if (context.get(null) == null) return; // no App made yet in this class loader
            // objects made once keep a Preference of the first test's App: point them at the next App's preferences
            Object unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null);
            for (String name : new String[] {"com.example.shop.network.AppApiManager", "com.fx.fish.utils.AppApi"}) {
                Class<?> c = Class.forName(name, false, loader);
                if ((Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class).invoke(unsafe, c)) continue;
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !f.getName().endsWith("$delegate")) continue;
                    f.setAccessible(true);
                    Object delegate = f.get(null);
                    if (!(delegate instanceof Preference)) continue;
                    String file = ((Preference<?>) delegate).getFileName();
                    set(delegate, "prefs$delegate", LazyKt.lazy(() -> RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)));
                }
            }
            context.set(null, null);
            // the last test's image loads finish (their transformations read BaseApplication.instance) before it is cleared
            Object picasso = field(Class.forName("com.squareup.picasso.Picasso", true, loader), "singleton").get(null);
            if (picasso != null) {
                Object dispatcher = field(picasso.getClass(), "dispatcher").get(picasso);
                ExecutorService loads = (ExecutorService) field(dispatcher.getClass(), "service").get(dispatcher);
                loads.shutdown();
                loads.awaitTermination(10, TimeUnit.SECONDS);
            }
            for (String name : new String[] {"com.fx.baselibrary.BaseApplication", "com.fx.fish.App", "com.fx.baselibrary.util.ScreenInfo"}) {
                for (Field f : Class.forName(name, true, loader).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !f.getName().endsWith("$delegate")) continue;
                    f.setAccessible(true);
                    Object delegate = f.get(null);
                    if (delegate.getClass().getSimpleName().equals("NotNullSingleValueVar")) set(delegate, "value", null);
                }
            }
            set(Class.forName("com.squareup.picasso.Picasso", true, loader), "singleton", null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        field(c, field).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
