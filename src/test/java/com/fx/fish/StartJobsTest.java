package com.fx.fish;

import static com.fx.fish.AccountJobsTest.*;
import static com.fx.fish.ScreensTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.*;
import com.asiasofti.zhiyu.R;
import com.example.shop.network.AppApiManager;
import com.fx.fish.activity.*;
import com.fx.fish.entity.User;
import com.fx.fish.standin.StandInServer;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Splash, advert with routing and token restore, first-run guide, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The Robolectric application of the current test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The preferences holding is_first_start; tests set it to false so the advert leads past the
     * guide.
     */
    SharedPreferences cache() { return app.getSharedPreferences("fish_cache", Context.MODE_PRIVATE); }

    static String configValue(String type) throws Exception {
        // Value of the first config row with the given TYPE, or null when there is none.
        for (StandInServer.Row c : StandInServer.shared().catalog("config")) if (c.s("TYPE").equals(type)) return c.s("ConfigValue");
        return null;
    }

    /** No activity started in ten seconds of the app's time. */
    void noMoreStarts() throws Exception {
        // Ten rounds of 50 ms real sleep and one second of looper time: ten seconds of the app's
        // time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashKeepsTheServiceNumberAndLeadsOnAlsoWhenPermissionsAreRefused() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The permissions of the splash's last request, which must include fine location.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).getNextStartedActivity(); // the system's permission screen
        // Every permission refused, in an array as long as the one asked.
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(1, asked, refused);
        // Refusal still leads on to the advert.
        assertEquals(AdvertisingActivity.class.getName(), started().getComponent().getClassName());
        until(splash::isFinishing);
        assertTrue(splash.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("default", Context.MODE_PRIVATE);
        // The stored service number equals the config value of TYPE "1".
        assertEquals(configValue("1"), prefs.getString("serviceNumber", ""));

        List<StandInServer.Row> config = StandInServer.shared().catalog("config");
        StandInServer.Row number = config.remove(0); // an empty answer: the kept number stays
        List<Throwable> errors = new ArrayList<>();
        // Errors thrown by answers are collected here and reset in finally along with the other
        // hooks.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            Robolectric.setupActivity(SplashActivity.class);
            ScreensTest.idleFor(500);
        } finally {
            // The row goes back at index 0 before the assertions, so later tests see the catalog
            // unchanged.
            config.add(0, number);
            RxJavaPlugins.reset();
        }
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(configValue("1"), prefs.getString("serviceNumber", ""));
    }

    @Test
    public void advertCountsDownWaitsForItsPageAndLeadsOnceToTheGuide() throws Exception {
        // The controller is kept so that the activity can later be paused and resumed.
        ActivityController<AdvertisingActivity> controller = Robolectric.buildActivity(AdvertisingActivity.class).setup();
        AdvertisingActivity ad = controller.get();
        TextView skip = ad.findViewById(R.id.mSkipButton);
        ImageView image = ad.findViewById(R.id.mAdvertisingImage);
        // The countdown starts at five.
        until(() -> skip.getText().toString().equals("跳过5"));
        assertEquals("跳过5", skip.getText().toString());
        for (int i = 0; i < 80 && image.getDrawable() == null; i++) { // Picasso hands its images over in batches, 200 ms apart
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(image.getDrawable());
        // One second after the image arrives, the count reads four.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳过4", skip.getText().toString());
        // Clicking the image opens WebViewActivity with the first advert's LINKURL.
        image.performClick();
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(StandInServer.shared().catalog("ads").get(0).s("LINKURL"), page.getStringExtra("url"));
        // Three seconds pass while the page is open, and the count stays at four.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("跳过4", skip.getText().toString());
        controller.pause().resume(); // back from the page
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳过3", skip.getText().toString());
        // The remaining seconds run out: the guide starts and is_first_start is saved as false.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(NewbieGuideActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(cache().getBoolean("is_first_start", true));
        noMoreStarts();
    }

    @Test
    public void withoutAnAdvertALoggedInUserIsRestoredOnceAndLedToMain() throws Exception {
        // Marks the first run as done, so the route skips the guide.
        cache().edit().putBoolean("is_first_start", false).commit();
        User old = login(false, "123456");
        List<StandInServer.Row> ads = StandInServer.shared().catalog("ads");
        // Removing the first advert row leaves the advertising screen with no advert.
        StandInServer.Row screenAd = ads.remove(0);
        try {
            AdvertisingActivity ad = Robolectric.setupActivity(AdvertisingActivity.class);
            // Up to 100 rounds, each sleeping 50 ms and moving the looper 7 seconds, until an
            // activity is started.
            for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS); // the count of an advert would have run out
            }
            assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
            until(ad::isFinishing);
            assertTrue(ad.isFinishing());
            noMoreStarts();
        } finally {
            // The advert row goes back at index 0 even when the steps fail.
            ads.add(0, screenAd);
        }
        User user = App.Companion.getLoginManager().getUserInfo();
        // Restoring gave a new token and restore token for the same phone user.
        assertNotEquals(old.getTokenID(), AppApiManager.INSTANCE.getTokenID());
        assertNotEquals(old.getRestoreToken(), user.getRestoreToken());
        assertEquals(old.getMobile(), user.getMobile());
        // The push alias is the user id without dashes, e.g. "ab-cd" becomes "abcd".
        assertEquals(old.getUserId().replace("-", ""), app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
    }

    @Test
    public void skipLeadsToLoginWithoutASessionOrWithALapsedOne() throws Exception {
        cache().edit().putBoolean("is_first_start", false).commit();
        // Round 0 has no session; round 1 has a session whose restore token has lapsed.
        for (int round = 0; round < 2; round++) {
            if (round == 1) { // logged in on this device, then elsewhere: the restore token here has lapsed
                User here = login(false, "123456");
                API.login(here.getMobile(), "123456", "", "Mobile").blockingFirst();
            }
            AdvertisingActivity ad = Robolectric.setupActivity(AdvertisingActivity.class);
            TextView skip = ad.findViewById(R.id.mSkipButton);
            until(() -> skip.getText().toString().equals("跳过5"));
            // Skipping leads to login in both rounds.
            skip.performClick();
            assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
            until(ad::isFinishing);
            assertTrue(ad.isFinishing());
        }
        noMoreStarts();
    }

    @Test
    public void guideHasThreePagesAndJoinsToLogin() throws Exception {
        NewbieGuideActivity guide = Robolectric.setupActivity(NewbieGuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.mViewPager);
        // Three pages; index 2 is the last one, where the join button is clicked.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        guide.findViewById(R.id.mJoinButton).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
