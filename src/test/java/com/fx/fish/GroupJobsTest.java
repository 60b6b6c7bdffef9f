/*
 * Tests the device group screens against the server API. The group list adds, refreshes, opens and
 * deletes groups through a name dialog and an ok dialog; a group's screen renames it, adds devices
 * from a pick list and removes unchecked members; a group's device list opens each device's own
 * screen. Before each test the newThread scheduler becomes the trampoline and a user logs in, and
 * the hooks are reset after it. The helpers find the newest showing dialog holding a given view,
 * confirm it with optional text, seed devices and a group through the API, and read groups and
 * members back.
 */
package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.fx.baselibrary.BaseConstant;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.entity.DeviceInfo;
import com.fx.fish.fragment.*;
import in.srain.cube.views.ptr.PtrFrameLayout;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Device groups (CODEMAP jobs 31-33): the group list, a group's members, the devices of a group and the pick list. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /** A new user logged in; the app's calls run where they are subscribed, so their answers are in once the main looper is idle. */
    @Before
    public void login() throws Exception {
        com.fx.fish.standin.StandInServer.shared();
        // Only the newThread scheduler is replaced; the trampoline runs each task at once on the
        // thread that schedules it.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        ScreensTest.login(true, "123456");
    }

    @After
    public void tearDown() {
        // Restores the default scheduler handler so the trampoline does not carry into other test
        // classes.
        RxJavaPlugins.reset();
    }

    static List<DeviceInfo> groups() {
        // The current user's groups as the server reports them, read synchronously with
        // blockingFirst.
        return API.GetEquimentGroupList().blockingFirst().getData().getDataInfo();
    }

    /** The latest shown dialog holding the view named id; its ok button is "dialog_ok". */
    static Dialog dialog(Activity a, String id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards, so a fresh dialog wins over an older
        // one holding the same view id; dismissed ones fail isShowing and are skipped.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id(a, id)) != null) return shown.get(i);
        // null when no showing dialog holds the view.
        return null;
    }

    static void ok(Activity a, Dialog d, String text) {
        // A null text leaves the name field alone, for confirm dialogs without one; idle then lets
        // the resulting call and its screen update run.
        if (text != null) ((EditText) d.findViewById(id(a, "nameEdit"))).setText(text);
        d.findViewById(id(a, "dialog_ok")).performClick();
        idle();
    }

    static AdapterView<?> list(Activity a, String id) {
        return a.findViewById(id(a, id));
    }

    @Test
    public void groupsAreAddedListedRefreshedDeletedAndOpened() throws Exception {
        Activity a = open(DeviceGroupFragment.class, null);
        AdapterView<?> list = list(a, "list");
        assertEquals(0, list.getCount());
        a.findViewById(id(a, "navRightText")).performClick();
        Dialog d = dialog(a, "nameEdit");
        // An empty name is refused with a toast and the dialog stays open.
        ok(a, d, "");
        assertEquals("组名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        ok(a, d, "客厅");
        assertFalse(d.isShowing());
        assertEquals(1, list.getCount());
        assertEquals("客厅", groups().get(0).getName());
        // Idle again so the list lays out its row before the name view is read.
        idle();
        assertEquals("客厅", ((TextView) list.getChildAt(0).findViewById(id(a, "groupName"))).getText().toString());

        API.addEquipmentGroup("卧室").blockingFirst(); // added elsewhere: a pull on the list shows it
        ((PtrFrameLayout) a.findViewById(id(a, "ptr_frame"))).autoRefresh();
        for (int i = 0; i < 300; i++) { // the header's scrolling reposts itself each frame: let frames pass
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // 300 steps of 16 ms give about 4.8 s of simulated frames, one main-looper task per
            // step, so the refresh and reload can finish.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2, list.getCount());

        // Row 0 is still the first group, so its screen receives that group as deviceInfo.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupDevicesFragment.class.getName(), next.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        assertEquals("客厅", ((DeviceInfo) next.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getSerializable("deviceInfo")).getName());

        // Deleting row 0 leaves only the group added through the API.
        list.getChildAt(0).findViewById(id(a, "deleteGroup")).performClick();
        ok(a, dialog(a, "dialog_ok"), null);
        assertEquals(1, list.getCount());
        assertEquals("卧室", groups().get(0).getName());
        // a group deleted elsewhere: the server's message is shown
        API.delEquipmentGroup(groups().get(0).getUserEquipmentId()).blockingFirst();
        // The row still shows the group the server already removed, so this delete fails and the
        // server's message becomes the toast.
        list.getChildAt(0).findViewById(id(a, "deleteGroup")).performClick();
        ok(a, dialog(a, "dialog_ok"), null);
        assertEquals("设备组不存在", ShadowToast.getTextOfLatestToast());
        offlineQuietly(() -> { // no network: the failure is told, nothing breaks
            list.getChildAt(0).findViewById(id(a, "deleteGroup")).performClick();
            ok(a, dialog(a, "dialog_ok"), null);
        });
        // Neither failed delete removed the row.
        assertEquals(1, list.getCount());
    }

    /** The devices m1.. added to the user, with the group holding the first `inGroup` of them. */
    static DeviceInfo group(int devices, int inGroup) {
        // Device i gets MAC AA:BB:CC:00:01:0i, so the pattern keeps its form only up to nine
        // devices.
        for (int i = 1; i <= devices; i++) API.addUserEquipment("m" + i, "AA:BB:CC:00:01:0" + i, "home").blockingFirst();
        API.addEquipmentGroup("客厅").blockingFirst();
        // A new user has only this group, so index 0 is it.
        DeviceInfo g = groups().get(0);
        List<String> ids = new ArrayList<>();
        for (DeviceInfo d : API.GetUserEquipment().blockingFirst().getData().getDataInfo())
            if (!"0".equals(d.getEquipmentTypeId()) && ids.size() < inGroup) ids.add(d.getUserEquipmentId());
        // The ids go as one comma-separated string; with inGroup 0 no call is made.
        if (!ids.isEmpty()) API.AddEquipmentToGroup(g.getUserEquipmentId(), String.join(",", ids)).blockingFirst();
        return g;
    }

    static List<DeviceInfo> members(DeviceInfo g) {
        return API.getGroupEquipment(g.getUserEquipmentId()).blockingFirst().getData().getDataInfo();
    }

    @Test
    public void membersAreRenamedAddedFromThePickListAndRemoved() {
        // Three devices, one of them in the group.
        DeviceInfo g = group(3, 1);
        Activity a = open(GroupDevicesFragment.class, b("deviceInfo", g));
        AdapterView<?> grid = list(a, "groupDeviceList");
        assertEquals(2, grid.getCount()); // one member and the "+" cell

        a.findViewById(id(a, "modifyGroup")).performClick();
        ok(a, dialog(a, "nameEdit"), "书房");
        assertEquals("书房", ((TextView) a.findViewById(id(a, "groupName"))).getText().toString());
        assertEquals("书房", groups().get(0).getName());

        grid.getChildAt(1).findViewById(id(a, "deviceImg")).performClick(); // "+"
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Bundle args = pick.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE());
        assertEquals(DevicesListFragment.class.getName(), pick.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        // editable 1 opens the device list as a pick list.
        assertEquals(1, args.getInt("editable"));
        Activity p = Robolectric.buildActivity(AppFragmentActivity.class, pick).setup().get();
        idle();
        AdapterView<?> pickGrid = list(p, "groupDeviceList");
        assertEquals(2, pickGrid.getCount()); // the two devices not in the group
        p.findViewById(id(p, "navRightText")).performClick(); // none ticked: the server adds nothing
        idle();
        // Nothing ticked, so the pick screen stays open.
        assertFalse(p.isFinishing());
        pickGrid.getChildAt(1).findViewById(id(p, "deviceImg")).performClick(); // checks it
        View checkedRow = pickGrid.getChildAt(1); // reused for the other device, as on a scroll, then back
        CheckBox box = checkedRow.findViewById(id(p, "checkStatus"));
        // Rebinding the ticked row to the other position must clear the box, and rebinding it to
        // its own position must tick it again: the state follows the device, not the recycled
        // view.
        pickGrid.getAdapter().getView(0, checkedRow, pickGrid);
        assertFalse(box.isChecked());
        pickGrid.getAdapter().getView(1, checkedRow, pickGrid);
        assertTrue(box.isChecked());
        p.findViewById(id(p, "navRightText")).performClick();
        idle();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The picked device joined: the group now has two members.
        assertEquals(2, members(g).size());
        // Handing the pick result back makes the group screen reload its grid: two members plus
        // the add cell.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        idle();
        assertEquals(3, grid.getCount());

        grid.getChildAt(0).findViewById(id(a, "deviceImg")).performClick(); // unchecks the first member
        View uncheckedRow = grid.getChildAt(0); // reused for the second member and back: the uncheck stays
        grid.getAdapter().getView(1, uncheckedRow, grid);
        grid.getAdapter().getView(0, uncheckedRow, grid);
        assertFalse(((CheckBox) uncheckedRow.findViewById(id(a, "checkStatus"))).isChecked());
        // The second member is the one left after the first is unchecked and the change confirmed.
        String kept = members(g).get(1).getUserEquipmentId();
        a.findViewById(id(a, "navRightText")).performClick();
        idle();
        assertEquals(1, members(g).size());
        assertEquals(kept, members(g).get(0).getUserEquipmentId());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void devicesOfAGroupOpenTheirScreens() {
        DeviceInfo g = group(1, 1);
        // Opened with the group under DEVICE_DATA_KEY and no editable flag, the list is read-only
        // and hides the check boxes.
        Activity a = open(DevicesListFragment.class, b(DeviceHomeFragment.DEVICE_DATA_KEY, g));
        assertEquals("客厅", ((TextView) a.findViewById(id(a, "navTitle"))).getText().toString());
        AdapterView<?> grid = list(a, "groupDeviceList");
        assertEquals(1, grid.getCount());
        View row = grid.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(id(a, "checkStatus")).getVisibility());
        assertEquals(members(g).get(0).getName(), ((TextView) row.findViewById(id(a, "title1"))).getText().toString());
        row.findViewById(id(a, "deviceImg")).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // A heater member opens HeaterFragment, given that device under the same key.
        assertEquals(HeaterFragment.class.getName(), next.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        DeviceInfo d = (DeviceInfo) next.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY);
        assertEquals(members(g).get(0).getUserEquipmentId(), d.getUserEquipmentId());
    }
}
