/*
 * Runs real HTTP downloads against a local test server through the cache service. It checks the
 * files, item status, broadcasts and download notification that result. serveSlowly lets a test
 * hold a response after half its body, so progress and cancel can be seen while a transfer is
 * still running. Each test waits for its asynchronous result by polling the item's status or
 * awaiting a broadcast, and the server is stopped after each test.
 */
package com.velrinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads into the cache through FileDownloader, from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final String BROADCAST = "com.velrinor.AudioCache.broadcast.";

    private final Host host = new Host();
    private final CacheApi cache = host.cacheService;

    @After
    public void stopServer()
    {
        host.stop();
    }

    /**
     * Serves the first half of the body, and the rest once go is counted down.
     */
    private String serveSlowly(String path, byte[] body, CountDownLatch go) throws IOException
    {
        host.server().createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The headers announce the full length, so the client knows the total size while only
            // half has arrived.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body, 0, body.length / 2);
                out.flush();
                // The wait is capped at 20 seconds, so a test that never releases the latch does
                // not hang the server for good.
                go.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            catch (InterruptedException e)
            {
                // The exchange handler may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        return host.url(path);
    }

    private void awaitStatus(String url, CacheItem.DownloadState status)
    {
        // Polls the item's status, since downloads end on another thread.
        host.await(() -> cache.getItem(url).status == status);
    }

    @Test
    public void aDownloadArrivesInTheCacheAndIsThenAlreadyThere() throws IOException
    {
        host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        final byte[] body = "audio bytes".getBytes("UTF-8");
        final String url = host.serve("/song.mp3", 200, "audio/mpeg", body);
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Starts a download that also fires the autoplay PendingIntent when it completes.
        assertTrue(cache.startDownload(url, false, true, autoplay));
        host.awaitBroadcast(BROADCAST + "DOWNLOADED");

        assertNotNull(host.last(BROADCAST + "DOWNLOADING"));
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.isSaved(url));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));

        // A second request for the same URL is accepted, and reported as ALREADY_IN_CACHE instead
        // of being downloaded again.
        assertTrue(cache.download(url));
        host.awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE");
    }

    @Test
    public void progressShowsTheFileNameAndBytesInTheNotification() throws IOException
    {
        final CountDownLatch go = new CountDownLatch(1);
        final String url = serveSlowly("/slow.mp3", new byte[1000], go);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(cache.download(url));
        // Of the 1000 bytes, 500 are sent before the server blocks. The test waits until the
        // notification's progress is exactly that.
        host.await(() -> {
            final Notification notification = notifications.getNotification(R.id.audio_download_notification);
            return (notification != null) && (notification.extras.getInt(Notification.EXTRA_PROGRESS) == 500);
        });
        final Notification notification = notifications.getNotification(R.id.audio_download_notification);
        // The notification text is the last segment of the URL, and the maximum comes from the
        // announced length of 1000.
        assertEquals("slow.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Releases the second half, so the download can finish and the test ends with no transfer
        // left waiting.
        go.countDown();
        awaitStatus(url, CacheItem.DownloadState.DOWNLOADED);
    }

    @Test
    public void cancelEndsARunningAndAQueuedDownloadWithNoFiles() throws IOException
    {
        final CountDownLatch go = new CountDownLatch(1);
        final String running = serveSlowly("/running.mp3", new byte[1000], go);
        final String queued = host.serve("/queued.mp3", 200, "audio/mpeg", new byte[10]);
        host.listen("com.velrinor.FileDownloader.broadcast.PROGRESS");
        cache.download(running);
        cache.download(queued);
        // A PROGRESS broadcast shows the first download is running. The second waits behind it as
        // QUEUED.
        host.await(() -> !host.received.isEmpty());
        assertEquals(CacheItem.DownloadState.QUEUED, cache.getItem(queued).status);

        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        // Waits until no service start is pending before the blocked response is released.
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        go.countDown();
        awaitStatus(running, CacheItem.DownloadState.CANCELLED);
        awaitStatus(queued, CacheItem.DownloadState.CANCELLED);
        for (String url : new String[] {running, queued})
        {
            // A cancelled download leaves neither the final file nor its .part file.
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getTempPath(url)).exists());
        }
    }

    @Test
    public void anHttpErrorOrAnUnacceptableTypeEndsInErrorWithNoFile() throws IOException
    {
        host.listen(BROADCAST + "ERROR");
        final String missing = host.serve("/missing.mp3", 404, "text/plain", "gone".getBytes("UTF-8"));
        final String page = host.serve("/page.mp3", 200, "text/html", "<html/>".getBytes("UTF-8"));
        // An empty URL is refused outright.
        assertFalse(cache.download(""));

        cache.download(missing);
        awaitStatus(missing, CacheItem.DownloadState.ERROR);
        // The ERROR broadcast's FILE extra carries the HTTP status 404 for the first URL and the
        // rejected content type for the second.
        assertTrue(host.last(BROADCAST + "ERROR").getStringExtra("com.velrinor.extra.FILE").contains("404"));
        cache.download(page);
        awaitStatus(page, CacheItem.DownloadState.ERROR);
        assertTrue(host.last(BROADCAST + "ERROR").getStringExtra("com.velrinor.extra.FILE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertFalse(new File(cache.getFilePath(page)).exists());
    }
}
