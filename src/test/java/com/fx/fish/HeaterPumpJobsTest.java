/*
 * Tests the heater and pump screens and the screens they open, against devices added through the
 * API for a fresh user. Taps on a device screen start child screens for a result; follow opens the
 * started intent in AppFragmentActivity and remembers it in last, and back hands the child's
 * result code and intent to the parent under that request code, so follow must come before back.
 * Tests check what the screens show, what the server config holds afterwards and the toasts, and
 * some run with calls held, failed or offline to check that nothing breaks.
 */
package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.*;
import com.bigkoo.pickerview.lib.WheelView;
import com.fx.baselibrary.BaseConstant;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.entity.*;
import com.fx.fish.fragment.*;
import com.fx.fish.widget.Wheel;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Heater, alarm range, set temperature, time slots, pump, device details and alarm messages, run through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HeaterPumpJobsTest {
    /**
     * Gives each test its call setup and an errors list the tests can assert empty.
     */
    @Rule public final SyncCalls calls = new SyncCalls();
    /**
     * Set in setUp from the user's two devices.
     */
    DeviceInfo heater, pump;
    /**
     * The intent and request code of the screen follow opened last; back needs it.
     */
    ShadowActivity.IntentForResult last;

    @Before
    public void setUp() throws Exception {
        login(true, "123456");
        API.addUserEquipment("m1", "AA:BB:CC:00:00:01", "home").blockingFirst();
        API.addUserEquipment("m2", "AA:BB:CC:00:00:02", "home").blockingFirst();
        // The device of equipment type "1" becomes heater and any other becomes pump; with only m1
        // and m2 added, each field gets one.
        for (DeviceInfo d : devices()) if ("1".equals(d.getEquipmentTypeId())) heater = d; else pump = d;
    }

    static List<DeviceInfo> devices() { return API.GetUserEquipment().blockingFirst().getData().getDataInfo(); }
    static void click(View view) { view.performClick(); idle(); }
    static void click(Activity a, String name) { click(v(a, name)); }
    /**
     * Looks up id options1 by name in the app's package, so each container is expected to hold one
     * wheel with that id.
     */
    static WheelView wheel(View container) { return container.findViewById(container.getResources().getIdentifier("options1", "id", container.getContext().getPackageName())); }
    /**
     * Searches under root instead of the activity, for views inside dialogs and list rows.
     */
    static View in(View root, Activity a, String name) { return root.findViewById(id(a, name)); }

    /** Opens the screen the last click started, in AppFragmentActivity. */
    Activity follow(Activity from) {
        last = shadowOf(from).getNextStartedActivityForResult();
        // setup() takes the activity through create, start and resume; idle then lets its first
        // calls answer.
        Activity a = Robolectric.buildActivity(AppFragmentActivity.class, last.intent).setup().get();
        idle();
        return a;
    }

    /** Hands the child's result back to the screen that started it. */
    void back(Activity from, Activity child) {
        // Delivers the child's result code and intent, as the platform does when the child
        // finishes.
        shadowOf(from).callOnActivityResult(last.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    @Test
    public void heaterShowsItsConfigAndSavesTheTimerSwitch() {
        Activity h = open(HeaterFragment.class, b("device_data_key", heater));
        // The screen shows the heater's loaded config: water 26℃, room 20℃, alarm range 22-30℃.
        assertEquals("26℃", text(h, "currentTempBigView"));
        assertEquals("缸内温度:26℃", text(h, "currentTempView"));
        assertEquals("室温:20℃", text(h, "indoorTempView"));
        assertEquals("已开启", text(h, "deviceStatusView"));
        assertEquals("22℃ - 30℃", text(h, "tempConfigValueView"));
        assertEquals("生态模式", text(h, "currentTimeTemp"));
        assertEquals("故障报警", text(h, "warnCountView"));
        click(h, "timeSwitch");
        // Read back from the server: the timer is on and the set temperature still 26.
        DeviceConfig c = config(heater);
        assertEquals(1, c.isOpenTimeSet());
        assertEquals("26", c.getTempSet());
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heaterSaveOrLoadFailingShowsTheSavedConfigAndDoesNotCrash() {
        Held held = new Held();
        Activity h = open(HeaterFragment.class, b("device_data_key", heater));
        // Call 0 is the config load when the screen opens.
        held.answer(0);
        click(h, "timeSwitch"); // call 1: the save, which fails
        held.fail(1);
        // A failed save toasts and reloads the saved config as call 2, which turns the switch back
        // off.
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        held.answer(2); // the saved config is read again: the timer is off
        assertFalse(((SwitchCompat) v(h, "timeSwitch")).isChecked());

        start(HeaterFragment.class, b("device_data_key", heater)).pause().stop().destroy(); // left before its config came
        // Its load fails after the screen is destroyed; the errors list must stay empty.
        held.fail(3);
        assertTrue(calls.errors.toString(), calls.errors.isEmpty());
    }

    @Test
    public void alarmRangeAndSetTemperatureGoBackToTheHeaterWhichSavesThem() {
        Activity h = open(HeaterFragment.class, b("device_data_key", heater));
        click(h, "tempConfigView");
        Activity r = follow(h);
        // The low wheel starts at 19℃, so item 20 - 19 = 1 picks 20℃; the high wheel starts at
        // 22℃, so item 32 - 22 = 10 picks 32℃.
        wheel(v(r, "lowContainer")).setCurrentItem(20 - 19);
        wheel(v(r, "highContainer")).setCurrentItem(32 - 22);
        click(r, "confirmBtn");
        assertTrue(r.isFinishing());
        // The heater receives the new range from the result and saves it.
        back(h, r);
        assertEquals("20℃ - 32℃", text(h, "tempConfigValueView"));
        assertEquals("20", config(heater).getWarnMinTemp());
        assertEquals("32", config(heater).getWarnMaxTemp());

        click(h, "currentTempBigView");
        Activity t = follow(h);
        WheelView w = wheel(v(t, "container"));
        assertEquals(11, w.getMaxValue() - w.getMinValue() + 1); // 21..31: strictly inside 20..32
        // Item 28 - 21 = 7 from 21℃ picks 28℃.
        w.setCurrentItem(28 - 21);
        click(t, "confirmBtn");
        back(h, t);
        assertEquals("28℃", text(h, "currentTempBigView"));
        assertEquals("28", config(heater).getTempSet());
        // Saving the set temperature kept the new maximum.
        assertEquals("32", config(heater).getWarnMaxTemp());
    }

    @Test
    public void alarmRangeKeepsAGapOfTwoAroundEverySlotAndTheSetTemperature() {
        // A slot of 08:00-10:00 at 29℃ for the heater.
        API.addEquipmentTimeConfig(heater.getUserEquipmentId(), "08:00", "10:00", "29", "", null, -1, -1, -1, -1).blockingFirst();
        // The set temperature 26 and the stored config go in, so the range must clear both the
        // slot and the set value.
        Activity r = open(TemperatureAlarmFragment.class, b("device_user_id_key", heater.getUserEquipmentId(), "tempSet", 26, "device_config_data_key", config(heater)));
        int[][] refused = {{25, 26}, {20, 29}, {26, 31}}; // gap 1; the slot's 29 on the edge; the set 26 on the edge
        String[] said = {"最高温度与最低温度差要大于等于二", "设备设置温度不在安全范围之内", "设备设置温度不在安全范围之内"};
        for (int i = 0; i < refused.length; i++) {
            wheel(v(r, "lowContainer")).setCurrentItem(refused[i][0] - 19);
            wheel(v(r, "highContainer")).setCurrentItem(refused[i][1] - 22);
            click(r, "confirmBtn");
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
            assertFalse(r.isFinishing());
        }
        // 25..30 holds both 26 and 29 strictly inside and spans more than two, so it is accepted.
        wheel(v(r, "highContainer")).setCurrentItem(30 - 22);
        wheel(v(r, "lowContainer")).setCurrentItem(25 - 19);
        click(r, "confirmBtn");
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        // The result carries the new minimum as a string under MIN_RESULT_KEY.
        assertEquals("25", shadowOf(r).getResultIntent().getStringExtra(TemperatureAlarmFragment.Companion.getMIN_RESULT_KEY()));
    }

    /** Adds or edits a slot in the list screen's dialog. */
    int slot(Activity s, Runnable opener, int begin, int end, Integer value) {
        // opener taps either add or a row; the dialog it shows is taken as the latest one.
        opener.run();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Read before any change, so callers can check that an edited slot opens on its own value.
        int opened = ((Wheel) in(d.getWindow().getDecorView(), s, "mWheelView")).getValue();
        // The time wheels pick whole hours: item 8 is 08:00, as the test below reads back.
        wheel(in(d.getWindow().getDecorView(), s, "beginTimeSet")).setCurrentItem(begin);
        wheel(in(d.getWindow().getDecorView(), s, "endTimeSet")).setCurrentItem(end);
        // A null value keeps the one the dialog opened with.
        if (value != null) ((Wheel) in(d.getWindow().getDecorView(), s, "mWheelView")).setValue(value);
        click(in(d.getWindow().getDecorView(), s, "confirmBtn"));
        return opened;
    }

    @Test
    public void heaterTimeSlotsAreAddedEditedDeletedAndSwitchTheTimerOn() {
        Activity h = open(HeaterFragment.class, b("device_data_key", heater));
        click(h, "timeSetView");
        Activity s = follow(h);
        ListView list = v(s, "mListView");
        // Adds 08:00-10:00 at 27.
        slot(s, () -> v(s, "addControl").performClick(), 8, 10, 27);
        List<TimeSetConfig> slots = API.getUserEquipmentTimeConfig(heater.getUserEquipmentId()).blockingFirst().getData().getDataInfo();
        assertEquals("08:00 10:00 27", slots.get(0).getStartTime() + " " + slots.get(0).getEndTime() + " " + slots.get(0).getTempNum());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) in(row, s, "timeView")).getText().toString().contains("08:00-10:00  27℃"));

        // an edited slot opens on its own value and keeps it
        assertEquals(27, slot(s, () -> list.performItemClick(row, 0, 0), 9, 11, null));
        slots = API.getUserEquipmentTimeConfig(heater.getUserEquipmentId()).blockingFirst().getData().getDataInfo();
        assertEquals("09:00 11:00 27 1", slots.get(0).getStartTime() + " " + slots.get(0).getEndTime() + " " + slots.get(0).getTempNum() + " " + slots.size());

        // Deletes through a freshly bound row's delete view.
        click(in(list.getAdapter().getView(0, null, list), s, "delete"));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(API.getUserEquipmentTimeConfig(heater.getUserEquipmentId()).blockingFirst().getData().getDataInfo().isEmpty());

        click(s, "navRightText"); // 确认
        // Coming back from the slot list turns the heater's timer switch on and saves it.
        back(h, s);
        assertTrue(((SwitchCompat) v(h, "timeSwitch")).isChecked());
        assertEquals(1, config(heater).isOpenTimeSet());
    }

    @Test
    public void pumpShowsAndSavesItsConfigAndOpensItsSlotsAndDetails() {
        Activity p = open(PumpFragment.class, b("device_data_key", pump));
        SeekBar power = v(p, "outputPower");
        // The power bar's progress is the output power minus 40, so 80% shows as 40; the feed
        // bar's is the interval minus 5.
        assertEquals(80 - 40, power.getProgress());
        assertEquals("当前输出:80%", text(p, "outputText"));
        assertEquals(10 - 5, ((SeekBar) v(p, "feedSeekBar")).getProgress());
        // Progress 25 means 25 + 40 = 65% output, which the save stores.
        power.setProgress(25);
        click(p, "navRightText"); // 保存
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(65, config(pump).getOutputPower());
        assertEquals(10, config(pump).getFeedIntervalTime());

        click(p, "timeSetView");
        Activity s = follow(p);
        // A pump slot's value is a percentage, so 70 is shown as 70%.
        slot(s, () -> v(s, "addControl").performClick(), 6, 7, 70);
        assertEquals("70", API.getUserEquipmentTimeConfig(pump.getUserEquipmentId()).blockingFirst().getData().getDataInfo().get(0).getTempNum());
        assertTrue(((TextView) in(((ListView) v(s, "mListView")).getAdapter().getView(0, null, null), s, "timeView")).getText().toString().endsWith("70%"));

        click(p, "productName");
        Activity d = follow(p);
        // The details screen opens and stays open.
        assertFalse(d.isFinishing());
        assertEquals("设备名称：" + pump.getName(), text(d, "deviceNameView"));
    }

    @Test
    public void deviceDetailsSwitchRenameWifiAndDelete() {
        Activity h = open(HeaterFragment.class, b("device_data_key", heater));
        click(h, "productName");
        Activity d = follow(h);
        assertEquals("设备名称：" + heater.getName(), text(d, "deviceNameView"));
        assertTrue(text(d, "detailInfoTextView").contains("mac地址：AA:BB:CC:00:00:01"));

        ((SwitchCompat) v(d, "deviceSwitch")).setChecked(false); // asks first
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.onBackPressed(); // Back does not leave the switch off and the device on
        assertTrue(ask.isShowing());
        // Confirming turns the device off.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DeviceConfig c = config(heater);
        assertEquals(0, c.isOpenWarm());
        assertEquals("26 100", c.getTempSet() + " " + c.getR()); // only the switch was sent
        // The default given is true, so false here means the result carries the off state.
        assertFalse(shadowOf(d).getResultIntent().getBooleanExtra(DeviceDetailFragment.Companion.getDEVICE_STATUS_KEY(), true));
        back(h, d); // back from the details
        assertEquals("已关闭", text(h, "deviceStatusView"));
        click(h, "productName");
        d = follow(h);

        // Renaming through the dialog updates both the screen and the server.
        click(d, "resetDeviceName");
        Dialog n = ShadowDialog.getLatestDialog();
        ((EditText) in(n.getWindow().getDecorView(), d, "nameEdit")).setText("客厅加热棒");
        click(in(n.getWindow().getDecorView(), d, "setting_action_confirm"));
        assertEquals("设备名称：客厅加热棒", text(d, "deviceNameView"));
        assertEquals("客厅加热棒", cfgName());

        click(d, "deviceSwitchWifi");
        Intent wifi = shadowOf(d).getNextStartedActivity();
        assertEquals(WifiConnectionFragment.class.getName(), wifi.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        // Switching Wi-Fi opens the Wi-Fi screen with the RESET flag true.
        assertTrue(wifi.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getBoolean(DeviceConnectionFragment.Companion.getRESET()));

        // Deleting needs the dialog's positive button; the details finish, and the heater screen
        // finishes on their result.
        click(d, "deleteDeviceBtn");
        click(in(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d, "positive"));
        assertTrue(d.isFinishing());
        back(h, d);
        assertTrue(h.isFinishing());
        // The heater is gone from the user's devices.
        for (DeviceInfo i : devices()) assertNotEquals(heater.getUserEquipmentId(), i.getUserEquipmentId());
    }

    /**
     * The heater's current name on the server, or null once it is gone.
     */
    String cfgName() {
        for (DeviceInfo i : devices()) if (i.getUserEquipmentId().equals(heater.getUserEquipmentId())) return i.getName();
        return null;
    }

    @Test
    public void deviceDetailsSurviveANetworkError() throws Exception {
        // The same arguments the details screen gets from a device screen: the user device id,
        // type 1 and the config.
        Bundle args = b("user_device_id_key", heater.getUserEquipmentId(), "device_type_key", 1, "deviceConfig", config(heater));
        Activity d = open(DeviceDetailFragment.class, args);
        // Everything inside runs with the calls failing.
        offline(() -> {
            click(d, "resetDeviceName");
            Dialog n = ShadowDialog.getLatestDialog();
            // Confirming the rename fails with a toast.
            click(in(n.getWindow().getDecorView(), d, "setting_action_confirm"));
            assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
            click(d, "deleteDeviceBtn");
            click(in(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d, "positive"));
            // A failed delete keeps the details open.
            assertFalse(d.isFinishing());
            Activity e = open(DeviceDetailFragment.class, args); // its details fail to load
            click(e, "deviceSwitchWifi");
            // With its details unloaded, switching Wi-Fi starts nothing.
            assertNull(shadowOf(e).getNextStartedActivity());
        });
        // Both devices remain.
        assertEquals(2, devices().size());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void alarmMessagesArePagedAndATapReadsOne() {
        for (int i = 0; i < 11; i++) { // the water (26℃) leaves the range and comes back: one alarm each time
            for (String low : new String[]{"27", "22"})
                API.updateEquipmentConfig(heater.getUserEquipmentId(), null, null, null, null, low, null, -1, 1, -1, -1, -1, -1, -1, null, null).blockingFirst();
        }
        Activity h = open(HeaterFragment.class, b("device_data_key", heater));
        assertEquals("故障报警(11)", text(h, "warnCountView"));
        click(h, "warnCountView");
        Activity m = follow(h);
        ListView list = v(m, "android:id/list");
        // The first page holds 10 messages.
        assertEquals(10, list.getAdapter().getCount());
        // The fragment in the activity's frame is itself the scroll listener.
        AbsListView.OnScrollListener paging = (AbsListView.OnScrollListener) ((FragmentActivity) m).getSupportFragmentManager()
                .findFragmentById(id(m, "fragment_activity_layout_frame_layout"));
        // SCROLL_STATE_IDLE asks for the next page; the 11 alarms plus one more message make 12.
        paging.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(12, list.getAdapter().getCount()); // and the one of its adding
        ImageView thumbnail = (ImageView) in(list.getChildAt(0), m, "iconView");
        until(() -> thumbnail.getDrawable() != null && shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1); // the device's picture
        list.getAdapter().getView(0, list.getChildAt(0), list); // bound again, the picture now in the memory cache
        assertEquals(-1, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());

        // The first message starts unread, shown by its red dot.
        Message msg = (Message) list.getAdapter().getItem(0);
        assertEquals(View.VISIBLE, in(list.getAdapter().getView(0, null, list), m, "redCircle").getVisibility());
        // Tapping marks it read and opens its detail URL in a web screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals(View.INVISIBLE, in(list.getAdapter().getView(0, null, list), m, "redCircle").getVisibility());
        Intent web = shadowOf(m).getNextStartedActivity();
        assertEquals(msg.getMsgDetailUrl(), web.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getString("url"));
    }
}
