package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.*;
import com.asiasofti.zhiyu.R;
import com.example.shop.network.AppApiManager;
import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter;
import com.fx.fish.activity.*;
import com.fx.fish.entity.User;
import com.fx.fish.fragment.*;
import com.fx.fish.standin.StandInServer;
import com.fx.fish.utils.AppApi;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, register (phone, e-mail), forgotten password and log out, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Used to build accounts the way the screens do and to check afterwards which passwords log
     * in.
     */
    static final AppApi API = AppApi.INSTANCE;
    /**
     * Kept below 90000000 so newPhone always formats it to eight digits.
     */
    static long next = System.currentTimeMillis() % 90000000L;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() throws Exception {
        // Every permission in the manifest is granted before each test, so no screen waits on a
        // permission prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * For example, with next at 1234567 this gives 13601234567, and the following call gives
     * 13601234568.
     */
    static String newPhone() { return "136" + String.format("%08d", next++); }

    /** A phone account made as the register screen makes it. */
    static String phoneUser(String password) throws Exception {
        String phone = newPhone();
        API.SendVerificationCode(phone, 1).blockingFirst();
        API.ValidateVerificationCode(phone, StandInServer.shared().code(phone)).blockingFirst();
        assertTrue(API.AddUser(phone, password).blockingFirst().success());
        return phone;
    }

    /**
     * The third argument is sent empty; type is "Mobile" or "Email", as the tests below use it.
     */
    static boolean canLogIn(String name, String pwd, String type) { return API.login(name, pwd, "", type).blockingFirst().success(); }

    /** Idles the main looper until done holds or about five seconds pass (the app's calls run on Rx threads). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, so about five seconds. This returns silently on timeout,
        // and callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity the app starts. */
    static Intent started() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Only peeks, so the intent stays queued until getNextStartedActivity takes it below.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    static void startsFragment(Intent i, Class<?> fragment) {
        // Screens open as fragments inside AppFragmentActivity, with the fragment's class name in
        // the FRAGMENT_NAME extra.
        assertEquals(AppFragmentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(fragment.getName(), i.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
    }

    static void toast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a newer toast hides an earlier one.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The alias the app saves in the "jpush" preferences, or null when none is set.
     */
    String alias() { return app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null); }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    @Test
    public void logInByPhoneKeepsTheSessionAndOpensMain() throws Exception {
        String phone = phoneUser("123456");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phoneView, phone);
        type(login, R.id.passwordView, "123456");
        click(login, R.id.loginBtn);
        // A correct login starts MainActivity and finishes the login screen.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(login.isFinishing());
        User user = App.Companion.getLoginManager().getUserInfo();
        assertEquals(phone, user.getMobile());
        // The session token must also be handed to the network layer.
        assertEquals(user.getTokenID(), AppApiManager.INSTANCE.getTokenID());
        // The alias is the user id with its dashes removed.
        assertEquals(user.getUserId().replace("-", ""), alias());
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersMessage() throws Exception {
        String phone = phoneUser("123456");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.loginBtn);
        // Empty phone ("手机号不能为空"), then empty password ("密码不能为空"), are refused on the screen; the
        // wrong password gets the server's "密码错误".
        toast("手机号不能为空");
        type(login, R.id.phoneView, phone);
        click(login, R.id.loginBtn);
        toast("密码不能为空");
        type(login, R.id.passwordView, "654321");
        click(login, R.id.loginBtn);
        toast("密码错误");
        offlineQuietly(() -> { click(login, R.id.loginBtn); idleFor(500); }); // no network: nothing breaks
        // After all refusals, no activity has started and no login is stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(App.Companion.getLoginManager().hasLogin());
    }

    @Test
    public void logInByEmailAfterTheModeSwitchWithTheEyeButton() throws Exception {
        // A fresh number makes the address unique across runs.
        String mail = newPhone() + "@example.com";
        API.emailRegister(mail, "123456").blockingFirst();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // mEmailRegister switches the mode: the first click turns the label to "邮箱账号" and hides
        // forgetPassword.
        click(login, R.id.mEmailRegister);
        assertEquals("邮箱账号", ((TextView) login.findViewById(R.id.inputName)).getText().toString());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.forgetPassword).getVisibility());
        // performClick still runs on an invisible view; the assertion below checks that it starts
        // nothing.
        click(login, R.id.forgetPassword); // no forgotten password in e-mail mode
        click(login, R.id.loginBtn);
        toast("邮箱账号不能为空");
        click(login, R.id.mEmailRegister); // back to the phone number, with its phone keyboard
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) login.findViewById(R.id.phoneView)).getInputType());
        click(login, R.id.mEmailRegister);
        EditText password = login.findViewById(R.id.passwordView);
        // The eye button shows the password on the first click and hides it again on the second.
        click(login, R.id.showPWD);
        assertNull(password.getTransformationMethod());
        click(login, R.id.showPWD);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Hidden again, the field keeps the text-password input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Neither the forgetPassword click nor any other click so far has started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        type(login, R.id.emailView, mail);
        type(login, R.id.passwordView, "123456");
        click(login, R.id.loginBtn);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(mail, App.Companion.getLoginManager().getUserInfo().getEmail());
    }

    @Test
    public void registerByPhoneWithTheCodeAndTheAgreement() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.register);
        Intent i = started();
        startsFragment(i, RegisterFragment.class);
        Activity reg = open(i);
        String phone = newPhone();
        type(reg, R.id.phoneView, phone);
        // Sending a code disables resendCode and turns its label into a countdown such as
        // "60秒后重发".
        click(reg, R.id.resendCode);
        toast("发送成功");
        assertFalse(reg.findViewById(R.id.resendCode).isEnabled());
        assertTrue(((TextView) reg.findViewById(R.id.resendCode)).getText().toString().matches("\\d+秒后重发"));
        // Types whichever of 000000 and 111111 is not the real code. For example, a real code of
        // 000000 gives 111111.
        type(reg, R.id.codeView, "000000".equals(StandInServer.shared().code(phone)) ? "111111" : "000000");
        // Commit stays disabled until the agreement box is checked.
        assertFalse(reg.findViewById(R.id.commit).isEnabled());
        ((CheckBox) reg.findViewById(R.id.ruleCheckbox)).setChecked(true);
        assertTrue(reg.findViewById(R.id.commit).isEnabled());
        click(reg, R.id.commit);
        toast("验证码错误");
        type(reg, R.id.codeView, StandInServer.shared().code(phone));
        click(reg, R.id.commit);
        toast("缺少参数 Password"); // the right code, no password: the retry with the same code goes through
        type(reg, R.id.passwordView, "123456");
        click(reg, R.id.commit);
        // A successful register finishes the screen and toasts "注册成功".
        until(reg::isFinishing);
        assertTrue(reg.isFinishing());
        toast("注册成功");
        assertTrue(canLogIn(phone, "123456", "Mobile"));
        // the service and privacy links show the texts the screen loaded
        String[] texts = new String[2];
        // Each config row goes to the slot given by the first character of TYPE minus '2', clamped
        // at 0. For example, TYPE "3" gives slot 1 (privacy), and "2" or "1" give slot 0
        // (service). A later row overwrites an earlier one in the same slot.
        for (StandInServer.Row c : StandInServer.shared().catalog("config")) texts[Math.max(0, c.s("TYPE").charAt(0) - '2')] = c.s("ConfigValue");
        click(reg, R.id.serviceTextView);
        i = started();
        // The service and privacy texts open as fragments in AppFragmentActivity, like the other
        // screens.
        startsFragment(i, ServiceActivity.class);
        assertEquals(texts[0], ((TextView) open(i).findViewById(R.id.content)).getText().toString());
        click(reg, R.id.privacyTextView);
        i = started();
        startsFragment(i, PrivacyActivity.class);
        assertEquals(texts[1], ((TextView) open(i).findViewById(R.id.content)).getText().toString());
        // a registered number gets no code
        click(reg, R.id.resendCode);
        toast("该手机号已注册");
    }

    @Test
    public void registerByEmailRefusesEmptyFields() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // E-mail mode first, so that register opens EmailRegisterFragment.
        click(login, R.id.mEmailRegister);
        click(login, R.id.register);
        Intent i = started();
        startsFragment(i, EmailRegisterFragment.class);
        Activity reg = open(i);
        ((CheckBox) reg.findViewById(R.id.ruleCheckbox)).setChecked(true);
        click(reg, R.id.commit);
        toast("邮箱地址不能为空");
        String mail = newPhone() + "@example.com";
        type(reg, R.id.mEmailInput, mail);
        click(reg, R.id.commit);
        toast("密码不能为空");
        type(reg, R.id.passwordView, "123456");
        click(reg, R.id.commit);
        until(reg::isFinishing);
        assertTrue(reg.isFinishing());
        toast("注册成功");
        assertTrue(canLogIn(mail, "123456", "Email"));
    }

    @Test
    public void forgottenPasswordIsSetAnewAfterTheCode() throws Exception {
        String phone = phoneUser("123456");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.forgetPassword);
        Intent i = started();
        startsFragment(i, ForgetPasswordFragment.class);
        Activity forget = open(i);
        type(forget, R.id.phoneView, phone);
        click(forget, R.id.resendCode);
        toast("发送成功");
        String code = StandInServer.shared().code(phone);
        type(forget, R.id.codeView, code);
        // Dropping the first digit leaves 10 of the 11 digits, which the screen refuses as
        // "手机号格式不正确".
        type(forget, R.id.phoneView, phone.substring(1));
        click(forget, R.id.commit);
        toast("手机号格式不正确");
        type(forget, R.id.phoneView, phone);
        type(forget, R.id.codeView, "000000".equals(code) ? "111111" : "000000");
        click(forget, R.id.commit);
        toast("验证码错误");
        type(forget, R.id.codeView, code);
        click(forget, R.id.commit);
        // The right code opens ResetPasswordFragment with the phone in its bundle under MOBILE,
        // and finishes the forgotten-password screen.
        i = started();
        startsFragment(i, ResetPasswordFragment.class);
        assertEquals(phone, i.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getString(ResetPasswordFragment.Companion.getMOBILE()));
        assertTrue(forget.isFinishing());
        Activity change = open(i);
        // Each row is new password, repeat, expected toast: five characters are refused as a bad
        // format, and 654321 against 654320 as different.
        String[][] refused = {{"12345", "12345", "密码格式不正确"}, {"654321", "654320", "两次输入的密码不同"}};
        for (String[] r : refused) {
            type(change, R.id.newPasswordView, r[0]);
            type(change, R.id.newPasswordRepeatView, r[1]);
            click(change, R.id.navRightText);
            toast(r[2]);
        }
        // The new password field still holds 654321 from the last refused round, so only the
        // repeat is fixed.
        type(change, R.id.newPasswordRepeatView, "654321");
        // Offline, the change fails with "修改密码失败" and the screen stays open for the retry below.
        offlineQuietly(() -> {
            click(change, R.id.navRightText);
            ScreensTest.until(() -> "修改密码失败".equals(ShadowToast.getTextOfLatestToast()));
        });
        click(change, R.id.navRightText);
        toast("密码修改成功");
        assertTrue(change.isFinishing());
        // Only the new password logs in afterwards.
        assertTrue(canLogIn(phone, "654321", "Mobile"));
        assertFalse(canLogIn(phone, "123456", "Mobile"));
    }

    @Test
    public void logOutFromTheUserCentre() throws Exception {
        String phone = phoneUser("123456");
        // Logs in through the API and stores the session the way the login screen does, so
        // MainActivity starts logged in.
        User user = API.login(phone, "123456", "", "Mobile").blockingFirst().getData().getInfoList().get(0);
        AppApiManager.INSTANCE.setTokenID(user.getTokenID());
        App.Companion.getLoginManager().saveUserInfo(user);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Idling lets the main screen set the push alias before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alias());
        // The user centre is the fifth page (index 4) of the main pager.
        View centre = ((FragmentPagerItemAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.mViewPager)).getAdapter()).getPage(4).getView();
        centre.findViewById(R.id.logout).performClick();
        assertNull(alias());
        assertFalse(App.Companion.getLoginManager().hasLogin());
        assertNull(App.Companion.getLoginManager().getUserInfo());
        // Logging out clears the alias, the stored user and the token (to ""), then opens the
        // login screen and finishes main.
        assertEquals("", AppApiManager.INSTANCE.getTokenID());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
