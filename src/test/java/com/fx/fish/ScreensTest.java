package com.fx.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import com.example.shop.network.AppApiManager;
import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.fragment.BaseWebViewFragment;
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter;
import com.fx.fish.activity.*;
import com.fx.fish.entity.*;
import com.fx.fish.fragment.*;
import com.fx.fish.standin.StandInServer;
import com.fx.fish.utils.AppApi;
import com.fx.fish.utils.BaseApi;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import io.reactivex.Single;
import io.reactivex.internal.operators.observable.ObservableSingleSingle;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.SingleSubject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import retrofit2.Retrofit;

/** Every screen opens from where the app opens it (fragments: in AppFragmentActivity with the arguments their callers pass) and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final AppApi API = AppApi.INSTANCE;
    /**
     * Filled by the Rx error handler that setUp installs; the screen loop reads and clears it
     * after each screen, so every error is charged to the screen that raised it.
     */
    final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        syncCalls(errors);
    }

    @After
    public void tearDown() {
        // Removes the scheduler and error hooks, so the next test starts with RxJava's defaults.
        RxJavaPlugins.reset();
    }

    @Test
    public void everyScreenOpensWhereTheAppOpensIt() throws Exception {
        // "139" followed by eight digits taken from nanoTime; adding 100000000 before the second
        // modulo keeps a negative remainder in range, e.g. -5 becomes 99999995.
        String phone = "139" + (System.nanoTime() % 100000000L + 100000000L) % 100000000L;
        login(true, "123456");
        // The MAC ends with the model's digit, so "m2" gives "AA:BB:CC:00:00:02". The loop below
        // picks devices by type id "1", "2" and "3"; if one is missing, config() throws a
        // NullPointerException before the screen table is built.
        for (String model : new String[]{"m1", "m2", "m3"}) API.addUserEquipment(model, "AA:BB:CC:00:00:0" + model.charAt(1), "home").blockingFirst();
        DeviceInfo heater = null, pump = null, lamp = null;
        // Where several devices share a type id, the last one listed is kept.
        for (DeviceInfo d : API.GetUserEquipment().blockingFirst().getData().getDataInfo()) {
            if ("1".equals(d.getEquipmentTypeId())) heater = d;
            if ("2".equals(d.getEquipmentTypeId())) pump = d;
            if ("3".equals(d.getEquipmentTypeId())) lamp = d;
        }
        // Each device's config is fetched once and reused in the bundles of every screen that
        // takes a config argument.
        DeviceConfig hc = config(heater), pc = config(pump), lc = config(lamp);
        API.addEquipmentGroup("客厅").blockingFirst();
        DeviceInfo group = API.GetEquimentGroupList().blockingFirst().getData().getDataInfo().get(0);
        List<QuestionGroup> groups = API.GetFishQuestion().blockingFirst().getData().getDataInfo(); // the last question: the others' tests count the first one's comments
        // The last question of the last group is the one used below.
        List<QuestionItem> questions = groups.get(groups.size() - 1).getQuestions();
        String question = questions.get(questions.size() - 1).getId();
        // Posting a comment makes page 1 of the comment list non-empty, so get(0) yields the id
        // that ReplyContainerFragment is given.
        API.AddComment(question, "好", null, false).blockingFirst();
        String comment = API.GetCommentList(question, 1, null).blockingFirst().getData().getDataInfo().get(0).getId();
        // An 8×8 bitmap is sent as Base64 PNG with no line breaks; the result feeds
        // HeiBaiResultFragment and ImageViewFragment, and the same bitmap is shown in the dialog
        // at the end.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        HeiBaiResult result = API.calBlackWhite(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).blockingFirst().getData().getDataInfo().get(0);
        // Only the id is set, and it matches the first model added above.
        DeviceInfo model = new DeviceInfo();
        model.setId("m1");
        // Four strings passed under wifi_params_key; b() stores a String[] with putStringArray.
        String[] wifi = {"home", "aa:bb:cc:dd:ee:ff", "12345678", "1"};
        // Short names for the bundle keys that several device screens share.
        String user_ = "device_user_id_key", data = "device_data_key", cfg = "device_config_data_key";

        // Each row holds the screen class, its arguments or null, and the id name of a view that
        // must be found once it opens; a null id checks the hosted fragment's own root view
        // instead.
        Object[][] screens = {
            {SplashActivity.class, null, "bootPager"}, {AdvertisingActivity.class, null, "mSkipButton"},
            {NewbieGuideActivity.class, null, "mViewPager"}, {LoginActivity.class, null, "loginBtn"},
            {MainActivity.class, null, "mBottomTabLayout"}, {WebViewActivity.class, b("url", "http://127.0.0.1/"), "mWebView"},
            {RegisterFragment.class, null, "resendCode"}, {EmailRegisterFragment.class, null, "mEmailInput"},
            {ServiceActivity.class, null, "content"}, {PrivacyActivity.class, null, "content"},
            {ForgetPasswordFragment.class, null, "codeView"}, {ResetPasswordFragment.class, b("MOBILE", phone), "newPasswordView"},
            {AddDeviceFragment.class, null, "expandedList"}, {WifiConnectionFragment.class, b("info", model), "wifiPassword"},
            {DeviceConnectionFragment.class, b("info", model, "wifi_params_key", wifi), "lightStatusView"},
            {DeviceResetInfoFragment.class, b("info", model, "wifi_params_key", wifi), "resetBg"},
            {DeviceResetFragment.class, null, "confirm"},
            {HeaterFragment.class, b(data, heater), "currentTempView"},
            {TemperatureAlarmFragment.class, b(user_, heater.getUserEquipmentId(), "tempSet", 26, cfg, hc), "lowContainer"},
            {TemperatureSetFragment.class, b(user_, heater.getUserEquipmentId(), "min", 22, "max", 30, cfg, hc), "confirmBtn"},
            {SwitchControlListFragment.class, b(user_, heater.getUserEquipmentId(), "min", 22, "max", 30, "device_type", "heater"), "navRightText"},
            {SwitchControlListFragment.class, b(user_, pump.getUserEquipmentId(), cfg, (Serializable) pc.getTimeSetList(), "device_type", "pump"), "navRightText"},
            {PumpFragment.class, b(data, pump), "outputPower"},
            {DeviceDetailFragment.class, b("user_device_id_key", heater.getUserEquipmentId(), "device_type_key", 1, "deviceConfig", hc), "deviceSwitch"},
            {MessageListFragment.class, b("source_id_key", heater.getUserEquipmentId()), "android:id/list"},
            {LampFragment.class, b(data, lamp), "functionLightName"},
            {LampViewTemplateFragment.class, b("selected", new LampViewTemplate(), "deviceInfo", lamp, "deviceConfig", lc), "mGridView"},
            {LampCustomFragment.class, b(data, lamp, "deviceConfig", lc), "w_wheel"},
            {LampEcologicalSettingMoreFragment.class, b("deviceInfo", lamp, "deviceConfig", lc), "mGridView"},
            {LampConfigFragment.class, b(user_, lamp.getUserEquipmentId(), "deviceConfig", lc), "use"},
            {LampTemplateFragment.class, b(user_, lamp.getUserEquipmentId()), "confirm"},
            {DeviceGroupFragment.class, null, "ptr_frame"}, {GroupDevicesFragment.class, b("deviceInfo", group), "modifyGroup"},
            {DevicesListFragment.class, b(data, group), "groupDeviceList"},
            {DevicesListFragment.class, b(data, group, "editable", 1), "tipsTitle"},
            {QuestionSearchFragment.class, null, "edit"}, {QuestionDetailFragment.class, b("id", question), "webView"},
            {ReplyListFragment.class, b("question_id_key", question), "syncView"},
            {ReplyContainerFragment.class, b("commentId", comment), "emptyView"},
            {FavorListFragment.class, null, "android:id/list"},
            {HeiBaiResultFragment.class, b("DATA", result, "op_key", "save"), "saveView"},
            {HeibaiRankFragment.class, null, "android:id/list"}, {ImageViewFragment.class, b("url", result.getNewImageUrl()), "image"},
            {ProfileFragment.class, null, "avatarImg"}, {ChangeNicknameFragment.class, b("nickname", "鱼"), "nickNameView"},
            {ChangeEmailFragment.class, b("email", ""), "emailView"}, {ChangePasswordFragment.class, null, "oldPasswordView"},
            {MessageConfigFragment.class, null, "value"}, {HelpListFragment.class, null, "android:id/list"},
            {OpinionActivity.class, null, "submit"}, {UpdateFragment.class, null, "lastVersion"},
            {NewPageFragment.class, null, "android:id/list"}, {AccountSecurityFragment.class, b("phone_number", phone), "codeView"},
            {HelpFragment.class, null, "serviceNumberView"}, {AlarmInfoFragment.class, null, "alarmInfoView"},
            {FaultListFragment.class, null, "mListView"}, {DeviceErrorFragment.class, null, "mChart"},
            {BaseWebViewFragment.class, b("url", "http://127.0.0.1/"), null}, // its view is a WebView of its own
        };
        // One line per problem, so a single run reports every broken screen.
        List<String> failed = new ArrayList<>();
        for (Object[] s : screens) {
            // For example "LoginActivity loginBtn", or "BaseWebViewFragment null" for the row
            // without an id.
            String name = ((Class<?>) s[0]).getSimpleName() + " " + s[2];
            try {
                Activity a = open((Class<?>) s[0], (Bundle) s[1]);
                // With no id, the fragment is looked up in the host's frame layout; if none is
                // there, getView is called on null and the catch records the exception.
                View view = s[2] != null ? a.findViewById(id(a, (String) s[2]))
                        : ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(id(a, "fragment_activity_layout_frame_layout")).getView();
                // A screen fails when its view is absent or when it finished itself while opening.
                if (view == null || a.isFinishing()) failed.add(name + (view == null ? ": layout not shown" : ": closed itself"));
                // Errors raised while this screen opened, cleared next so the following screen
                // starts with none.
                if (!errors.isEmpty()) failed.add(name + ": " + errors);
                errors.clear();
                // Selects each pager position in turn and idles the looper, so that position's
                // page has a view; index 0 and index 2 both expect mListView.
                if (a instanceof MainActivity) { // its pages, in tab order
                    String[] pages = {"mListView", "tabContainer", "mListView", "map", "logout"};
                    ViewPager pager = a.findViewById(id(a, "mViewPager"));
                    for (int i = 0; i < pages.length; i++) {
                        pager.setCurrentItem(i);
                        idle();
                        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(i).getView();
                        if (page == null || page.findViewById(id(a, pages[i])) == null) failed.add("MainActivity page " + i + " " + pages[i]);
                    }
                }
            } catch (Throwable t) {
                // Any exception or assertion error is recorded under the screen's name and the
                // loop goes on to the next row.
                failed.add(name + ": " + t);
            }
        }
        // LampFragment's photo answer is shown in a dialog over the lamp screen
        FragmentActivity host = (FragmentActivity) open(LampFragment.class, b(data, lamp));
        // Shown on the lamp screen's fragment manager; idle lets the show transaction commit
        // before the dialog is checked.
        ImageDialogFragment dialog = new ImageDialogFragment();
        dialog.setBitmap(photo);
        dialog.show(host.getSupportFragmentManager(), "");
        idle();
        assertNotNull(dialog.getDialog());
        assertTrue(dialog.getDialog().isShowing());
        // Runs last, with every collected failure joined one per line as the message.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /**
     * The first config entry for the device's user equipment id; an empty list makes get(0) throw.
     */
    static DeviceConfig config(DeviceInfo d) {
        return API.getUserEquipmentConfig(d.getUserEquipmentId()).blockingFirst().getData().getDataInfo().get(0);
    }

    /** The stand-in serves; the app's calls run where they are subscribed, so answers are in once the main looper is idle. */
    static void syncCalls(List<Throwable> errors) throws Exception {
        StandInServer.shared();
        // Work scheduled on the new-thread scheduler runs on the calling thread, so answers are in
        // once the main looper is idle.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setErrorHandler(errors::add); // an answer that throws
    }

    /** For a job test class: syncCalls before each test; after it, the Rx hooks reset and no answer has thrown. */
    static class SyncCalls extends ExternalResource {
        /**
         * Separate for each rule instance, so failures stay with the test that made them.
         */
        final List<Throwable> errors = new ArrayList<>();

        @Override protected void before() throws Exception { syncCalls(errors); }

        /**
         * Resets the hooks before asserting, so a failing assertion still leaves RxJava clean.
         */
        @Override protected void after() {
            RxJavaPlugins.reset();
            assertTrue(errors.toString(), errors.isEmpty());
        }
    }

    /** From now on the app's calls (each made a Single by singleOrError) wait: the test answers them later, in any order. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static class Held {
        // Parallel lists: index i in both belongs to the i-th held call, in the order the calls
        // were assembled.
        final List<Single> calls = new ArrayList<>();
        final List<SingleSubject> answers = new ArrayList<>();

        Held() {
            // Replaces each ObservableSingleSingle, which singleOrError assembles, with a fresh
            // SingleSubject, so the app subscribes to a subject that emits nothing until answer or
            // fail; other Singles pass through unchanged. The hook stays in place until
            // RxJavaPlugins is reset.
            RxJavaPlugins.setOnSingleAssembly(s -> {
                if (!(s instanceof ObservableSingleSingle)) return s;
                calls.add(s);
                answers.add(SingleSubject.create());
                return answers.get(answers.size() - 1);
            });
        }

        /** The i-th call gets the stand-in's answer now. */
        void answer(int i) { calls.get(i).subscribe(answers.get(i)); idle(); }

        /** The i-th call fails now, as with no network. */
        void fail(int i) { answers.get(i).onError(new IOException("offline")); idle(); }
    }

    /** A fragment's screen in AppFragmentActivity, by its controller (so that a test can leave it). */
    static ActivityController<AppFragmentActivity> start(Class<?> fragment, Bundle args) {
        // The fragment's class name and its arguments travel under the extra keys that
        // BaseConstant names.
        Intent intent = new Intent().putExtra(BaseConstant.Companion.getFRAGMENT_NAME(), fragment.getName()).putExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE(), args);
        // setup takes the activity through create, start and resume; idle then runs the work those
        // steps posted.
        ActivityController<AppFragmentActivity> c = Robolectric.buildActivity(AppFragmentActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Runs the steps with the app's requests failing: nothing listens where they go. */
    static void offline(Runnable steps) throws Exception {
        // The Retrofit interface inside the AppApiManager singleton is replaced by reflection for
        // the duration of the steps.
        Field api = AppApiManager.class.getDeclaredField("baseApi");
        api.setAccessible(true);
        Object real = api.get(AppApiManager.INSTANCE);
        api.set(AppApiManager.INSTANCE, new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(BaseApi.class));
        try {
            steps.run();
        } finally {
            // Restored in finally, so a failing step does not leave the app offline for later
            // tests.
            api.set(AppApiManager.INSTANCE, real);
        }
    }

    /** offline, for a test that keeps no error list: what the app's answers throw fails it. */
    static void offlineQuietly(Runnable steps) throws Exception {
        // A local list, so that errors are checked here; the handler is removed in finally before
        // the assertion runs.
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            offline(steps);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** A logged-in user, as the login screen leaves the app: an e-mail account, or a phone account registered with its code. */
    static User login(boolean email, String password) throws Exception {
        // An e-mail address made unique with nanoTime, or a phone user made by
        // AccountJobsTest.phoneUser.
        String name = email ? "u" + System.nanoTime() + "@example.com" : AccountJobsTest.phoneUser(password);
        if (email) API.emailRegister(name, password).blockingFirst();
        // Logs in with type "Email" or "Mobile" and takes the first user of the answer.
        User user = API.login(name, password, "", email ? "Email" : "Mobile").blockingFirst().getData().getInfoList().get(0);
        // Both steps are needed: the token goes with the app's later calls, and screens that read
        // the stored user find this one.
        AppApiManager.INSTANCE.setTokenID(user.getTokenID());
        App.Companion.getLoginManager().saveUserInfo(user);
        return user;
    }

    /**
     * Takes key/value pairs, e.g. b("min", 22, "max", 30) stores two ints. A String, Integer or
     * String[] gets its typed put; any other value goes to putSerializable, so a value that is not
     * Serializable throws ClassCastException, and an odd count of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    static Bundle b(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof String) b.putString(k, (String) v);
            else if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof String[]) b.putStringArray(k, (String[]) v);
            else b.putSerializable(k, (Serializable) v);
        }
        return b;
    }

    /** Opens an activity, or a fragment in AppFragmentActivity as the app's callers do. */
    static <T extends Activity> T open(Class<?> screen, Bundle args) {
        // A class that is not an Activity is treated as a fragment and hosted by start.
        if (!Activity.class.isAssignableFrom(screen)) return (T) start(screen, args).get();
        Intent intent = new Intent();
        // Null arguments leave the intent without extras.
        if (args != null) intent.putExtras(args);
        return open(intent.setClassName(RuntimeEnvironment.getApplication(), screen.getName()));
    }

    /** Opens the activity the intent names (one the app started), AppFragmentActivity where it names none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        // Used when the intent names no component, as with the app's fragment intents.
        Class<? extends Activity> type = AppFragmentActivity.class;
        try {
            // Loads the class by the component's name; a missing class is reported as an
            // AssertionError.
            if (intent.getComponent() != null) type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return (T) c.get();
    }

    static void idle() {
        // Runs the tasks that are due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on (its clock too: animations) for ms, while AsyncTasks, Picasso and network threads answer. */
    static void idleFor(long ms) {
        // Each step moves the looper's clock 50 ms, then sleeps 50 ms of real time so background
        // threads progress; a time that is not a multiple of 50 rounds up, e.g. 120 gives three
        // steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper on, as idleFor does, until the condition holds, ten seconds at most. */
    static void until(BooleanSupplier done) {
        // 200 rounds of 50 ms give the ten seconds; the condition is checked again afterwards to
        // fail with a message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idleFor(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    static int id(Activity a, String name) {
        // getIdentifier gives 0 when no id has that name.
        return a.getResources().getIdentifier(name, "id", a.getPackageName()); // "android:id/list": a ListFragment's list
    }

    static <T extends View> T v(Activity a, String id) {
        return a.findViewById(id(a, id));
    }

    static <T extends View> T v(View root, String id) {
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    /**
     * The root must be an Activity or a View; any other type throws ClassCastException.
     */
    static String text(Object root, String id) {
        return ((TextView) (root instanceof Activity ? v((Activity) root, id) : v((View) root, id))).getText().toString();
    }
}
