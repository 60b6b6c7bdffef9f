/*
 * Drives the lamp screen and the screens it opens: the light and eco template galleries, the
 * custom colour editor, the custom time slots, the template loader and the photo preview, all with
 * Robolectric. setUp logs in and registers one lamp over the API; each test opens LampFragment for
 * that lamp, clicks views looked up by resource name and follows the next started screen, then
 * checks the lamp's configuration as the API reports it. Helpers look up views by name, turn
 * NumberPicker wheels through private methods, set time wheels and write single-colour PNGs.
 */
package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;
import com.bigkoo.pickerview.lib.WheelView;
import com.fx.baselibrary.BaseConstant;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.entity.*;
import com.fx.fish.fragment.*;
import com.fx.fish.utils.crop.Crop;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lamp jobs (issue 10): the lamp screen, its photo, the light and eco galleries, custom colour and custom eco slots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is scaled on a Canvas
public class LampJobsTest {
    /**
     * Intent extra keys that carry the fragment class name and its argument bundle to
     * AppFragmentActivity.
     */
    static final String NAME = BaseConstant.Companion.getFRAGMENT_NAME(), BUNDLE = BaseConstant.Companion.getFRAGMENT_BUNDLE();
    @Rule public final SyncCalls calls = new SyncCalls();
    /**
     * The lamp registered in setUp, passed to each screen and used to read its configuration back.
     */
    DeviceInfo lamp;

    @Before
    public void setUp() throws Exception {
        login(true, "123456");
        API.addUserEquipment("m3", "AA:BB:CC:00:10:03", "home").blockingFirst();
        // get(0) is the lamp just added, because it is the only device this freshly logged-in user
        // has.
        lamp = API.GetUserEquipment().blockingFirst().getData().getDataInfo().get(0);
    }

    @Test
    public void lampScreenShowsTemplatesAndApplies() {
        Activity a = lampScreen();
        assertEquals("日光", text(a, "mFunctionLightOneOneTV"));
        assertEquals("自然", text(a, "mEcologicalSettingOneOneTV"));
        assertEquals("（自定义）", text(a, "functionLightName"));
        assertEquals("（未设置）", text(a, "ecologicalSettingName"));
        click(a, "mFunctionLightOneTwoLayout"); // 晨曦
        assertEquals("（晨曦）", text(a, "functionLightName"));
        // Applying the 晨曦 template sets the lamp's green channel to 60.
        assertEquals(60, config().getG());
        click(a, "mEcologicalSettingOneTwoLayout"); // 观赏: the timer goes on with it, the light stays
        assertEquals("（观赏）", text(a, "ecologicalSettingName"));
        assertTrue(((Checkable) v(a, "timeSwitch")).isChecked());
        // The configuration stores the timer flag as an int, 1 for on.
        assertEquals(1, config().isOpenTimeSet());
        assertEquals("（晨曦）", text(a, "functionLightName"));
        click(a, "timeSwitch");
        assertEquals(0, config().isOpenTimeSet());
        click(a, "productName");
        Intent detail = next(a, DeviceDetailFragment.class);
        // Device type 3 is what the lamp screen passes to the detail screen.
        assertEquals(3, detail.getBundleExtra(BUNDLE).getInt("device_type_key"));
        assertFalse(open(detail).isFinishing());
    }

    @Test
    public void productRowAndMoreWorkBeforeTheConfigHasLoaded() {
        // Only create and start run, not resume, so the test acts before the screen has loaded the
        // lamp's configuration.
        Activity a = Robolectric.buildActivity(AppFragmentActivity.class, screen(LampFragment.class, lampArgs())).create().start().get();
        click(a, "productName");
        next(a, DeviceDetailFragment.class);
        click(a, "mEcologicalSettingOneMoreLayout");
        next(a, LampEcologicalSettingMoreFragment.class);
    }

