package com.fx.fish;

import static com.fx.fish.DeviceSetupJobsTest.*;
import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.fx.fish.adapter.DeviceHomeAdapter;
import com.fx.baselibrary.fragment.BaseWebViewFragment;
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter;
import com.fx.fish.activity.MainActivity;
import com.fx.fish.entity.DeviceInfo;
import com.fx.fish.entity.User;
import com.fx.fish.fragment.*;
import com.fx.fish.standin.StandInServer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen and its device home (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Filled by the RxJava error handler installed in setUp. Each test asserts it is empty at the
     * end, so an error that reached RxJavaPlugins fails the test even when the screen showed
     * nothing.
     */
    final List<Throwable> errors = new ArrayList<>();
    User user;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        // The trampoline runs each task at once on the thread that schedules it, so results are in
        // place before the next assertion reads them.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setErrorHandler(errors::add);
        // The returned user is kept because the alias check compares against its id.
        user = login(true, "123456");
    }

    @After
    public void tearDown() {
        // Without the reset, the trampoline and the error handler would stay installed for every
        // later test that runs in the same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void mainScreenTabsUpdatePromptAndPushAlias() throws Exception {
        // The first row of the server's "version" catalog is changed in place; the finally block
        // restores its old version and a status of "1" because the same shared server serves the
        // other tests.
        StandInServer.Row version = StandInServer.shared().catalog("version").get(0);
        String was = version.s("AndroidVersion");
        MainActivity a = null;
        try {
            // Each turn opens a new main screen and presses back on its prompt. With "1" the press
            // dismisses it, so isShowing is false; with "2" it stays up, so the expected value is
            // true.
            for (String status : new String[]{"1", "2"}) { // "2": the update can't be put off
                // The row is set on each turn before the screen opens, so the screen reads the
                // changed values when it starts.
                version.put("AndroidVersion", "9.9");
                version.put("status", status);
                a = (MainActivity) open(MainActivity.class, null);
                Dialog d = ShadowDialog.getLatestDialog();
                assertEquals("修复已知问题", ((TextView) d.findViewById(id(a, "message"))).getText().toString());
                d.onBackPressed();
                assertEquals(status.equals("2"), d.isShowing());
            }
            // After the loop, the latest dialog is the status "2" prompt still on screen, and `a`
            // is the second activity that showed it.
            TextView update = ShadowDialog.getLatestDialog().findViewById(id(a, "positive"));
            assertEquals("立即更新", update.getText().toString());
            update.performClick();
            // getNextStartedActivity removes the intent from the shadow's queue, so a later call
            // sees only activities started after it.
            Intent download = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The view intent's data must be the download address stored in the same row.
            assertEquals(version.s("AndroidUrl"), download.getDataString());
        } finally {
            version.put("AndroidVersion", was);
            version.put("status", "1");
        }
        MainActivity m = a;
        // The alias is the user id with its hyphens removed, stored under "alias" in the "jpush"
        // preferences; mode 0 is MODE_PRIVATE.
        assertEquals(user.getUserId().replace("-", ""), m.getSharedPreferences("jpush", 0).getString("alias", null));

        ViewPager pager = v(m, "mViewPager");
        ((ViewGroup) v(m, "mBottomTabLayout")).getChildAt(1).performClick();
        until(() -> { // the pager scrolls as it is drawn, which Robolectric doesn't do: a frame each turn
            pager.computeScroll();
            return ((ViewGroup) v(m, "tabContainer")).getChildCount() > 0;
        });
        // The tab click alone does not move the pager; only after the scrolls have settled is item
        // 1 current.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((FragmentPagerItemAdapter) pager.getAdapter()).getPage(1) instanceof BookHomeFragment);
        assertTrue("the settled page loads its questions", ((ViewGroup) v(m, "tabContainer")).getChildCount() > 0);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void deviceHomeShowsAdsAndDevicesAndOpensThemByType() {
        // Three devices are seeded, with serials built from the digit in each name: "m2" gives
        // eleven zeros followed by "2", the same twelve-character form used for m4 below.
        for (String m : new String[]{"m1", "m2", "m3"}) API.addUserEquipment(m, "00000000000" + m.charAt(1), "home").blockingFirst();
        API.addEquipmentGroup("客厅").blockingFirst();
        // Building through a controller instead of open keeps the lifecycle in the test's hands,
        // so it can pause and resume the screen later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity a = c.get();
        // Page 0 of the main pager is the device home. Its banner uses the same id, mViewPager, so
        // the banner is looked up inside the page's own view rather than the activity.
        View home = ((FragmentPagerItemAdapter) ((ViewPager) v(a, "mViewPager")).getAdapter()).getPage(0).getView();
        ViewPager banner = home.findViewById(id(a, "mViewPager"));
        assertEquals(2, banner.getAdapter().getCount()); // the two ads of type 1
        banner.getChildAt(0).performClick();
        Intent ad = shadowOf(a).getNextStartedActivity();
        assertEquals(BaseWebViewFragment.class.getName(), screen(ad));
        // The ad opens in the web fragment, and the address it receives ends with the first ad's
        // path.
        assertTrue(args(ad).getString("url").endsWith("/page/ad/a1"));

        RecyclerView list = home.findViewById(id(a, "mListView"));
        // Four rows are expected with three devices and one group seeded.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] byType = {DevicesListFragment.class.getName(), HeaterFragment.class.getName(), PumpFragment.class.getName(), LampFragment.class.getName()};
        for (int i = 0; i < 4; i++) {
            // findViewHolderForAdapterPosition returns a holder only for rows that are laid out,
            // which is what the click needs here.
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            DeviceInfo d = (DeviceInfo) args(open).getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY);
            // The type id carried by the opened device picks the expected screen: a type id of "2"
            // expects PumpFragment, the third entry of byType.
            assertEquals(byType[Integer.parseInt(d.getEquipmentTypeId())], screen(open));
        }
        DeviceHomeAdapter.ViewHolder cell = (DeviceHomeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        ImageView picture = cell.itemView.findViewById(id(a, "imageView"));
        // The picture loads later, so the test waits until row 1 shows one before it changes the
        // data.
        until(() -> picture.getDrawable() != null);
        ((DeviceHomeAdapter) list.getAdapter()).getData().get(1).setImageUrl(""); // the cell reused for a device with no picture
        // Binding the same holder again stands in for the list reusing the cell. With an empty
        // image url the old picture must be cleared; otherwise the previous device's picture would
        // stay.
        list.getAdapter().onBindViewHolder(cell, 1);
        assertNull(picture.getDrawable());
        home.findViewById(id(a, "add")).performClick();
        assertEquals(AddDeviceFragment.class.getName(), screen(shadowOf(a).getNextStartedActivity()));
        home.findViewById(id(a, "navRightText")).performClick();
        assertEquals(DeviceGroupFragment.class.getName(), screen(shadowOf(a).getNextStartedActivity()));

        API.addUserEquipment("m4", "000000000004", "home").blockingFirst(); // added elsewhere, then back on the home
        // Pausing and resuming makes the home read its devices again; the row count goes from 4 to
        // 5.
        c.pause().resume();
        idle();
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(errors.isEmpty());
    }
}
