/*
 * Robolectric tests of the question library: the category tabs on the main screen, keyword search,
 * the detail screen with its comments, favourites and sharing, paged comments and replies, and the
 * favourites list. Each test starts from GroupJobsTest's login, and tearDown resets any RxJava
 * plugins a test changed. The static helpers read the next started screen as its fragment name
 * plus one argument, type into the "edit" field and fire an editor action, fetch a comment page
 * from the server, and drag a list to its end. Most tests act through the screen and then check
 * the result both on screen and on the server.
 */
package com.fx.fish;

import static com.fx.fish.GroupJobsTest.list;
import static com.fx.fish.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.asiasofti.zhiyu.R;
import com.fx.baselibrary.BaseConstant;
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter;
import com.fx.fish.activity.AppFragmentActivity;
import com.fx.fish.activity.MainActivity;
import com.fx.fish.entity.Comment;
import com.fx.fish.fragment.*;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import java.lang.reflect.Field;
import io.reactivex.plugins.RxJavaPlugins;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The question library (CODEMAP jobs 34-39): library, search, detail, comments, replies, favourites. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {
    @Before
    public void setUp() throws Exception {
        // A fresh GroupJobsTest instance is used only for its login step.
        new GroupJobsTest().login();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }


    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Takes the next started activity off the queue and returns its fragment name, followed by a
     * space and one bundle argument when key is not null, for example "...QuestionDetailFragment
     * q3". It throws if nothing was started, or if key is given but the intent has no bundle.
     */
    static String opened(Activity a, String key) {
        Intent next = shadowOf(a).getNextStartedActivity();
        Bundle args = next.getBundleExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE());
        return next.getStringExtra(BaseConstant.Companion.getFRAGMENT_NAME()) + (key == null ? "" : " " + args.get(key));
    }

    static void done(Activity a, String text, int action) {
        EditText edit = a.findViewById(id(a, "edit"));
        // The shadow is told the field has focus, as it would while typing, before the text and
        // the action arrive.
        shadowOf(a).setCurrentFocus(edit); // typing: the field has the focus
        edit.setText(text);
        // The editor action reaches the field's action listener: IME_ACTION_SEARCH on the search
        // screen, IME_ACTION_DONE to send a comment.
        edit.onEditorAction(action);
        idle();
    }

    /**
     * Reads page 1 from the server; a null type lists a question's comments, and "commentReply"
     * lists the replies to a comment.
     */
    static List<Comment> comments(String id, String type) {
        return API.GetCommentList(id, 1, type).blockingFirst().getData().getDataInfo();
    }

    /** Drags the list to its end; when the drag stops there the list reports it idle at its last row. */
    static void dragToEnd(ListView l) {
        l.setSelection(l.getCount() - 1);
        idle();
        long t = SystemClock.uptimeMillis();
        int h = l.getHeight();
        // Four events one half second apart: i 0 gives ACTION_DOWN (0), i 3 gives ACTION_UP (1),
        // and the others ACTION_MOVE (2). The y goes h*(3-i)/4, so with h 400 it moves 300, 200,
        // 100, 0, an upward drag.
        for (int i = 0; i < 4; i++) l.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, i == 0 ? 0 : i == 3 ? 1 : 2, 10, h * (3 - i) / 4, 0));
        // Three seconds of looper time let the scroll end, so the idle state is reported and any
        // delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void libraryLoadsWithItsPageAndOpensQuestionsAndSearch() {
        Activity a = open(MainActivity.class, null);
        LinearLayout tabs = a.findViewById(id(a, "tabContainer"));
        // No tabs exist before the library tab is shown; they are built only once the library page
        // is shown.
        assertEquals(0, tabs.getChildCount());
        ViewPager pager = a.findViewById(id(a, "mViewPager"));
        ((ViewGroup) a.findViewById(id(a, "mBottomTabLayout"))).getChildAt(1).performClick();
        for (int i = 0; i < 4; i++) { // no frames are drawn here: the pager settles as in drawn frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll();
        }
        // Three category tabs arrive, and the first is selected.
        assertEquals(3, tabs.getChildCount());
        assertEquals("入门", text(tabs.getChildAt(0)));
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        idle();
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(1).getView();
        AdapterView<?> list = page.findViewById(id(a, "mListView"));
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("水温多少合适", text(row.findViewById(id(a, "questionTitle"))));
        list.performItemClick(row, 0, 0);
        // Row 0 of the second category is question q3, passed under the detail fragment's ID key.
        assertEquals(QuestionDetailFragment.class.getName() + " q3", opened(a, QuestionDetailFragment.Companion.getID()));
        page.findViewById(id(a, "navRightIcon")).performClick();
        assertEquals(QuestionSearchFragment.class.getName(), opened(a, null));
    }

    @Test
    public void searchListsTheHitsOfATypedKeywordOnly() {
        Activity a = open(QuestionSearchFragment.class, null);
        AdapterView<?> list = list(a, "mListView");
        TextView empty = a.findViewById(id(a, "emptyView"));
        String before = text(empty);
        // A query of spaces only must send nothing, so the empty view keeps its earlier text.
        done(a, "  ", EditorInfo.IME_ACTION_SEARCH);
        assertEquals(before, text(empty)); // nothing asked
        done(a, "换水", EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getCount());
        assertEquals("换水的比例", text(list.getChildAt(0).findViewById(id(a, "questionTitle"))));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(QuestionDetailFragment.class.getName() + " q4", opened(a, "id"));
        // A keyword with no hits leaves the list empty and the empty view shows the no-result
        // text.
        done(a, "没有这个词", EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getCount());
        assertEquals("没有搜索结果", text(empty));
    }

    @Test
    public void detailShowsTheQuestionTakesCommentsFavouritesAndOpensComments() {
        String q = "q3";
        // The server's comment count before the test is the baseline for later checks.
        int count = comments(q, null).size();
        Intent i = new Intent().putExtra(BaseConstant.Companion.getFRAGMENT_NAME(), QuestionDetailFragment.class.getName());
        // Built with a controller, not open, so the screen can be paused and resumed later; the
        // fragment name and the "id" bundle go in as extras.
        ActivityController<AppFragmentActivity> c = Robolectric.buildActivity(AppFragmentActivity.class, i.putExtra(BaseConstant.Companion.getFRAGMENT_BUNDLE(), b("id", q))).setup();
        idle();
        Activity a = c.get();
        assertEquals("水温多少合适", text(a.findViewById(id(a, "titleView"))));
        assertTrue(text(a.findViewById(id(a, "info"))).contains(count + "评论"));
        assertTrue(shadowOf((WebView) a.findViewById(id(a, "webView"))).getLastLoadedUrl().endsWith("/page/q/q3"));

        done(a, "  ", EditorInfo.IME_ACTION_DONE); // blank: not sent
        assertEquals(count, comments(q, null).size());
        done(a, "温度计很有用", EditorInfo.IME_ACTION_DONE);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // A sent comment clears the field, and the server lists it first.
        assertEquals("", text(a.findViewById(id(a, "edit"))));
        assertEquals("温度计很有用", comments(q, null).get(0).getContent());
        c.pause().resume(); // back on the screen: the count is read again
        idle();
        // The badge shows the baseline plus one: with 3 comments before, it reads "4".
        assertEquals(String.valueOf(count + 1), text(a.findViewById(id(a, "messageBadge"))));
        assertEquals(View.VISIBLE, a.findViewById(id(a, "messageBadge")).getVisibility());

        ImageView favor = a.findViewById(id(a, "favor"));
        // getCreatedFromResId tells which drawable resource the icon shows, so the favourite state
        // is read from it.
        assertEquals(R.drawable.favor_icon, shadowOf(favor.getDrawable()).getCreatedFromResId());
        favor.performClick();
        idle();
        assertEquals(R.drawable.favor_icon_selected, shadowOf(favor.getDrawable()).getCreatedFromResId());
        // One favourite on the server after the first click and none after the second, so the user
        // starts with no favourites.
        assertEquals(1, API.GetFavorite().blockingFirst().getData().getDataInfo().size());
        favor.performClick();
        idle();
        assertEquals(R.drawable.favor_icon, shadowOf(favor.getDrawable()).getCreatedFromResId());
        assertEquals(0, API.GetFavorite().blockingFirst().getData().getDataInfo().size());

        a.findViewById(id(a, "message")).performClick();
        // The comment button opens the reply list for the same question.
        assertEquals(ReplyListFragment.class.getName() + " q3", opened(a, ReplyListFragment.Companion.getQUESTION_ID_KEY()));
    }

    @Test
    public void shareSendsTheQuestionToWeChatSessionOrTimeline() throws Exception {
        Activity a = open(QuestionDetailFragment.class, b("id", "q3"));
        a.findViewById(id(a, "navRightIcon")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // WeChat not installed: the SDK refuses, nothing opens
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // WeChat installed: the SDK hands WeChat the request
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        // Installing the package into Robolectric's package manager makes the SDK treat WeChat as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        a.findViewById(id(a, "navRightIcon")).performClick();
        // Item 1 is the timeline choice, checked through the scene extra below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("水温多少合适", sent.getStringExtra("_wxobject_description"));
        assertTrue(sent.getStringExtra("_wxwebpageobject_webpageUrl").endsWith("/page/q/q3"));
        // A shared question must carry a thumbnail image.
        assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata").length > 0);
    }

    @Test
    public void commentsArePagedLikedAndRepliedTo() {
        String q = "q4";
        // Eleven comments make one full page of ten plus one left for the next page.
        for (int i = 0; i < 11; i++) API.AddComment(q, "评论" + i, null, false).blockingFirst();
        Activity a = open(ReplyListFragment.class, b(ReplyListFragment.Companion.getQUESTION_ID_KEY(), q));
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(10, list.getCount());
        dragToEnd(list);
        // Dragging to the end loads the next page, bringing the count to 11.
        assertEquals(11, list.getCount());

        list.setSelection(0);
        idle();
        View row = list.getChildAt(0);
        Comment c = (Comment) list.getItemAtPosition(0);
        // The count is read from the redrawn row, since the list rebuilds its rows after the like.
        row.findViewById(id(a, "likeContainer")).performClick();
        idle();
        assertEquals("1", text(list.getChildAt(0).findViewById(id(a, "likeCountView"))));
        list.getChildAt(0).findViewById(id(a, "likeContainer")).performClick(); // a second like is refused
        idle();
        assertEquals("1", text(list.getChildAt(0).findViewById(id(a, "likeCountView"))));

        // Opening a reply shows the sync checkbox; when checked, the reply is also published to
        // the question.
        list.getChildAt(0).findViewById(id(a, "replyView")).performClick();
        CheckBox sync = a.findViewById(id(a, "syncView"));
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.setChecked(true);
        done(a, "同意", EditorInfo.IME_ACTION_DONE);
        List<Comment> replies = comments(c.getId(), "commentReply");
        assertEquals("同意", replies.get(0).getContent());
        assertEquals("同意", comments(q, null).get(0).getContent()); // published to the question as well
        assertEquals(View.GONE, sync.getVisibility());
        // After sending, the checkbox is hidden again and the new comment heads the list.
        assertEquals("同意", ((Comment) list.getItemAtPosition(0)).getContent());

        // The original comment c has moved to row 1 under the new one; its reply container opens
        // ReplyContainerFragment with c's id.
        list.getChildAt(1).findViewById(id(a, "replyContainer")).performClick();
        assertEquals(ReplyContainerFragment.class.getName() + " " + c.getId(), opened(a, "commentId"));
    }

    @Test
    public void aCommentTheNetworkLosesIsToldOf() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // The list is handed to syncCalls and must stay empty, so the lost request ended in the
        // toast rather than an unhandled error.
        syncCalls(errors);
        Activity a = open(ReplyListFragment.class, b(ReplyListFragment.Companion.getQUESTION_ID_KEY(), "q5"));
        offline(() -> done(a, "好", EditorInfo.IME_ACTION_DONE));
        assertEquals("评论失败", ShadowToast.getTextOfLatestToast());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void repliesOfOneCommentArePaged() {
        // One question comment, then twelve replies to it, give one full page of ten plus two on
        // the next.
        API.AddComment("q2", "问", null, false).blockingFirst();
        String c = comments("q2", null).get(0).getId();
        for (int i = 0; i < 12; i++) API.AddComment("q2", "答" + i, c, false).blockingFirst();
        Activity a = open(ReplyContainerFragment.class, b("commentId", c));
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(10, list.getCount());
        // Replies are newest first: the last added, "答11", is at row 0.
        assertEquals("答11", ((Comment) list.getItemAtPosition(0)).getContent());
        // Row 9 is the last loaded row; the two idle reports ask for the next page.
        list.setSelection(9);
        idle();
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the end reached twice before the next page is in
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(12, list.getCount());
    }

    @Test
    public void favouritesOpenTheirQuestionAndAreRemovedOnALongPress() {
        // q1 is shown at row 0 and q5 at row 1, as the checks below show.
        API.AddFavorite("q1").blockingFirst();
        API.AddFavorite("q5").blockingFirst();
        Activity a = open(FavorListFragment.class, null);
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        list.getChildAt(1).performClick();
        assertEquals(QuestionDetailFragment.class.getName() + " q5", opened(a, "id"));
        // A long press on q1 opens a confirming dialog; its positive button removes that
        // favourite, leaving only q5 on the server.
        list.getChildAt(0).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id(a, "positive")).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals("q5", API.GetFavorite().blockingFirst().getData().getDataInfo().get(0).getQuestionId());
    }
}
