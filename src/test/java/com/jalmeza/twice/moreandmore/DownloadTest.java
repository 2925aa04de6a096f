/*
 * Runs real HTTP downloads through the audio cache service against a JDK HttpServer on the
 * loopback address. Every answer is the path's text repeated, sent in two halves. Paths containing
 * "hold" pause between the halves until the latch is released, so a test can watch progress or act
 * mid-transfer, and paths starting with "/missing" answer 404. Tests check the status broadcast
 * sequences, the progress notification, foreground state, file contents and the saved map. They
 * also check that a cached URI isn't downloaded again, overwrite, refusal of HTML, autoplay,
 * cancelling, unmounted storage, and a download that ends after the selected cache changed.
 */
package com.jalmeza.twice.moreandmore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String PREFIX = "com.jalmeza.twice.moreandmore.AudioCache.broadcast.";

    @Rule
    public final ServiceHost host = new ServiceHost(PREFIX + "STATUS_CHANGE", PREFIX + "DOWNLOADED",
            PREFIX + "ALREADY_IN_CACHE", PREFIX + "ERROR", PREFIX + "SAVED");
    // Holds the answer to a path with "hold" in it after its first half, until released.
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // Port 0 takes any free port; url reads the chosen port back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a held answer doesn't block the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // HTML paths claim text/html and all others audio/mpeg; htmlAnswerIsRefused depends on
            // this header.
            if(path.endsWith(".html"))
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            else
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A 404 still declares and sends the full body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                // The first half is flushed so the client receives it while a held answer waits,
                // which is what lets the notification show exactly half.
                out.write(body, 0, body.length / 2);
                out.flush();
                // Matched with contains, so "/hold.mp3", "/hold-cancel.mp3" and "/hold-a.mp3" all
                // pause; the wait ends after 10 seconds even without release.
                if(path.contains("hold"))
                    release.await(10, TimeUnit.SECONDS);
                // The second part is length minus length/2, so an odd length loses no byte.
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch(InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.start(host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.START"));
    }

    @After
    public void stop() {
        // Releasing first frees any held handler before stop(0), which doesn't wait for exchanges
        // to finish.
        release.countDown();
        server.stop(0);
    }

    private static byte[] body(String path) {
        // For "/a.mp3" the 17-character unit "<audio of /a.mp3>" repeated 5000 times gives 85000
        // bytes, so half is 42500.
        return ("<audio of " + path + ">").repeat(5000).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        return host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.DOWNLOAD")
                .putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", url(path));
    }

    /**
     * Keeps, in arrival order, the STATUS names of STATUS_CHANGE broadcasts whose FILE extra
     * equals the full URL of the path.
     */
    private List<String> statuses(String path) {
        List<String> statuses = new ArrayList<>();
        for(Intent intent : host.received(PREFIX + "STATUS_CHANGE"))
            if(url(path).equals(intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILE")))
                statuses.add(intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.STATUS"));
        return statuses;
    }

    private Notification progressNotification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsTwoFilesIntoTheCacheAndSavesIt() throws IOException {
        // Selecting a named cache makes the save after the downloads land in the private file
        // "downloads".
        service.selectCache("downloads", false);
        host.start(download("/a.mp3"));
        host.start(download("/hold.mp3"));
        // The second file waits half sent, so its progress shows.
        host.runUntil(() -> progressNotification() != null
                && "hold.mp3".equals(progressNotification().extras.getString(Notification.EXTRA_TEXT))
                && progressNotification().extras.getInt(Notification.EXTRA_PROGRESS) == body("/hold.mp3").length / 2);
        assertEquals(body("/hold.mp3").length, progressNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Once released, both files pass QUEUED, DOWNLOADING, DOWNLOADED, hold the exact served
        // bytes, and foreground ends.
        release.countDown();
        host.runUntil(() -> host.received(PREFIX + "SAVED").size() == 1);
        assertEquals(2, host.received(PREFIX + "DOWNLOADED").size());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses("/a.mp3"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses("/hold.mp3"));
        for(String path : new String[] {"/a.mp3", "/hold.mp3"}) {
            assertTrue(service.isCached(url(path)));
            assertArrayEquals(body(path), Files.readAllBytes(new File(service.getItemPath(url(path))).toPath()));
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // The save after the last download holds both items.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try(InputStream in = new FileInputStream(service.getFileStreamPath("downloads"))) {
            saved.readFrom(in);
        }
        assertTrue(saved.isCached(url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.get(url("/hold.mp3")).status);
    }

    @Test
    public void cachedUriIsNotDownloadedAgain() {
        host.start(download("/a.mp3"));
        host.runUntil(() -> host.received(PREFIX + "DOWNLOADED").size() == 1);

        // A second request for a cached URI starts no service and answers ALREADY_IN_CACHE with
        // the item's path as TO_PATH.
        host.start(download("/a.mp3"));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.runUntil(() -> host.received(PREFIX + "ALREADY_IN_CACHE").size() == 1);
        assertEquals(service.getItemPath(url("/a.mp3")), host.received(PREFIX + "ALREADY_IN_CACHE").get(0)
                .getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overwriteReplacesTheCachedFile() throws IOException {
        host.start(download("/a.mp3"));
        host.runUntil(() -> host.received(PREFIX + "DOWNLOADED").size() == 1);
        File file = new File(service.getItemPath(url("/a.mp3")));
        // Replacing the content with "old" makes a real re-download visible: with OVERWRITE the
        // served body is back.
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        host.start(download("/a.mp3").putExtra("com.jalmeza.twice.moreandmore.extra.OVERWRITE", true));
        host.runUntil(() -> host.received(PREFIX + "DOWNLOADED").size() == 2);
        assertArrayEquals(body("/a.mp3"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlAnswerIsRefused() {
        host.start(download("/page.html"));
        host.runUntil(() -> host.received(PREFIX + "ERROR").size() == 1);

        // The HTML answer is refused only after DOWNLOADING began; it ends in ERROR, with no file
        // and no cached entry.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses("/page.html"));
        assertFalse(new File(service.getItemPath(url("/page.html"))).exists());
        assertFalse(service.isCached(url("/page.html")));
    }

    @Test
    public void missingFileEndsInError() {
        host.start(download("/missing.mp3"));
        host.runUntil(() -> host.received(PREFIX + "ERROR").size() == 1);

        assertEquals("ERROR", statuses("/missing.mp3").get(2));
        // The ERROR broadcast's FILE extra mentions the 404 status.
        assertTrue(host.received(PREFIX + "ERROR").get(0).getStringExtra("com.jalmeza.twice.moreandmore.extra.FILE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplaySendsTheGivenIntent() {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download("/a.mp3")
                .putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", true)
                .putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT", play));
        host.runUntil(() -> host.received(PREFIX + "DOWNLOADED").size() == 1);

        // Autoplay sends the given PendingIntent, which shows up as the first broadcast with the
        // test.PLAY action.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        host.start(download("/hold-cancel.mp3"));
        host.runUntil(() -> statuses("/hold-cancel.mp3").contains("DOWNLOADING"));
        // CANCEL goes to FileDownloader while the answer is held, and the release then lets the
        // connection end; the item ends CANCELLED with no file, and foreground stops.
        host.start(host.intent(FileDownloader.class, "com.jalmeza.twice.moreandmore.FileDownloader.action.CANCEL"));
        release.countDown();
        host.runUntil(() -> statuses("/hold-cancel.mp3").contains("CANCELLED"));

        assertFalse(service.isCached(url("/hold-cancel.mp3")));
        assertFalse(new File(service.getItemPath(url("/hold-cancel.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noDownloadWithoutStorage() {
        // With storage unmounted, download answers false and creates no entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.download(url("/a.mp3")));
        assertFalse(service.hasEntry(url("/a.mp3")));
    }

    @Test
    public void downloadForAnotherCacheUpdatesThatCache() throws IOException {
        // The download starts while cache "a" is selected and finishes after "b" is selected; the
        // result is saved into a's file, and b, now current, has no entry for it.
        service.selectCache("a", false);
        host.start(download("/hold-a.mp3"));
        host.runUntil(() -> statuses("/hold-a.mp3").contains("DOWNLOADING"));
        service.selectCache("b", false);
        release.countDown();
        host.runUntil(() -> host.received(PREFIX + "DOWNLOADED").size() == 1);

        AudioCacheMap a = new AudioCacheMap(10, null);
        try(InputStream in = new FileInputStream(service.getFileStreamPath("a"))) {
            a.readFrom(in);
        }
        assertTrue(a.isCached(url("/hold-a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, a.get(url("/hold-a.mp3")).status);
        assertFalse(service.hasEntry(url("/hold-a.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