    @Test
    public void cameraPhotoIsSentAndTheServersImageShown() throws Exception {
        Activity a = lampScreen();
        // The temp file gets an 8x8 blue picture first, so a stale image would fail both the size
        // check and the colour check below.
        png(new File(Crop.Companion.genTmpImagePath()), Color.BLUE, 8); // an older picture in the temp file
        File shot = new File(a.getCacheDir(), "shot.png");
        png(shot, Color.GREEN, 40);
        Fragment lampFragment = ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(0);
        v(a, "navRightIcon").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled result must not show the preview dialog, even though it carries a file.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(shot))); // cancelled: nothing sent
        idle();
        assertNull(lampFragment.getChildFragmentManager().findFragmentByTag(""));
        v(a, "navRightIcon").performClick();
        pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        idle();
        ImageDialogFragment shown = (ImageDialogFragment) lampFragment.getChildFragmentManager().findFragmentByTag("");
        Bitmap image = ((BitmapDrawable) ((ImageView) shown.getView()).getDrawable()).getBitmap();
        // The 40-pixel-square shot becomes 10 pixels wide, a quarter of each side.
        assertEquals(10, image.getWidth()); // the picked photo, a quarter of its size, in the lamp's light
        int pixel = image.getPixel(5, 5);
        // The green pixel tinted by the lamp's light must stay mostly green, with little blue,
        // which rules out the stale blue picture.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.blue(pixel) < 60);
    }

    @Test
    public void lightGalleryAppliesATemplateOrOpensCustom() {
        Activity lampScreen = lampScreen();
        click(lampScreen, "mFunctionLightTwoMoreLayout");
        Activity g = open(next(lampScreen, LampViewTemplateFragment.class));
        GridView grid = v(g, "mGridView");
        assertEquals(5, grid.getAdapter().getCount()); // four templates and 自定义
        // The last cell, index 4, opens the custom colour screen; the gallery stays open, so a
        // second cell can still be clicked.
        grid.performItemClick(null, 4, 4);
        next(g, LampCustomFragment.class);
        grid.performItemClick(null, 2, 2); // 深海
        idle();
        assertTrue(g.isFinishing());
        assertEquals("深海", config().getLightViewName());
        // Applying 深海 sets green to 40 and finishes the gallery.
        assertEquals(40, config().getG());
    }

    @Test
    public void customColourLoadsPreviewsSavesAndApplies() throws Exception {
        Activity lampScreen = lampScreen();
        click(lampScreen, "mFunctionLightTwoCustomLayout");
        Activity c = open(next(lampScreen, LampCustomFragment.class));
        NumberPicker red = v(c, "r_wheel");
        // The red wheel starts at 50.
        assertEquals(50, red.getValue());
        turn(red, 80);
        Bitmap preview = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        v(c, "lampPreviewView").getBackground().draw(new Canvas(preview));
        // 204 is 80% of 255 and 127 is 50% of 255 rounded down, matching red at 80 with the other
        // channels at 50.
        assertEquals(Color.rgb(204, 127, 127), preview.getPixel(1, 1));
        assertEquals(80, config().getR());
        assertEquals(50, config().getW());
        assertEquals("自定义", config().getLightViewName());
        // The custom colour is saved on the server as well as applied, so the value read back for
        // this lamp is also 80.
        assertEquals(80, API.getCustomLightViewSetting(lamp.getUserEquipmentId()).blockingFirst().getData().getDataInfo().get(0).getR());
        click(c, "navRightText"); // 使用
        assertTrue(c.isFinishing());
    }

    @Test
    public void ecoGalleryAppliesATemplateOrOpensCustom() {
        Activity lampScreen = lampScreen();
        click(lampScreen, "mEcologicalSettingTwoMoreLayout");
        Activity g = open(next(lampScreen, LampEcologicalSettingMoreFragment.class));
        GridView grid = v(g, "mGridView");
        assertEquals(4, grid.getAdapter().getCount());
        // Index 3 is the custom cell and opens the slot editor instead of applying anything.
        grid.performItemClick(null, 3, 3);
        next(g, LampConfigFragment.class);
        grid.performItemClick(null, 2, 2); // 水草
        idle();
        assertTrue(g.isFinishing());
        assertEquals("水草", config().getTimeConfigModelName());
        // Applying an eco template switches the timer on as well.
        assertEquals(1, config().isOpenTimeSet());
    }

    @Test
    public void customSlotsAreAddedEditedAndUsed() throws Exception {
        Activity s = slotsScreen().get();
        click(s, "add");
        Dialog add = ShadowDialog.getLatestDialog();
        time(add, "beginContainer", 8, 30);
        time(add, "endContainer", 10, 0);
        // The r_wheel id is resolved through the activity, because the dialog's views share the
        // app's resource ids.
        turn(add.findViewById(id(s, "r_wheel")), 80);
        add.findViewById(id(s, "confirm")).performClick();
        idle();
        ListView list = v(s, "mListView");
        assertEquals(1, list.getAdapter().getCount());
        // Only red was turned, so the new slot's G, B and W are 0.
        assertEquals("R:80   G:0    B:0   W:0", text(row(list, 0), "value"));
        // Clicking the row opens the edit dialog, filled with that slot's values.
        list.performItemClick(row(list, 0), 0, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals(80, ((NumberPicker) edit.findViewById(id(s, "r_wheel"))).getValue());
        time(edit, "endContainer", 11, 0);
        edit.findViewById(id(s, "confirm")).performClick();
        idle();
        // Editing replaces the slot, so the count stays at one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("时段1:   08:30-11:00", text(row(list, 0), "timeView"));
        click(s, "use");
        assertTrue(s.isFinishing());
        assertEquals("自定义", config().getTimeConfigModelName());
        assertEquals(1, config().isOpenTimeSet());
    }

    @Test
    public void templateLoadsIntoTheSlotsAndASlotIsDeleted() throws Exception {
        ActivityController<AppFragmentActivity> slots = slotsScreen();
        Activity s = slots.get();
        click(s, "navRightText"); // 模式加载
        Activity t = open(next(s, LampTemplateFragment.class));
        ListView templates = v(t, "mListView");
        row(templates, 0).performClick(); // 自然
        click(t, "confirm");
        assertTrue(t.isFinishing());
        // Pausing and resuming reloads the slots after the template screen has written them.
        slots.pause().resume();
        idle();
        ListView list = v(s, "mListView");
        // The 自然 template fills in three slots.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("时段1:   06:00-09:00", text(row(list, 0), "timeView"));
        offline(() -> { // the delete lost to the network: the slot stays
            row(list, 1).findViewById(id(s, "delete")).performClick();
            idle();
        });
        // The delete failed offline, so all three slots remain.
        assertEquals(3, list.getAdapter().getCount());
        row(list, 1).findViewById(id(s, "delete")).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // The server agrees that only two slots are left.
        assertEquals(2, API.getCustomTimeConfig(lamp.getUserEquipmentId()).blockingFirst().getData().getDataInfo().size());
    }

    @Test
    public void refusalsAreShown() {
        DeviceInfo unknown = new DeviceInfo();
        unknown.setUserEquipmentId("nope");
        Bundle b = new Bundle();
        b.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, unknown);
        // An unknown device id closes the lamp screen straight away.
        assertTrue(open(LampFragment.class, b).isFinishing());
        assertEquals("设备不存在", ShadowToast.getTextOfLatestToast());
        Bundle id = new Bundle();
        id.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, lamp.getUserEquipmentId());
        Activity t = open(LampTemplateFragment.class, id);
        click(t, "confirm"); // nothing chosen
        assertEquals("请选择模式", ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());
        Activity s = slotsScreen().get();
        click(s, "add");
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(id(s, "confirm")).performClick(); // 00:00-00:00
        idle();
        assertEquals("时间段不正确", ShadowToast.getTextOfLatestToast());
        // An invalid range keeps the add dialog open for correction.
        assertTrue(add.isShowing());
    }

    Bundle lampArgs() {
        Bundle b = new Bundle();
        b.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, lamp);
        return b;
    }

    Activity lampScreen() {
        return open(LampFragment.class, lampArgs());
    }

    ActivityController<AppFragmentActivity> slotsScreen() {
        Activity lampScreen = lampScreen();
        click(lampScreen, "mEcologicalSettingOneCustomLayout");
        // The slot editor is built from the intent the lamp screen started, so it receives the
        // same arguments the app passes.
        ActivityController<AppFragmentActivity> c = Robolectric.buildActivity(AppFragmentActivity.class, next(lampScreen, LampConfigFragment.class)).setup();
        idle();
        return c;
    }

    DeviceConfig config() {
        return ScreensTest.config(lamp);
    }

    static Intent screen(Class<?> fragment, Bundle args) {
        return new Intent().putExtra(NAME, fragment.getName()).putExtra(BUNDLE, args);
    }

    /** The screen the activity opened last, checked to be the given fragment. */
    static Intent next(Activity a, Class<?> fragment) {
        // getNextStartedActivity removes the intent it returns, so calling next again checks the
        // start after that one.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(fragment.getName(), i.getStringExtra(NAME));
        return i;
    }

    static void click(Activity a, String name) {
        v(a, name).performClick();
        // Idles after the click so posted work and requests finish before the caller asserts.
        idle();
    }

    static View row(ListView list, int position) {
        // Binds a fresh row from the adapter with no view to reuse, so it reflects the current
        // data even when the list has not laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    /** Turns a wheel as a finger does: scrolling, the value changing, the wheel coming to rest. */
    static void turn(NumberPicker wheel, int value) throws Exception {
        // Both methods are private in NumberPicker, so they are fetched by reflection and made
        // accessible.
        Method state = NumberPicker.class.getDeclaredMethod("onScrollStateChange", int.class);
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        state.setAccessible(true);
        set.setAccessible(true);
        state.invoke(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Passing true makes the picker notify its value-change listener, as a real turn does.
        set.invoke(wheel, value, true);
        // Ending in the idle scroll state runs any listener that waits for the wheel to stop.
        state.invoke(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    static void time(Dialog d, String container, int hour, int minute) {
        // Looks up the named container, then its hour wheel (options1) and minute wheel
        // (options2), all by resource name.
        View c = d.findViewById(d.getContext().getResources().getIdentifier(container, "id", d.getContext().getPackageName()));
        ((WheelView) c.findViewById(d.getContext().getResources().getIdentifier("options1", "id", d.getContext().getPackageName()))).setCurrentItem(hour);
        ((WheelView) c.findViewById(d.getContext().getResources().getIdentifier("options2", "id", d.getContext().getPackageName()))).setCurrentItem(minute);
    }

    static void png(File f, int color, int side) throws Exception {
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // Fills the whole square with one colour, so any pixel shows which file was loaded.
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
