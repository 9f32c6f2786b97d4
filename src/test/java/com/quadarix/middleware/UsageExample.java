/*
 * Runs the library end to end as an app would. It parses two pages, relays a clip through the
 * local agent to an HTTP connection acting as the player, and cycles the JavaScript core. It then
 * starts the component update and the library auto-update and lists what they installed. It prints
 * results instead of asserting them.
 */
package com.quadarix.middleware;

import android.content.Context;
import android.os.SystemClock;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;
import com.seldanix.moretvadapter.MoreTvLibraryUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app uses it, against the stand-in web server given by -Dhttp.proxyHost and
 * -Dhttp.proxyPort (see README). Run only by: mvn -q test -Dtest=UsageExample ...
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 1. Parse pages through the cloud lookup.
        VideoCrackImp crack = new VideoCrackImp();
        crack.init(context);
        // One count per parser call; await returns after ten seconds even if a callback never
        // came.
        CountDownLatch parsed = new CountDownLatch(2);
        crack.setCallback((event, info, errCode) -> {
            System.out.println(event == IParseCallback.EVENT_PARSE_SUCCESS
                    ? "parsed " + info.getPageUrl() + " -> " + info.getPlayUrl()
                    : "parse error, code " + errCode);
            parsed.countDown();
        });
        crack.parser("http://pages.example/show.html", 1);
        crack.parser("http://pages.example/novideo.html", 1);
        parsed.await(10, TimeUnit.SECONDS);

        // 2. Relay the clip to a player through the local agent, with buffering reports.
        HttpAgent agent = HttpAgent.getInstance();
        agent.Start(8090);
        // DownInfo's buffering percent divides relayed bytes by the agent's buffer size, capped at
        // 100.
        agent.SetBufferSize(8192);
        agent.SetCallback(msg -> System.out.println("buffering message: what=" + msg.what + " percent=" + msg.arg1 + " duration=" + msg.arg2));
        String clip = "http://media.example/clip.mp4";
        // Fetching this URL is what a player does; the byte count and status printed show what the
        // relay delivered.
        String playUrl = agent.generatePlayUrl(agent.generateUID(clip), clip);
        HttpURLConnection player = (HttpURLConnection) new URL(playUrl).openConnection();
        try (InputStream in = player.getInputStream()) {
            System.out.println("player got " + in.readAllBytes().length + " bytes, status " + player.getResponseCode() + ", from " + playUrl);
        }
        // The pause between the two notifications gives any buffering reports time to reach the
        // callback set above.
        agent.NotifyPlayBuffering("session", 120);
        Thread.sleep(1200);
        agent.NotifyPlayBufferDone("session");
        agent.Stop();

        // 3. JavaScript core lifecycle.
        JavaScripCore core = new JavaScripCore();
        // Expected true with a context, and null once unInit has run, as JavaScripCoreTest
        // asserts.
        System.out.println("JavaScripCore init: " + core.init(context, new UtilsImp(), new MediaPlayerImp())
                + ", object: " + core.getJavaScriptObject());
        core.unInit();
        System.out.println("after unInit, object: " + core.getJavaScriptObject());

        // 4. Component update and MoreTv library auto-update.
        crack.update();
        MoreTvLibraryUpdater.autoUpdate(context);
        // update and autoUpdate are given time to finish before the files are listed.
        SystemClock.sleep(3000);
        Thread.sleep(3000);
        System.out.println("installed components: " + String.join(", ", context.getFilesDir().list()));
        // The library directory is named after the app's package.
        File library = new File("/data/data/" + context.getPackageName() + "/MoreTvLibrary");
        for (File file : library.listFiles()) {
            System.out.println("MoreTv library: " + file.getName() + " (" + file.length() + " bytes)");
        }
    }
}
