package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.fragment.BaseWebViewFragment;
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter;
import com.fx.fish.activity.*;
import com.fx.fish.entity.User;
import com.fx.fish.fragment.*;
import com.fx.fish.standin.StandInServer;
import com.fx.fish.utils.crop.Crop;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User centre, profile, account changes, messages, help, feedback and update check, run through their screens. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreJobsTest {
    /**
     * JUnit applies this rule around each test of the class.
     */
    @Rule public final SyncCalls calls = new SyncCalls();

    /**
     * Read afresh on each call, so a check sees what a screen has just saved rather than an older
     * copy.
     */
    static User stored() {
        return App.Companion.getLoginManager().getUserInfo();
    }

    /**
     * Focuses the field and marks it as the activity's current focus before setting the text, as
     * after a real tap; nicknameAndEmailAreSavedWhenNoFieldHasTheFocus sets text without this to
     * cover the unfocused case.
     */
    static void type(Activity a, String id, String text) {
        EditText e = v(a, id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e); // the user tapped into it
        e.setText(text);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next start. It
     * names the fragment class from the FRAGMENT_NAME extra when one is set, otherwise the started
     * activity's class, and gives null when nothing was started.
     */
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : frag(i) != null ? frag(i) : i.getComponent().getClassName();
    }

    static String frag(Intent i) {
        return i.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME());
    }

    /**
     * The FRAGMENT_BUNDLE extra must be present, or the call throws and fails the test.
     */
    static String arg(Intent i, String key) {
        return i.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getString(key);
    }

    /**
     * Text of the most recent toast, whichever screen showed it.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void userCentreShowsTheUserAndOpensItsRows() throws Exception {
        User user = login(true, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = v(main, "mViewPager");
        // Page 4 of the main pager holds the user-centre rows clicked below; idle() lets the page
        // create its view before getPage(4).getView() is read.
        pager.setCurrentItem(4);
        idle();
        android.view.View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(4).getView();
        assertEquals(user.getEmail(), text(page, "nickName")); // no nickname, no phone: the e-mail
        // Drops the starts made during setup, so next() returns only the start caused by each row
        // click.
        shadowOf(main).clearNextStartedActivities();
        // Each pair is a view id name and the class that clicking it must start; row[0] is passed
        // as the assertion message so a failure names the row.
        String[][] rows = {{"avatar", ProfileFragment.class.getName()}, {"message", MessageConfigFragment.class.getName()},
            {"updateView", UpdateFragment.class.getName()}, {"help", HelpListFragment.class.getName()}, {"newPage", NewPageFragment.class.getName()},
            {"favorite", FavorListFragment.class.getName()}, {"yijian", OpinionActivity.class.getName()}};
        for (String[] row : rows) {
            v(page, row[0]).performClick();
            assertEquals(row[0], row[1], next(main));
        }
        // After logout the same avatar row leads to LoginActivity instead of the profile, so the
        // row chooses its target when it is clicked.
        App.Companion.getLoginManager().logout();
        v(page, "avatar").performClick();
        assertEquals(LoginActivity.class.getName(), next(main));
    }

    @Test
    public void profileChangesNicknameAndEmailAndAvatar() throws Exception {
        User user = login(false, "123456");
        FragmentActivity profile = open(ProfileFragment.class, null);
        assertEquals(user.getMobile(), text(profile, "phoneNumber"));
        assertEquals("未设置", text(profile, "nickName"));
        // nickname: opened for a result, saved with UpdateUserInfo, shown on return
        v(profile, "nickNameView").performClick();
        // The intent is kept so that its result can be returned to the profile after the nickname
        // screen closes.
        Intent started = shadowOf(profile).getNextStartedActivity();
        FragmentActivity nick = open(started);
        // A single space is refused as an empty nickname.
        type(nick, "nickNameView", " ");
        v(nick, "navRightText").performClick();
        assertEquals("昵称不能为空", toast());
        type(nick, "nickNameView", "小鱼");
        v(nick, "navRightText").performClick();
        idle();
        assertEquals("修改成功", toast());
        // The nickname screen finishes with RESULT_OK and the stored user already holds the new
        // name before the profile receives the result.
        assertTrue(nick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
        assertEquals("小鱼", stored().getNickName());
        // The profile shows the new name only once this result reaches it.
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("小鱼", text(profile, "nickName"));
        // e-mail: the address is checked, then stored
        v(profile, "emailView").performClick();
        started = shadowOf(profile).getNextStartedActivity();
        FragmentActivity mail = open(started);
        // An address with nothing after the @ is refused before any request is made.
        type(mail, "emailView", "fish@");
        v(mail, "navRightText").performClick();
        assertEquals("请输入正确的邮箱地址", toast());
        String address = user.getMobile() + "@fish.example";
        type(mail, "emailView", address);
        v(mail, "navRightText").performClick();
        idle();
        assertTrue(mail.isFinishing());
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(address, text(profile, "email"));
        // avatar: picked, cropped square, sent and the returned user stored
        String before = stored().getPhotoUrl();
        v(profile, "avatarView").performClick();
        started = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // A 30x20 PNG is written to the cache and returned as the picked image.
        File picture = new File(profile.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // A plain decode still fills outWidth and outHeight. The crop is square on the shorter
        // side, so 30x20 becomes 20x20.
        android.graphics.BitmapFactory.decodeFile(new File(profile.getCacheDir(), "crop/cropped").getPath(), o);
        assertEquals(20, o.outWidth);
        assertEquals(20, o.outHeight);
        assertNotEquals(before, stored().getPhotoUrl());
        assertTrue(stored().getPhotoUrl().startsWith(StandInServer.shared().baseUrl() + "/img/"));
        String kept = stored().getPhotoUrl();
        // A cancelled crop result is fed straight to the profile fragment; the stored photo must
        // stay as it was.
        profile.getSupportFragmentManager().getFragments().get(0).onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_CANCELED, null); // a crop cancelled
        idle();
        assertEquals(kept, stored().getPhotoUrl());
        // password row
        v(profile, "changePassword").performClick();
        assertEquals(ChangePasswordFragment.class.getName(), next(profile));
        // Logging in again reads the user back from the server, which shows that nickname, e-mail
        // and photo reached the server and not only the local store.
        User onServer = API.login(user.getMobile(), "123456", "", "Mobile").blockingFirst().getData().getInfoList().get(0);
        assertEquals("小鱼", onServer.getNickName());
        assertEquals(address, onServer.getEmail());
        assertEquals(stored().getPhotoUrl(), onServer.getPhotoUrl());
    }

    @Test
    public void nicknameAndEmailAreSavedWhenNoFieldHasTheFocus() throws Exception {
        User user = login(false, "123456");
        FragmentActivity nick = open(ChangeNicknameFragment.class, b("nickname", ""));
        ((EditText) v(nick, "nickNameView")).setText("鲤鱼");
        v(nick, "navRightText").performClick();
        idle();
        assertTrue(nick.isFinishing());
        FragmentActivity mail = open(ChangeEmailFragment.class, b("email", ""));
        ((EditText) v(mail, "emailView")).setText(user.getMobile() + "@fish.example");
        v(mail, "navRightText").performClick();
        idle();
        assertTrue(mail.isFinishing());
        // Only the nickname is checked in the stored user; the e-mail save is judged by the screen
        // closing.
        assertEquals("鲤鱼", stored().getNickName());
    }

    @Test
    public void emailRowIsClosedToEmailAccounts() throws Exception {
        login(true, "123456");
        FragmentActivity profile = open(ProfileFragment.class, null);
        v(profile, "emailView").performClick();
        // With this login the e-mail row starts nothing, so next() is null.
        assertNull(next(profile));
    }

    @Test
    public void changePasswordChecksInputAndShowsTheServersMessage() throws Exception {
        User user = login(true, "123456");
        FragmentActivity a = open(ChangePasswordFragment.class, null);
        // With every field empty, the old-password message comes first.
        v(a, "commit").performClick();
        assertEquals("旧密码不能为空", toast());
        type(a, "oldPasswordView", "123456");
        type(a, "newPasswordView", "654321");
        // The repeat differs in its last digit, which gives the mismatch message.
        type(a, "newPasswordRepeatView", "654322");
        v(a, "commit").performClick();
        assertEquals("两次输入的密码不同", toast());
        // The repeat now matches, so only the wrong old password remains; the server refuses it
        // and the screen stays open.
        type(a, "oldPasswordView", "000000");
        type(a, "newPasswordRepeatView", "654321");
        v(a, "commit").performClick();
        idle();
        assertEquals("原密码错误", toast());
        assertFalse(a.isFinishing());
        // The new password fields keep their earlier values, so only the old password changes
        // here.
        type(a, "oldPasswordView", "123456");
        v(a, "commit").performClick();
        idle();
        assertEquals("密码修改成功", toast());
        assertTrue(a.isFinishing());
        // The e-mail login with the new password succeeds, so the change reached the server.
        assertTrue(API.login(user.getEmail(), "654321", "", "Email").blockingFirst().success());
    }

    @Test
    public void messagesShowTheUnreadCountAndOpenTheList() throws Exception {
        login(true, "123456");
        FragmentActivity a = open(MessageConfigFragment.class, null);
        assertEquals("无未读消息", text(a, "value"));
        API.addUserEquipment("m1", "AA:BB:CC:00:01:01", "home").blockingFirst(); // the stand-in tells of the new device
        // The screen is opened again to read the count anew; the first instance still shows no
        // unread messages.
        a = open(MessageConfigFragment.class, null);
        assertEquals("1条未读", text(a, "value"));
        v(a, "container").performClick();
        assertEquals(MessageListFragment.class.getName(), next(a));
    }

    @Test
    public void helpListOpensTheRowsPage() throws Exception {
        login(true, "123456");
        FragmentActivity a = open(HelpListFragment.class, null);
        ListFragment list = (ListFragment) a.getSupportFragmentManager().getFragments().get(0);
        assertEquals(StandInServer.shared().catalog("help").size(), list.getListAdapter().getCount());
        // Position 1 is the second row, and its page URL ends in /page/help/h2.
        list.getListView().performItemClick(null, 1, 1);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(BaseWebViewFragment.class.getName(), frag(page));
        assertEquals(StandInServer.shared().baseUrl() + "/page/help/h2", arg(page, "url"));
    }

    @Test
    public void feedbackThanksAndCloses() {
        // Submitting with nothing typed and no login still thanks the user and closes the screen.
        FragmentActivity a = open(OpinionActivity.class, null);
        v(a, "submit").performClick();
        assertEquals("提交成功！", toast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateOffersANewerVersionOnly() throws Exception {
        login(true, "123456");
        // This row is shared across tests, so its old value is put back in the finally block
        // below.
        StandInServer.Row version = StandInServer.shared().catalog("version").get(0);
        Object old = version.get("AndroidVersion");
        try {
            version.put("AndroidVersion", "1.10"); // a longer part is newer than "1.0"
            FragmentActivity a = open(UpdateFragment.class, null);
            assertEquals("最新版本：1.10", text(a, "lastVersion"));
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            // The dialog's positive button is found by its resource name in the app's package.
            offer.findViewById(a.getResources().getIdentifier("positive", "id", a.getPackageName())).performClick();
            Intent download = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(version.get("AndroidUrl"), download.getDataString());
            offer.dismiss();
            // With "1.0" no newer version is found. Dialogs shown earlier stay counted, so a count
            // of exactly one SimpleDialog means the recheck showed no new offer.
            version.put("AndroidVersion", "1.0");
            v(a, "updateContainer").performClick();
            idle();
            assertEquals("最新版本：1.0", text(a, "lastVersion"));
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof com.fx.baselibrary.widget.SimpleDialog).count());
        } finally {
            version.put("AndroidVersion", old);
        }
    }
}
