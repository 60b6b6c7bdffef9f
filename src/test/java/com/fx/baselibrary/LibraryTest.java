package com.fx.baselibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.fx.baselibrary.activity.BaseActivity;
import com.fx.baselibrary.adapter.CustomSpinnerAdapter;
import com.fx.baselibrary.entity.SpinnerItem;
import com.fx.baselibrary.fragment.BaseFragment;
import com.fx.baselibrary.module.ModuleHelper;
import com.fx.baselibrary.util.Coder;
import com.fx.baselibrary.util.Foreground;
import com.fx.baselibrary.widget.SimpleDialog;
import com.fx.baselibrary.widget.tabLayout.*;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import kotlin.Pair;
import okhttp3.Interceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static BaseActivity activity() { return Robolectric.buildActivity(BaseActivity.class).setup().get(); }

    @Test
    public void foregroundTellsWhenFirstActivityStartsAndLastStops() {
        final List<String> events = new ArrayList<>();
        Foreground.Companion.get().addListener(new Foreground.Listener() {
            @Override public void onBecameForeground() { events.add("fg"); }
            @Override public void onBecameBackground() { events.add("bg"); }
        });
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
        first.pause().stop();
        assertEquals(asList("fg"), events);
        second.pause().stop();
        first.start();
        assertEquals(asList("fg", "bg", "fg"), events);
    }

    @Test
    public void arraysAdapterFeedsListView() {
        BaseActivity a = activity();
        ListView list = new ListView(a);
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(a);
        list.setAdapter(adapter);
        a.setContentView(list);
        adapter.addAll(asList(new SpinnerItem("one", 0), new SpinnerItem("two", android.R.drawable.star_on)));
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("two", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.icon).getVisibility());
        adapter.remove(adapter.getItem(0));
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("two", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tabBarShowsOneTabPerTitleAndSwitchesPages() {
        BaseActivity a = activity();
        FragmentPagerItems items = new FragmentPagerItems(a);
        for (String t : asList("A", "B", "C")) items.add(FragmentPagerItem.Companion.of(t, BaseFragment.class));
        ViewPager pager = new ViewPager(a);
        pager.setId(View.generateViewId());
        BottomTabLayout tabs = new BottomTabLayout(a);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(tabs);
        a.setContentView(root);
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(a.getSupportFragmentManager(), items);
        pager.setAdapter(adapter);
        tabs.setup(pager, new PageConfig(asList("A", "B", "C"), asList("star_on", "star_off", "star_on")));
        final List<Integer> selected = new ArrayList<>();
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { selected.add(position); }
        });
        idle();
        assertEquals(3, tabs.getChildCount());
        assertEquals("B", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(2).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(asList(2), selected);
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        assertTrue(adapter.getPage(2) instanceof BaseFragment);
    }

    @Test
    public void loadingAndSimpleDialogsShowAndDismiss() {
        BaseActivity a = activity();
        a.showLoading(false);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        a.showLoading(true);
        assertSame(loading, ShadowDialog.getLatestDialog());
        a.hideLoading();
        assertFalse(loading.isShowing());

        SimpleDialog dialog = new SimpleDialog(a, Gravity.BOTTOM);
        dialog.setContentView(new TextView(a));
        dialog.fullScreen();
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void coderGivesMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Coder.INSTANCE.encodeMD5("abc"));
    }

    @Test
    public void apiManagerGetsAndPostsThroughItsInterceptorAndDownloads() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Interceptor tag = chain -> chain.proceed(chain.request().newBuilder().header("X-Module", "1").build());
        ApiManager api = new ApiManager(new ModuleHelper(server.url("/").toString(), new Pair<>(".*/api/.*", tag)));
        Map<String, String> params = Collections.singletonMap("a", "1");

        server.enqueue(new MockResponse().setBody("got"));
        assertEquals("got", api.getRxGet().invoke("api/get", params).blockingFirst().string());
        RecordedRequest get = server.takeRequest();
        assertEquals("/api/get?a=1", get.getPath());
        assertEquals("1", get.getHeader("X-Module"));

        server.enqueue(new MockResponse().setBody("posted"));
        assertEquals("posted", api.getRxPost().invoke("api/post", params).blockingFirst().string());
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("a=1", post.getBody().readUtf8());
        assertEquals("1", post.getHeader("X-Module"));

        server.enqueue(new MockResponse().setBody("plain"));
        api.getRxGet().invoke("other", params).blockingFirst().close();
        assertNull(server.takeRequest().getHeader("X-Module"));

        File dir = Files.createTempDirectory("dl").toFile();
        server.enqueue(new MockResponse().setBody("file-content").setHeader("Content-Disposition", "attachment;filename=data.txt"));
        List<Integer> progress = api.rxDownload(server.url("/files/1").toString(), new File(dir, "default"),
                name -> new File(dir, name)).toList().blockingGet();
        assertEquals("file-content", new String(Files.readAllBytes(new File(dir, "data.txt").toPath()), "UTF-8"));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        server.shutdown();
    }
}
