/*
 * Drives the add-device flow through its screens. A brand and model are picked, the Wi-Fi screen
 * reads the phone's connection and a password, and the connection screen provisions and registers
 * the device; each screen then hands RESULT_OK back to its caller. Each test logs in fresh, passes
 * the errors list to syncCalls and requires it to stay empty, and RxJava hooks are reset after it.
 * The static helpers fake the Wi-Fi connection, read a screen's fragment name and arguments from
 * its intent, and build a model with a fixed name. Other tests cover out-of-order and late
 * answers, no Wi-Fi, failed provisioning, offline calls and the reset help.
 */
package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.*;
import com.example.shop.network.BaseResult;
import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.fragment.BaseWebViewFragment;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.entity.*;
import com.fx.fish.fragment.*;
import com.fx.fish.utils.DataInfo;
import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a device: brand and model, the Wi-Fi, provisioning and registering, the reset help (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupJobsTest {
    /**
     * Fixed router BSSID for the faked connection; it comes back as the second Wi-Fi parameter the
     * screens pass on, so asserts compare against it.
     */
    static final String BSSID = "aa:bb:cc:dd:ee:ff";
    /**
     * Handed to syncCalls in setUp; tests assert it is empty at their end and print it when it is
     * not.
     */
    final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        syncCalls(errors);
        login(true, "123456");
        // Every test starts on the Wi-Fi named home unless it calls wifi(null).
        wifi("home");
    }

    @After
    public void tearDown() {
        // Removes any RxJava hook a test installed, such as the single assembly hook of the
        // offline case, so it cannot reach the next test.
        RxJavaPlugins.reset();
    }

    /** The phone's Wi-Fi connection: the network named ssid, or none (null). */
    static void wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's WifiManager shadow checks ACCESS_WIFI_STATE when the connection info is
        // read, so the permission is granted before the connection is set.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // null clears the connection, which the Wi-Fi screen treats as no Wi-Fi; otherwise the
        // SSID goes in as raw bytes and the BSSID is always the fixed one.
        shadowOf(wm).setConnectionInfo(ssid == null ? null : new WifiInfo.Builder().setSsid(ssid.getBytes()).setBssid(BSSID).build());
    }

    static Bundle args(Intent i) {
        // The fragment arguments a screen intent carries under the base library's bundle key; null
        // when the intent has none.
        return i.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE());
    }

    static String screen(Intent i) {
        // The class name of the fragment an intent opens, used to check which screen was started.
        return i.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME());
    }

    static DeviceInfo model(String id) {
        // A bare model with only an id and a fixed display name, enough to pass as the info
        // argument of the Wi-Fi and connection screens.
        DeviceInfo m = new DeviceInfo();
        m.setId(id);
        m.setName("智能加热棒");
        return m;
    }

    /** Ticks the "lights flash" box and presses "next": ESP-Touch, then the server call. */
    static void provision(Activity a) {
        TextView next = v(a, "next");
        // Next starts disabled and only enables once the box is ticked; both states are asserted.
        assertFalse(next.isEnabled());
        ((CheckBox) v(a, "checkbox")).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        // Waits until the screen finishes, whether provisioning succeeds or fails; callers then
        // read its result code.
        until(a::isFinishing);
    }

    @Test
    public void addDeviceFromBrandAndModelThroughWifiAndProvisioning() {
        String[] ids = {"m5", "m4"}; // the second brand's heater, then its lamp, on the same Wi-Fi
        // Two passes through the whole flow: pass g picks child 0 of group g in the second brand,
        // so pass 0 ends on m5 and pass 1 on m4.
        for (int g = 0; g < 2; g++) {
            Activity add = open(AddDeviceFragment.class, null);
            LinearLayout brands = v(add, "mBrandRootLayout");
            ExpandableListView models = v(add, "expandedList");
            // Before any tap the first brand is selected and its groups are listed.
            assertEquals("海川", ((TextView) brands.getChildAt(0)).getText().toString());
            assertEquals(2, brands.getChildCount());
            assertEquals(3, models.getExpandableListAdapter().getGroupCount()); // the first brand's heater, pump, lamp
            brands.getChildAt(1).performClick();
            idle();
            assertEquals(2, models.getExpandableListAdapter().getGroupCount()); // the second brand's heater and lamp
            assertEquals("加热棒", ((SimpleItem) models.getExpandableListAdapter().getChild(0, 0)).getTitle());
            // getPackedPositionForChild(g, 0) packs group g, child 0, and getFlatListPosition
            // turns it into the row index performItemClick expects.
            models.performItemClick(null, models.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
            IntentForResult toWifi = shadowOf(add).getNextStartedActivityForResult();
            assertEquals(WifiConnectionFragment.class.getName(), screen(toWifi.intent));
            assertEquals(ids[g], ((DeviceInfo) args(toWifi.intent).getSerializable("info")).getId());

            Activity wifi = open(toWifi.intent);
            assertEquals("home", ((Spinner) v(wifi, "spinner")).getAdapter().getItem(0));
            ((EditText) v(wifi, "wifiPassword")).setText("secret12");
            v(wifi, "next").performClick();
            IntentForResult toConnect = shadowOf(wifi).getNextStartedActivityForResult();
            // The Wi-Fi parameters go on as SSID, BSSID, password and a trailing "1", in that
            // order.
            assertArrayEquals(new String[]{"home", BSSID, "secret12", "1"}, args(toConnect.intent).getStringArray("wifi_params_key"));

            Activity connect = open(toConnect.intent);
            provision(connect);
            assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
            assertEquals("设备添加成功", ShadowToast.getTextOfLatestToast());
            // receiveResult feeds the child's RESULT_OK back; each caller must then finish with
            // RESULT_OK itself so the whole chain closes.
            shadowOf(wifi).receiveResult(toConnect.intent, Activity.RESULT_OK, null);
            assertTrue(wifi.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
            shadowOf(add).receiveResult(toWifi.intent, Activity.RESULT_OK, null);
            assertTrue(add.isFinishing());
        }
        // Read back from the server once both passes are done.
        List<DeviceInfo> added = API.GetUserEquipment().blockingFirst().getData().getDataInfo();
        assertEquals(2, added.size()); // two devices on one Wi-Fi are two devices
        Set<String> macs = new HashSet<>();
        for (DeviceInfo d : added) {
            DeviceDetail detail = API.getUserEquipmentInfo(d.getUserEquipmentId()).blockingFirst().getData().getDataInfo().get(0);
            assertEquals("home", detail.getWifiName());
            assertEquals(12, detail.getMacAddress().length()); // the device's own MAC from ESP-Touch, not the router's
            macs.add(detail.getMacAddress());
        }
        // Two distinct MACs: each provisioning registered its own device instead of reusing one.
        assertEquals(2, macs.size());
        // The device home list shows both devices.
        RecyclerView home = v(open(DeviceHomeFragment.class, null), "mListView");
        assertEquals(2, home.getAdapter().getItemCount());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void modelListsShowTheLastTappedBrandAndLateAnswersDoNotCrash() {
        // With Held, each call of the app waits until the test releases it by its index, counted
        // from 0 in the order the calls are made, as the comments below number them.
        Held held = new Held();
        Activity add = open(AddDeviceFragment.class, null); // call 0: the brands
        held.answer(0); // call 1: the first brand's models
        LinearLayout brands = v(add, "mBrandRootLayout");
        brands.getChildAt(1).performClick(); // call 2: the second brand's, before the first brand's answer
        // The second brand's answer comes before the first brand's stale one; the list must still
        // show the brand tapped last.
        held.answer(2);
        held.answer(1);
        ExpandableListView models = v(add, "expandedList");
        assertEquals(2, models.getExpandableListAdapter().getGroupCount()); // the second brand's heater and lamp only
        assertEquals("加热棒", ((SimpleItem) models.getExpandableListAdapter().getChild(0, 0)).getTitle());

        brands.getChildAt(0).performClick(); // call 3: an answer with a model that has no picture
        // The held call is run directly to get its real answer, which is edited before the waiting
        // subscriber receives it.
        BaseResult<DataInfo<DeviceGroup>> answer = (BaseResult<DataInfo<DeviceGroup>>) held.calls.get(3).blockingGet();
        answer.getData().getDataInfo().get(0).getChildList().get(0).setImageUrl(null);
        // Delivers the edited answer as if call 3 had completed; the list must still fill its
        // three groups despite the null image URL.
        held.answers.get(3).onSuccess(answer);
        idle();
        assertEquals(3, models.getExpandableListAdapter().getGroupCount());

        ActivityController<AppFragmentActivity> left = start(AddDeviceFragment.class, null); // call 4: the brands
        ActivityController<AppFragmentActivity> left2 = start(AddDeviceFragment.class, null); // call 5: the brands again
        held.answer(5); // call 6: the first brand's models
        left.pause().stop().destroy(); // both screens are left before their answers
        left2.pause().stop().destroy();
        // These answers land on destroyed screens; anything they throw would show up in errors.
        held.answer(4);
        held.answer(6);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void wifiWithoutConnectionDoesNotGoOn() {
        wifi(null);
        Activity a = open(WifiConnectionFragment.class, b("info", model("m1")));
        // With no connection the screen warns as soon as it opens.
        assertEquals("未检测到wifi连接", ShadowToast.getTextOfLatestToast());
        v(a, "next").performClick();
        // No next screen is started without a Wi-Fi connection.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void provisioningShowsHelpAndBuyAndResetsAnExistingDevice() {
        // An existing device with a known MAC, registered before the screen opens, gives the reset
        // flow an entry to update.
        API.addUserEquipment("m1", "0123456789ab", "old").blockingFirst();
        DeviceInfo device = API.GetUserEquipment().blockingFirst().getData().getDataInfo().get(0);
        // reset true with the existing device's info: provisioning updates this device instead of
        // adding one.
        Activity a = open(DeviceConnectionFragment.class, b("info", device, "reset", true, "wifi_params_key", new String[]{"home", BSSID, "pw", "1"}));
        assertEquals("智能加热棒", ((TextView) v(a, "navTitle")).getText().toString());
        ImageView help = v(a, "resetBg");
        // The help picture arrives later, so the test waits for a drawable before asserting.
        until(() -> help.getDrawable() != null);
        assertNotNull(help.getDrawable());
        TextView buy = v(a, "navRightText");
        assertEquals("购买", buy.getText().toString());
        buy.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(BaseWebViewFragment.class.getName(), screen(web));
        // The buy link ends with the model's page path, built from the model id m1.
        assertTrue(args(web).getString("url").endsWith("/page/model/m1"));
        provision(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        DeviceDetail detail = API.getUserEquipmentInfo(device.getUserEquipmentId()).blockingFirst().getData().getDataInfo().get(0);
        assertEquals("home", detail.getWifiName());
        // The old MAC is replaced while the device count below stays one: the reset updated the
        // existing entry.
        assertNotEquals("0123456789ab", detail.getMacAddress());
        assertEquals(1, API.GetUserEquipment().blockingFirst().getData().getDataInfo().size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void provisioningFailureOpensResetHelpAndNetworkErrorsDoNotCrash() {
        // The empty SSID in the Wi-Fi parameters is what makes this provisioning attempt fail.
        Activity a = open(DeviceConnectionFragment.class, b("info", model("m1"), "wifi_params_key", new String[]{"", BSSID, "pw", "1"}));
        provision(a); // ESP-Touch with no network: no device answers
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        // On failure the screen opens the reset help and finishes with RESULT_CANCELED.
        assertEquals(DeviceResetFragment.class.getName(), screen(shadowOf(a).getNextStartedActivity()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // From here every assembled Single is swapped for one failing with IOException;
        // SingleError passes through unchanged, since Single.error itself goes through the hook
        // and would otherwise be wrapped again without end.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof io.reactivex.internal.operators.single.SingleError ? s : Single.error(new IOException("offline")));
        Activity offline = open(DeviceConnectionFragment.class, b("info", model("m1"), "wifi_params_key", new String[]{"home", BSSID, "pw", "1"}));
        ((CheckBox) v(offline, "checkbox")).setChecked(true);
        v(offline, "next").performClick();
        until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the progress dialog closes on the error
        // A network error does not finish the screen.
        assertFalse(offline.isFinishing());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void resetHelpProvisionsAndTheResultReachesTheCaller() {
        Bundle given = b("info", model("m3"), "wifi_params_key", new String[]{"home", BSSID, "pw", "1"});
        Activity connect = open(DeviceConnectionFragment.class, given);
        // Tapping the light status view opens the reset info screen for a result.
        v(connect, "lightStatusView").performClick();
        IntentForResult toReset = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(DeviceResetInfoFragment.class.getName(), screen(toReset.intent));
        Activity reset = open(toReset.intent);
        assertEquals("设备重置", ((TextView) v(reset, "navTitle")).getText().toString());
        assertEquals("智能加热棒", ((TextView) v(reset, "deviceNameView")).getText().toString());
        assertEquals("购买", ((TextView) v(reset, "navRightText")).getText().toString());
        // The reset info screen provisions on its own and finishes with RESULT_OK; the model m3 it
        // was given is the one registered.
        provision(reset);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertEquals("m3", API.GetUserEquipment().blockingFirst().getData().getDataInfo().get(0).getId());
        // Forwarding that result makes the connection screen finish with RESULT_OK in turn.
        shadowOf(connect).receiveResult(toReset.intent, Activity.RESULT_OK, null);
        assertTrue(connect.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode()); // so the Wi-Fi and add screens close too
    }
}
