/*
 * Robolectric tests of the test menu, its demo screens and dialogs, the web page screens, and the
 * handling of JPush broadcasts. clickMenu clicks a menu row by its label and hands back the latest
 * dialog. Started activities are read from the shadows: some by peeking, which leaves the intent
 * queued so it can be opened later, and others by taking it. notificationOpened sends the
 * broadcast the push client would send and returns whatever activity the app starts in reply.
 */
package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static com.fx.fish.UserCentreJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;
import com.fx.baselibrary.fragment.BaseWebViewFragment;
import com.fx.fish.activity.*;
import com.fx.fish.entity.User;
import com.fx.fish.fragment.*;
import com.fx.fish.utils.BaseApi;
import com.github.mikephil.charting.charts.BarChart;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The test menu and its demo screens, web pages, and push notifications driven as the push client sends them. */
@RunWith(RobolectricTestRunner.class)
public class MenuWebPushJobsTest {
    /**
     * JUnit applies this rule around each test method of the class.
     */
    @Rule public final SyncCalls calls = new SyncCalls();

    /**
     * Clicks every row whose adapter item equals the label (duplicates would each be clicked),
     * lets queued work run, and returns ShadowDialog's latest dialog. If the click shows no
     * dialog, that can be one left from an earlier click.
     */
    static Dialog clickMenu(FragmentActivity menu, String label) {
        ListView list = ((ListFragment) menu.getSupportFragmentManager().getFragments().get(0)).getListView();
        // performItemClick is given no view; position and id are both the row index, which is
        // enough for the list's item-click listener.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void testMenuOpensEachEntrysScreen() throws Exception {
        login(true, "123456");
        FragmentActivity menu = open(NewPageFragment.class, null);
        Object[][] entries = {{"登录", LoginActivity.class}, {"账号安全验证", AccountSecurityFragment.class}, {"个人资料", ProfileFragment.class},
            {"更新", UpdateFragment.class}, {"故障列表", FaultListFragment.class}, {"加热棒", HeaterFragment.class}, {"紧急求助", HelpFragment.class},
            {"密码修改", ChangePasswordFragment.class}, {"昵称修改", ChangeNicknameFragment.class}, {"选择设备", AddDeviceFragment.class},
            {"故障报警", AlarmInfoFragment.class}, {"设备异常", DeviceErrorFragment.class}};
        // The menu holds two rows besides the entries checked here; testMenuDialogs clicks the two
        // dialog rows.
        assertEquals(entries.length + 2, ((ListFragment) menu.getSupportFragmentManager().getFragments().get(0)).getListAdapter().getCount());
        List<Intent> opened = new ArrayList<>();
        for (Object[] e : entries) {
            clickMenu(menu, (String) e[0]);
            // Peeking leaves the intent queued, so next(menu) can still check the class, while the
            // peeked intent is kept so the screen can be opened below.
            opened.add(shadowOf(menu).peekNextStartedActivity());
            // The entry's label doubles as the assertion message, so a failure names the row.
            assertEquals((String) e[0], ((Class<?>) e[1]).getName(), next(menu));
        }
        // the demo screens and the entries that passed no arguments
        assertTrue(open(opened.get(5)).isFinishing()); // the heater without a device closes
        FragmentActivity nick = open(opened.get(8));
        assertEquals("", text(nick, "nickNameView"));
        assertEquals(3, ((ListView) v(open(opened.get(4)), "mListView")).getAdapter().getCount());
        assertTrue(((TextView) v(open(opened.get(10)), "alarmInfoView")).getText().toString().startsWith("设备 : 森森水泵1\n时间 : 2017-3-30 12:23"));
        FragmentActivity error = open(opened.get(11));
        assertTrue(text(error, "alarmInfoView").contains("异常原因预估 : 温度计坏了"));
        // The device error chart's first data set must hold five bars.
        assertEquals(5, ((BarChart) v(error, "mChart")).getData().getDataSetByIndex(0).getValues().size());
    }

