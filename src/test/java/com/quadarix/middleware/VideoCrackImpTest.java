/*
 * Tests page parsing, its caching, its error codes and the component update against a
 * StubWebServer serving the stubs/www tree. Setting the JVM's http.proxyHost and http.proxyPort
 * sends every plain-HTTP request to that server whatever its host, so names such as pages.example
 * are answered from local files. Each parse callback is recorded in a queue with its event,
 * MediaInfo, error code and thread name, and the tests read that queue in order.
 */
package com.quadarix.middleware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.utils.MemoryCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCrackImpTest {
    private static final String PAGE = "http://pages.example/show.html";
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> events = new ArrayBlockingQueue<Object[]>(10);
    private StubWebServer server;
    private VideoCrackImp crack;

    @Before
    public void setUp() throws Exception {
        // The proxy port is whatever getPort reports, so the test needs no fixed port.
        server = new StubWebServer(new File("stubs/www"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        crack = new VideoCrackImp();
        crack.init(context);
        crack.setCallback((event, mediaInfo, errCode) ->
                events.add(new Object[] { event, mediaInfo, errCode, Thread.currentThread().getName() }));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object[] nextEvent() throws InterruptedException {
        // Fails the test if no callback arrives within ten seconds.
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("no parse event", event != null);
        return event;
    }

    @Test
    public void parsesPageThenAnswersTheSameRequestFromCache() throws Exception {
        crack.parser(PAGE, 42);
        Object[] event = nextEvent();
        assertEquals(IParseCallback.EVENT_PARSE_SUCCESS, event[0]);
        MediaInfo info = (MediaInfo) event[1];
        assertEquals(PAGE, info.getPageUrl());
        assertEquals("http://media.example/clip.mp4", info.getPlayUrl());
        assertEquals(0, event[2]);
        // Callbacks are delivered on a thread named VideoCrackImp, not on the caller's thread.
        assertEquals("VideoCrackImp", event[3]);

        // With the server stopped, a repeat of the same page and time stamp can only succeed from
        // MemoryCache, which returns the very same MediaInfo instance.
        server.stop();
        crack.parser(PAGE, 42);
        assertSame(info, nextEvent()[1]);
        assertEquals("1.1", crack.getVersion());
    }

    @Test
    public void parseErrorsCarryTheirCode() throws Exception {
        // novideo.html's lookup answer is expected to be empty, which parser reports as no
        // resource.
        crack.parser("http://pages.example/novideo.html", 1);
        Object[] event = nextEvent();
        assertEquals(IParseCallback.EVENT_PARSE_ERROR, event[0]);
        assertNull(event[1]);
        assertEquals(IParseCallback.ERROR_PARSER_NORESOURCE, event[2]);

        // missing.html's lookup is expected to fail outright, giving the IO error code.
        crack.parser("http://pages.example/missing.html", 1);
        event = nextEvent();
        assertEquals(IParseCallback.EVENT_PARSE_ERROR, event[0]);
        assertEquals(IParseCallback.ERROR_PARSER_IO, event[2]);
    }

    @Test
    public void memoryCacheAnswersOnlyTheSameTimeStamp() {
        Object value = new Object();
        MemoryCache.getInstance().putCache("key", value, 7);
        assertSame(value, MemoryCache.getInstance().getCache("key", 7));
        // A time stamp mismatch misses even though the key exists.
        assertNull(MemoryCache.getInstance().getCache("key", 8));
        assertNull(MemoryCache.getInstance().getCache("other", 7));
    }

    @Test
    public void updateInstallsTheNewestComponent() throws Exception {
        File installed = new File(context.getFilesDir(), "031.lua");
        crack.update();
        // The install may land after update returns, so this polls up to 100 times at 100 ms, ten
        // seconds in all.
        for (int i = 0; i < 100 && !installed.exists(); i++) {
            Thread.sleep(100);
        }
        // The installed file must match the stub's component byte for byte, and be named after the
        // last segment of its URL.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/update.example/component/031.lua").toPath()),
                Files.readAllBytes(installed.toPath()));
    }
}
