/*
 * Drives UpdateActivity against a real HTTP server on the loopback address. BasePlugin's update
 * action opens the screen, which downloads the APK, reports progress in tv_progress and in a
 * notification, and then starts the installer. serve() creates the server, and the release latch
 * holds back the second half of /half.apk; stop() opens the latch before stopping the server.
 * Tests poll the UI through waitFor because progress arrives asynchronously.
 */
package com.melnevik.plugin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melnevik.xyjh.App;
import com.melnevik.xyjh.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * 10000 bytes, all 7, so the half response is exactly 5000 bytes and the saved file can be
     * compared byte for byte.
     */
    static final byte[] APK = new byte[10000];

    static {
        Arrays.fill(APK, (byte) 7);
    }

    /**
     * Counted down only in stop(). Until then a /half.apk handler waits after the first half.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;

    /** A server on the loopback address: /app.apk in full, /chunked.apk with no length, /half.apk half now and the rest on release. */
    String serve(String path) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String asked = exchange.getRequestURI().getPath();
            // Any path not ending in .apk gets a 404 with no body (length -1). The failure test
            // relies on this with /missing.
            if (!asked.endsWith(".apk")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // With HttpServer, a length of 0 means a chunked response, so the client sees no
            // Content-Length. Every other .apk path declares all 10000 bytes.
            exchange.sendResponseHeaders(200, asked.equals("/chunked.apk") ? 0 : APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (asked.equals("/half.apk")) {
                    out.write(APK, 0, APK.length / 2);
                    out.flush();
                    // The first 5000 bytes are flushed before this wait, so the client can reach
                    // 50% while the rest is held.
                    release.await();
                    out.write(APK, APK.length / 2, APK.length / 2);
                } else {
                    out.write(APK);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stop() {
        // Opening the latch first lets any handler blocked in release.await finish its response.
        release.countDown();
        server.stop(0);
    }

    /** The update screen as the app's update action opens it. */
    UpdateActivity open(String url) throws Exception {
        // Going through the App harness means the intent is the one the plugin builds, not one
        // made up by the test.
        App app = new App();
        app.exec("BasePlugin", "update", "[{\"url\":\"" + url + "\",\"filename\":\"app.apk\"}]");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    static void waitFor(TextView view, String text) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 seconds). Each round runs the main looper
        // so posted UI updates land, and the final assert reports the last text seen.
        for (int i = 0; i < 100 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            App.idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void downloadsThenOpensInstallerWithOrWithoutLength() throws Exception {
        String url = serve("/app.apk");
        // The same download is run with and without a declared length. Each run opens a new screen
        // and overwrites the same saved file.
        for (String downloadUrl : new String[]{url, url.replace("app.apk", "chunked.apk")}) {
            downloadsThenOpensInstaller(downloadUrl);
        }
    }

    void downloadsThenOpensInstaller(String url) throws Exception {
        UpdateActivity screen = open(url);
        waitFor((TextView) screen.findViewById(R.id.tv_progress), "下载完成");
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/xyjh_update.apk");
        assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));

        // Moves the main looper clock forward 1.5 seconds; the install intent is only looked for
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer is given a content Uri from the app's FileProvider authority rather than a
        // file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.melnevik.xyjh.fileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void progressShowsAndBackIsRefusedWhileDownloading() throws Exception {
        UpdateActivity screen = open(serve("/half.apk"));
        // 50% is 5000 of the 10000 bytes, exactly where the server stops and waits.
        waitFor((TextView) screen.findViewById(R.id.tv_progress), "50%");
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 shows the same percentage in its title.
        assertEquals("xyjh下载50%", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());

        // While the download is held, Back only shows a toast and the screen stays open.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("下载完毕后会自动退出该界面", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failedDownloadSaysSoAndBackCloses() throws Exception {
        // /missing does not end in .apk, so the server answers 404. After that failure, Back
        // closes the screen.
        UpdateActivity screen = open(serve("/missing"));
        waitFor((TextView) screen.findViewById(R.id.tv_progress), "下载失败");
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
