package com.fx.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import cn.jpush.android.api.JPushInterface;
import com.amap.api.location.AMapLocation;
import com.example.shop.network.AppApiManager;
import com.fx.baselibrary.activity.BaseActivity;
import com.fx.fish.entity.User;
import com.fx.fish.utils.LoginManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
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
        assertEquals(31.2, App.Companion.getLocationManager().getLatitude(), 1e-9);
        assertEquals(121.5, App.Companion.getLocationManager().getLongitude(), 1e-9);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        assertTrue(App.Companion.getJPUSH_CONNECT());
    }

    @Test
    public void loginManagerKeepsTheUserInPreferences() {
        LoginManager login = App.Companion.getLoginManager();
        assertFalse(login.hasLogin());
        User user = new User();
        user.setMobile("13800000000");
        login.saveUserInfo(user);
        AppApiManager.INSTANCE.setTokenID("token-1");
        assertTrue(login.hasLogin());
        assertEquals("13800000000", new LoginManager().getUserInfo().getMobile());
        login.logout();
        assertFalse(login.hasLogin());
        assertNull(login.getUserInfo());
        assertEquals("", AppApiManager.INSTANCE.getTokenID());
    }

    private static Bitmap load(RequestCreator request) throws Exception {
        return Executors.newSingleThreadExecutor().submit(request::get).get();
    }

    @Test
    public void picassoLoadsImagesOverOkHttpWithItsCache() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/img.png").toString();
        Picasso picasso = Picasso.with(app);
        assertNotNull(load(picasso.load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)));
        // the image the server sent without cache rules is kept a day: it comes again from OkHttp's cache
        assertNotNull(load(picasso.load(url).memoryPolicy(MemoryPolicy.NO_CACHE)));
        assertEquals(1, server.getRequestCount());
        try {
            load(picasso.load(server.url("/missing.png").toString()));
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        server.shutdown();
    }
}
