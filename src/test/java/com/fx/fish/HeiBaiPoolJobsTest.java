/*
 * Drives the black-and-white photo rating, ranking, full-screen photo and nearby-pools screens
 * through Robolectric, going through the real activities and the same API the app calls. Each test
 * logs in, then either opens MainActivity and switches its pager to a page, or opens a fragment
 * screen directly through AppFragmentActivity with a name and a bundle. Helpers build half-black,
 * half-white PNGs, answer the picture chooser, save a rated record over the API and feed a
 * location to the app's location manager. Every RxJava error that reaches the global handler is
 * collected and fails the test in tearDown.
 */
package com.fx.fish;

import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.amap.api.location.AMapLocation;
import com.asiasofti.zhiyu.R;
import com.example.shop.network.AppApiManager;
import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.activity.MainActivity;
import com.fx.fish.entity.HeiBaiResult;
import com.fx.fish.entity.OtherePool;
import com.fx.fish.entity.User;
import com.fx.fish.fragment.*;
import com.fx.fish.standin.StandInServer;
import com.fx.fish.widget.AppPreference;
import io.reactivex.plugins.RxJavaPlugins;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: black/white photo rating (home, result, ranking), the nearby pools map, the full-screen photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the photos
public class HeiBaiPoolJobsTest {
    /**
     * Filled by the RxJava error handler; JUnit makes a new instance for each test, so each test
     * starts with an empty list.
     */
    final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        // Errors RxJava cannot deliver to a subscriber land here instead of being thrown on some
        // other thread, where they would go unnoticed.
        RxJavaPlugins.setErrorHandler(errors::add);
    }

    @After
    public void tearDown() {
        // Reset comes before the assertion so the handler is cleared even when the assertion
        // throws and ends tearDown.
        RxJavaPlugins.reset();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void homePhotoIsCroppedRatedSavedListedOpenedAndDeleted() throws Exception {
        login(true, "123456");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // Pager index 2 is the photo page, with the camera icon and the record grid.
        View page = page(main, 2);
        RecyclerView grid = page.findViewById(R.id.mListView);
        ShadowActivity.IntentForResult chooser = pick(main, page, picture(200, 100));
        // Rating runs asynchronously after the pick, so the test waits until the result screen has
        // been started.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        Bundle args = next.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE());
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(HeiBaiResultFragment.class.getName(), next.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        assertEquals("save", args.getString("op_key"));
        HeiBaiResult rated = (HeiBaiResult) args.getSerializable("DATA");
        // With a 200x100 picture, a centred 100x100 square spans columns 50 to 149; columns 50 to
        // 99 are black and 100 to 149 are white, which gives exactly 50.00%.
        assertEquals("50.00%", rated.getWhiteRate()); // the square cut from the middle: half black, half white

        // the result: save enables continue and share; the record is then the user's
        Activity result = Robolectric.buildActivity(AppFragmentActivity.class, next).setup().get();
        idle();
        assertEquals("50.00%", ((TextView) result.findViewById(R.id.baiView)).getText().toString());
        // Continue stays disabled until a save succeeds.
        assertFalse(result.findViewById(R.id.continueView).isEnabled());
        offline(() -> { result.findViewById(R.id.saveView).performClick(); idleFor(500); }); // no network: not saved, nothing breaks
        assertFalse(result.findViewById(R.id.continueView).isEnabled());
        // The same save, now online, must succeed where the offline one did not.
        result.findViewById(R.id.saveView).performClick();
        until(() -> result.findViewById(R.id.shareView).isEnabled());
        assertTrue(result.findViewById(R.id.continueView).isEnabled());
        result.findViewById(R.id.continueView).performClick();
        assertTrue(result.isFinishing());

        // back on the home page: the grid shows the record, a tap opens it, a confirmed long press deletes it
        home.pause().resume();
        until(() -> grid.getChildCount() == 1);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.emptyView).getVisibility());
        View cell = grid.getChildAt(0);
        assertEquals("白：50.00%", ((TextView) cell.findViewById(R.id.whiteRateView)).getText().toString());
        cell.performClick();
        // A tap opens the same record in "show" mode, using its id rather than the rating data.
        Bundle open = shadowOf(main).getNextStartedActivity().getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE());
        assertEquals(rated.getId(), open.getString("recordID"));
        assertEquals("show", open.getString("op_key"));
        cell.performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive).performClick();
        until(() -> grid.getChildCount() == 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.emptyView).getVisibility());
        // Checks the server as well as the grid, so the deletion reached the API.
        assertTrue(API.getCalculateRecord(1).blockingFirst().getData().getDataInfo().isEmpty());
    }

    @Test
    public void unreadablePicksAreRefusedAndNothingIsSent() throws Exception {
        login(true, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(main, 2);
        // A file that does not exist must stop at the pick with a toast.
        pick(main, page, new File(main.getCacheDir(), "missing.jpg"));
        assertEquals("图片选取失败", ShadowToast.getTextOfLatestToast());
        File text = new File(main.getCacheDir(), "not-a-picture.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) { out.write("hello".getBytes()); }
        // The file exists but holds five text bytes, so it passes the pick yet cannot be read as
        // an image.
        pick(main, page, text); // the crop finds no picture: nothing is rated
        idleFor(500);
        // No screen was started, so nothing was rated or sent.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void resultOfARecordShowsItsRankOpensRankingAndShares() throws Exception {
        login(true, "123456");
        HeiBaiResult rec = savedRecord(picture(10, 10));
        // An offline open must still produce a page, and any error it raises would show up in the
        // collected RxJava errors.
        offline(() -> { open(HeiBaiResultFragment.class, b("op_key", "show", "recordID", rec.getId())); idleFor(500); }); // no network: an empty page
        Activity a = open(HeiBaiResultFragment.class, b("op_key", "show", "recordID", rec.getId()));
        until(() -> ((TextView) a.findViewById(R.id.baiView)).length() > 0);
        assertEquals(rec.getBlackRate(), ((TextView) a.findViewById(R.id.heiView)).getText().toString());
        // In "show" mode the save controls are hidden, because the record is already saved.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.saveContainer).getVisibility());
        AppPreference rank = a.findViewById(R.id.rankView);
        // The expected rank comes from the API, not from a fixed number, so the test holds
        // wherever the record ranks.
        String num = API.GetCalculateRecordInfo(rec.getId()).blockingFirst().getData().getDataInfo().get(0).getRankNum();
        assertEquals("本月排名" + num, rank.getTitleView().getText().toString());
        rank.performClick();
        assertEquals(HeibaiRankFragment.class.getName(), shadowOf(a).getNextStartedActivity().getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        a.findViewById(R.id.navRightIcon).performClick();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = share.getListView();
        assertEquals("微信", items.getAdapter().getItem(0));
        assertEquals("朋友圈", items.getAdapter().getItem(1));
        shadowOf(items).performItemClick(0); // to WeChat (not installed here)
        // Picking a target closes the share dialog even though no app can take the share here.
        assertFalse(share.isShowing());
    }

    @Test
    public void rankingListsTheMonthsRecordsAndOpensOne() throws Exception {
        login(true, "123456");
        // A 2x2 picture has column 0 black and column 1 white, so at least one record exists this
        // month.
        savedRecord(picture(2, 2));
        HeiBaiResult top = API.getCalculateRecordRank(1).blockingFirst().getData().getDataInfo().get(0);
        Activity a = open(HeibaiRankFragment.class, null);
        ListView list = a.findViewById(android.R.id.list);
        // Waits for both the row and its downloaded image, so the row is fully bound before its
        // text is read.
        until(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.newImg)).getDrawable() != null);
        TextView info = list.getChildAt(0).findViewById(R.id.infoView);
        // Row text is two spaces, rank, two spaces, nickname, then the white and black rates.
        assertEquals("  " + top.getRankNum() + "  " + top.getNickname() + " 白" + top.getWhiteRate() + " 黑" + top.getBlackRate(), info.getText().toString());
        shadowOf(list).performItemClick(0);
        Bundle open = shadowOf(a).getNextStartedActivity().getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE());
        assertEquals(top.getId(), open.getString("recordID"));
        assertEquals("show", open.getString("op_key"));
    }

    @Test
    public void recordPhotoOpensFullScreen() throws Exception {
        login(true, "123456");
        HeiBaiResult rec = savedRecord(picture(10, 10));
        Activity a = open(HeiBaiResultFragment.class, b("op_key", "show", "recordID", rec.getId()));
        until(() -> ((TextView) a.findViewById(R.id.baiView)).length() > 0);
        a.findViewById(R.id.photo).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewFragment.class.getName(), next.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        // The full-screen screen receives the record's original image URL, not a scaled copy.
        assertEquals(rec.getOriginalImageUrl(), next.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE()).getString("url"));
        Activity image = Robolectric.buildActivity(AppFragmentActivity.class, next).setup().get();
        until(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
        // The image screen runs without its title bar.
        assertEquals(View.GONE, image.findViewById(R.id.titleBar).getVisibility());
    }

    @Test
    public void nearbyPoolsPageSendsTheLocationAndOpensHelp() throws Exception {
        User other = login(true, "123456");
        locate(31.2, 121.4);
        // Calling the nearby query here registers the first user's location (31.2, 121.4) with the
        // server.
        API.GetNearByUser().blockingFirst(); // the other user was here
        User me = login(true, "123456");
        locate(31.21, 121.41);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pager index 3 is the nearby-pools map page.
        View page = page(main, 3);
        idleFor(1000); // its markers are added (AMap lists them only once a map is drawn, which nothing does here)
        page.findViewById(R.id.navRightIcon).performClick();
        assertEquals(HelpFragment.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()));
        // the page asked for the users near the location fed: the other user now finds this one there
        AppApiManager.INSTANCE.setTokenID(other.getTokenID());
        OtherePool seen = API.GetNearByUser().blockingFirst().getData().getDataInfo().get(0);
        assertEquals(me.getUserId(), seen.getUserId());
        // A 0.001 tolerance separates 31.21 from the first user's 31.2, which differs by 0.01.
        assertEquals(31.21, seen.getLatitude(), 0.001);
    }

    @Test
    public void noLocationSaysLocatingFailed() throws Exception {
        login(true, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No locate call was made in this test, so the page has no location to report.
        page(main, 3);
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
    }

    /** Feeds a location the way AMap's location client reports one. */
    static void locate(double lat, double lon) {
        // Error code 0 marks the location as a success; the location is passed straight to the
        // app's location manager, without any real location client.
        AMapLocation l = new AMapLocation("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setErrorCode(0);
        App.Companion.getLocationManager().onLocationChanged(l);
    }

    static HeiBaiResult savedRecord(File picture) throws Exception {
        // The record goes through the same rating call the app uses, then is saved for the
        // logged-in user, so other screens can load it by id.
        byte[] bytes = java.nio.file.Files.readAllBytes(picture.toPath());
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the request value.
        HeiBaiResult r = API.calBlackWhite(Base64.encodeToString(bytes, Base64.NO_WRAP)).blockingFirst().getData().getDataInfo().get(0);
        API.AddCalculateRecord(r.getId()).blockingFirst();
        return r;
    }

    /** A PNG with its left half black and its right half white. */
    static File picture(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // x < w / 2 uses integer division: for w = 10, columns 0 to 4 are black and 5 to 9 white;
        // an odd width such as 3 leaves only column 0 black.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) bmp.setPixel(x, y, x < w / 2 ? Color.BLACK : Color.WHITE);
        File f = File.createTempFile("pic", ".png");
        // PNG is lossless, so the 100 quality argument has no effect and the pixels survive
        // exactly.
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** Taps the camera icon and answers the chooser with the file. */
    static ShadowActivity.IntentForResult pick(MainActivity main, View page, File file) {
        page.findViewById(R.id.navLeftIcon).performClick();
        // The camera icon starts the chooser for a result, which is what receiveResult later
        // answers.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity; draining it here means the
        // next getNextStartedActivity returns the screen the pick led to, not the chooser.
        shadowOf(main).getNextStartedActivity(); // the same start
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Lets the posted work from the result, such as cropping, run before the caller checks
        // anything.
        idle();
        return chooser;
    }

    View page(MainActivity main, int i) {
        ((ViewPager) main.findViewById(R.id.mViewPager)).setCurrentItem(i, false); // (nothing draws here to run a smooth scroll)
        idle();
        // The fragment is taken from the adapter, so the view returned is that page's own root
        // view.
        Fragment f = ((FragmentPagerItemAdapter) ((ViewPager) main.findViewById(R.id.mViewPager)).getAdapter()).getPage(i);
        return f.getView();
    }
}
