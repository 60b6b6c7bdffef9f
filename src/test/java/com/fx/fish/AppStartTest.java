/*
 * Checks the application's start-up: the running App is the one App.Companion hands out, a
 * foreground activity starts location, a good fix is kept while a later failed one is ignored, and
 * once the main looper is idle the push client has a registration ID and has reported its
 * connection.
 */
package com.fx.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import cn.jpush.android.api.JPushInterface;
import com.amap.api.location.AMapLocation;
import com.fx.baselibrary.activity.BaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The Robolectric test application, cast to App; the cast throws if the manifest names another
     * Application class.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void startUpSetsUpLocationLoginAndPush() {
        assertSame(app, App.Companion.getContext());
        App.Companion.setJPUSH_CONNECT(false); // an earlier test's App set it; the push client reports its connection to this one
        Robolectric.buildActivity(BaseActivity.class).setup(); // comes to the foreground: location starts
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setErrorCode(0);
        App.Companion.getLocationManager().onLocationChanged(fix);
        AMapLocation failed = new AMapLocation("gps");
        failed.setErrorCode(12);
        App.Companion.getLocationManager().onLocationChanged(failed);
        // The failed fix came last, so these pass only if a non-zero error code leaves the earlier
        // coordinates in place.
        assertEquals(31.2, App.Companion.getLocationManager().getLatitude(), 1e-9);
        assertEquals(121.5, App.Companion.getLocationManager().getLongitude(), 1e-9);
        // Drains the main looper so posted start-up work has run before the push checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        assertTrue(App.Companion.getJPUSH_CONNECT());
    }
}
