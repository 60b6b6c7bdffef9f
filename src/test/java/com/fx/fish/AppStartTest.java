package com.fx.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import cn.jpush.android.api.JPushInterface;
import com.fx.baselibrary.util.Foreground;
import com.squareup.picasso.Picasso;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startUpSetsUpServicesAndPushConnects() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.Companion.getContext());
        assertNotNull(App.Companion.getLocationManager());
        assertFalse(App.Companion.getLoginManager().hasLogin());
        assertNotNull(Foreground.Companion.get());
        assertNotNull(Picasso.with(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
    }
}
