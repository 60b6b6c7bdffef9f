package com.fx.baselibrary;

import static org.junit.Assert.*;

import com.example.shop.network.AppApiManager;
import com.fx.baselibrary.module.ModuleHelper;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import okhttp3.Interceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void apiManagerGetsAndPostsThroughItsInterceptorAndDownloads() throws Exception {
        MockWebServer server = new MockWebServer();
        // Port 0 lets the system choose a free port; server.url then carries it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Interceptor tag = chain -> chain.proceed(chain.request().newBuilder().header("X-Module", "1").build());
        ApiManager api = new ApiManager(new ModuleHelper(server.url("/").toString(), new Pair<>(".*/api/.*", tag)));
        Map<String, String> params = Collections.singletonMap("a", "1");

        server.enqueue(new MockResponse().setBody("got"));
        assertEquals("got", api.getRxGet().invoke("api/get", params).blockingFirst().string());
        // Each enqueued answer serves one call, and takeRequest hands requests back in arrival
        // order, so each check reads the call just made.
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
        // The body is closed unread so the connection is freed; only the missing header matters
        // here.
        api.getRxGet().invoke("other", params).blockingFirst().close();
        assertNull(server.takeRequest().getHeader("X-Module"));

        File dir = Files.createTempDirectory("dl").toFile();
        server.enqueue(new MockResponse().setBody("file-content").setHeader("Content-Disposition", "attachment;filename=data.txt"));
        // The lambda maps the name from Content-Disposition to a file in dir, and every progress
        // value is collected so the last one can be checked.
        List<Integer> progress = api.rxDownload(server.url("/files/1").toString(), new File(dir, "default"),
                name -> new File(dir, name)).toList().blockingGet();
        assertEquals("file-content", new String(Files.readAllBytes(new File(dir, "data.txt").toPath()), "UTF-8"));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        server.enqueue(new MockResponse().setResponseCode(404));
        // A resolver returning null and a 404 answer must end the stream with IOException within
        // five seconds.
        api.rxDownload(server.url("/files/2").toString(), new File(dir, "gone"), name -> null)
                .test().awaitDone(5, TimeUnit.SECONDS).assertError(IOException.class);
        server.enqueue(new MockResponse().setResponseCode(500));
        AppApiManager.INSTANCE.rxDownload(server.url("/files/3").toString(), new File(dir, "gone"), name -> null)
                .test().awaitDone(5, TimeUnit.SECONDS).assertError(IOException.class);
        server.shutdown();
    }
}