    @Test
    public void testMenuDialogs() {
        FragmentActivity menu = open(NewPageFragment.class, null);
        // This test runs without logging in first.
        Dialog hangUp = clickMenu(menu, "更多详情弹出");
        assertTrue(hangUp.isShowing());
        Dialog timer = clickMenu(menu, "开关定时弹出");
        // assertNotSame makes sure the second click opened a new dialog rather than clickMenu
        // returning the stale first one.
        assertNotSame(hangUp, timer);
        assertTrue(timer.isShowing());
        View content = timer.getWindow().getDecorView();
        for (String picker : new String[] {"beginTimeSet", "endTimeSet"}) {
            // Each of the two time setters holds an hour picker and a minute picker.
            NumberPicker hours = v(v(content, picker), "options1"), minutes = v(v(content, picker), "options2");
            // Displayed values are zero-padded: index 5 reads "05", and there are 24 hours and 60
            // minutes.
            assertEquals("05", hours.getDisplayedValues()[5]);
            assertEquals(24, hours.getDisplayedValues().length);
            assertEquals(60, minutes.getDisplayedValues().length);
        }
        ((SeekBar) v(content, "seekBar")).setProgress(5);
        assertTrue(text(content, "switchSelectedTemperatureView").contains("28"));
        ViewGroup week = v(content, "flowContainer");
        // The week container holds eight choices with the first selected; clicking the third
        // selects it and clears the first, so only one stays selected.
        assertEquals(8, week.getChildCount());
        assertTrue(week.getChildAt(0).isSelected());
        week.getChildAt(2).performClick();
        assertTrue(week.getChildAt(2).isSelected());
        assertFalse(week.getChildAt(0).isSelected());
    }

    @Test
    public void webPageBackWalksItsHistoryFirst() {
        Bundle args = new Bundle();
        String url = BaseApi.Companion.getHOST() + "/page/help/h1";
        args.putString("url", url);
        args.putString("title", "帮助");
        FragmentActivity a = open(BaseWebViewFragment.class, args);
        // The fragment's root view is the WebView itself.
        WebView web = (WebView) a.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // With two entries in the shadow's history the page can go back, so the first back press
        // goes back a page instead of closing the screen, and the title stays.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(BaseApi.Companion.getHOST() + "/page/help/h2"); // a link followed inside the page
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("帮助", text(a, "navTitle"));
        a.onBackPressed();
        // The second back press finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void advertPageShowsItsUrlAndCloses() {
        String url = BaseApi.Companion.getHOST() + "/page/ad/a0";
        // This screen takes the url straight from its intent extras, not from a fragment bundle.
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) v(a, "mWebView")).getLastLoadedUrl());
        v(a, "back").performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * The broadcast is limited to the app's package and carries the JSON as JPush's extra. Idling
     * lets the receiver run, and the activity it started is taken from the application's shadow.
     */
    static Intent notificationOpened(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra));
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedNotificationShowsItsPageOrTheMessagesThenTheMainScreen() {
        String host = BaseApi.Companion.getHOST();
        // A relative webUrl is joined to the host; an absolute one is passed through unchanged,
        // and an empty object opens the message list instead of a page.
        Intent page = notificationOpened("{\"webUrl\":\"/page/msg/1\"}");
        assertEquals(BaseWebViewFragment.class.getName(), frag(page));
        assertEquals(host + "/page/msg/1", arg(page, "url"));
        assertEquals("https://fish.example/news", arg(notificationOpened("{\"webUrl\":\"https://fish.example/news\"}"), "url"));
        FragmentActivity web = open(page);
        web.finish(); // leaving the page (Robolectric's back on a task's root activity bypasses the activity's finish())
        // Closing the opened page leads on to the main screen.
        assertEquals(MainActivity.class.getName(), next(web));
        Intent list = notificationOpened("{}");
        assertEquals(MessageListFragment.class.getName(), frag(list));
        FragmentActivity messages = open(list);
        messages.finish();
        assertEquals(MainActivity.class.getName(), next(messages));
    }

    @Test
    public void connectionMarksThePushClientAndSetsTheUsersAlias() throws Exception {
        User user = login(true, "123456"); // an e-mail account has no phone number
        Application app = RuntimeEnvironment.getApplication();
        // The flag is cleared first so that the assertion below proves the broadcast set it.
        App.Companion.setJPUSH_CONNECT(false);
        // A connection-change broadcast carrying a registration id.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_CONNECTION_CHANGE).setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "r1"));
        idle();
        assertTrue(App.Companion.getJPUSH_CONNECT());
        // The alias stored is the user id with its hyphens removed.
        assertEquals(user.getUserId().replace("-", ""), app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
    }
}
