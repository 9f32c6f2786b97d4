/*
 * Checks that MoreTvLibraryUpdater.autoUpdate puts a downloaded file in place only when its MD5
 * matches. The test copies the vendor's dex and .so into a temporary web root and adds a dex .md5
 * file with a wrong hex value, which the StubWebServer serves ahead of the MD5 it would otherwise
 * compute. Plain http is routed through that server by proxy properties. It then expects the .so
 * replaced with the old copy kept under a -time- name, the dex kept only as a _new file, and a
 * second call logged as already checked.
 */
package com.seldanix.moretvadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import cn.seldanix.process_utils.DiskIOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTvLibraryUpdaterTest {
    /**
     * The server's dex comes with a wrong .md5: it is downloaded but not put in place. The .so
     * extracted from the assets differs from the server's and is replaced.
     */
    @Test
    public void autoUpdateReplacesOnlyFilesWhoseMd5Matches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's library folder, emptied first so files from an earlier run can't satisfy the
        // checks.
        File library = new File("/data/data/" + context.getPackageName() + "/MoreTvLibrary");
        DiskIOUtils.deleteFileOrDir(library.getPath());
        File root = Files.createTempDirectory("www").toFile();
        File served = new File(root, "files.vendor.example/dex");
        served.mkdirs();
        for (String name : new String[] { "seldanix_moretv.dex", "libluajava_moretv.so" }) {
            Files.copy(new File("stubs/www/files.vendor.example/dex", name).toPath(), new File(served, name).toPath());
        }
        Files.write(new File(served, "seldanix_moretv.dex.md5").toPath(), "0123456789abcdef0123456789abcdef".getBytes());
        byte[] serverSo = Files.readAllBytes(new File(served, "libluajava_moretv.so").toPath());
        StubWebServer server = new StubWebServer(root, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            MoreTvLibraryUpdater.autoUpdate(context);
            SystemClock.sleep(3000);
            File so = new File(library, "libluajava_moretv.so");
            // Polls up to 100 times at 100 ms, about ten seconds more, until the .so holds the
            // server's bytes.
            for (int i = 0; i < 100 && !(so.exists() && Arrays.equals(serverSo, Files.readAllBytes(so.toPath()))); i++) {
                Thread.sleep(100);
            }
            assertArrayEquals(serverSo, Files.readAllBytes(so.toPath()));
            assertTrue(Arrays.stream(library.list()).anyMatch(name -> name.startsWith("libluajava_moretv.so-time-")));
            assertTrue(new File(library, "seldanix_moretv.dex_new").exists());
            assertFalse(new File(library, "seldanix_moretv.dex").exists());

            MoreTvLibraryUpdater.autoUpdate(context);
            // The last log line under the updater's tag must read Already checked.
            assertEquals("Already checked", ShadowLog.getLogsForTag("MoreTvLibraryUpdater").get(ShadowLog.getLogsForTag("MoreTvLibraryUpdater").size() - 1).msg);
        } finally {
            server.stop();
        }
    }
}
