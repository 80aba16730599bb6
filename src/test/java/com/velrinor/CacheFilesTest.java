/*
 * Drives the cache service both through its bound API and through started intents, and checks the
 * cache files it writes in the app's files directory. Saves, loads and downloads finish
 * asynchronously, so each test registers the broadcasts it needs with the host and waits for them.
 * The tests cover an unconditional save and an only-if-changed save, switching the current file,
 * merging another file once, and a download whose result lands in the file that was current when
 * it started.
 */
package com.velrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Saving, loading, switching and merging cache files through the cache service.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
    /**
     * Prefix of the action of every cache broadcast these tests wait for. SAVED, LOADED, ERROR or
     * DOWNLOADED is appended to it.
     */
    private static final String BROADCAST = "com.velrinor.AudioCache.broadcast.";
    private static final String URI = "http://127.0.0.1/a.mp3";

    private final Host host = new Host();
    private final CacheApi cache = host.cacheService;

    @After
    public void stopServer()
    {
        // Runs after each test so that a server started by host.serve does not outlive the test.
        host.stop();
    }

    /**
     * Starts the service with an action intent such as SAVE_CACHE or LOAD_CACHE that names the
     * target file and whether to save only when something changed.
     */
    private void send(String action, String filename, boolean onlyIfChanged)
    {
        final Intent intent = new Intent("com.velrinor.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra("com.velrinor.extra.FILENAME", filename);
        intent.putExtra("com.velrinor.extra.ONLY_IF_CHANGED", onlyIfChanged);
        host.app.startService(intent);
    }

    /**
     * Matches on the file name as well, because one test can see SAVED for several files.
     */
    private void awaitSaved(String filename)
    {
        host.await(() -> host.received.stream().anyMatch(intent -> (BROADCAST + "SAVED").equals(intent.getAction())
                && filename.equals(intent.getStringExtra("com.velrinor.extra.FILENAME"))));
    }

    private AudioCacheMap readFile(String filename) throws IOException
    {
        return AudioCacheMap.read(host.app.getFileStreamPath(filename));
    }

    @Test
    public void saveWritesTheCurrentMapUnlessNothingChanged() throws IOException
    {
        host.listen(BROADCAST + "SAVED");
        // The item is flagged and marked DOWNLOADED so that the saved file has something to check
        // with isSaved.
        cache.setItemFlag(URI, true);
        cache.setItemStatus(URI, CacheItem.DownloadState.DOWNLOADED);
        send("SAVE_CACHE", "save-a.cache", false);
        awaitSaved("save-a.cache");
        assertTrue(readFile("save-a.cache").isSaved(URI));

        // save-a is deleted and then saved again with only-if-changed set. Nothing has changed
        // since the first save, so the file should not reappear. Waiting for save-b's SAVED gives
        // the earlier request time to have been handled.
        host.app.getFileStreamPath("save-a.cache").delete();
        send("SAVE_CACHE", "save-a.cache", true);
        send("SAVE_CACHE", "save-b.cache", false);
        awaitSaved("save-b.cache");
        assertFalse(host.app.getFileStreamPath("save-a.cache").exists());
    }

    @Test
    public void switchingSavesTheOldFileAndLoadsTheNewOne() throws IOException
    {
        host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        cache.setCurrentFile("switch-a.cache");
        // switch-a.cache does not exist yet, so switching to it reports ERROR.
        host.awaitBroadcast(BROADCAST + "ERROR");
        cache.updateItemStatusAt(URI, 7, CacheItem.DownloadState.CANCELLED);
        cache.setItemFlag(URI, true);

        // Switching away saves switch-a. The URI was set only in switch-a's map, so it is not
        // cached in switch-b.
        cache.setCurrentFile("switch-b.cache");
        awaitSaved("switch-a.cache");
        assertFalse(cache.isCached(URI));
        // Drops the service's in-memory map for switch-a, so switching back has to read the file.
        // That is what proves position 7 and CANCELLED were written.
        AudioCacheService.putCacheMap("switch-a.cache", null);
        cache.setCurrentFile("switch-a.cache");
        host.awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(cache.isSaved(URI));
        assertEquals(7, cache.getItem(URI).position);
        assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(URI).status);

        // Cleared so that only a new ERROR, the one for the missing file, can satisfy the wait.
        host.received.clear();
        send("LOAD_CACHE", "switch-missing.cache", false);
        host.awaitBroadcast(BROADCAST + "ERROR");
    }

    @Test
    public void requestLoadMergesAnotherFileOnceAndDeletesIt() throws IOException
    {
        host.listen(BROADCAST + "LOADED");
        // A separate map of capacity 4, written straight to disk as the file to merge.
        final AudioCacheMap other = new AudioCacheMap(4, null);
        other.setItemFlag(URI, true);
        other.write(host.app.getFileStreamPath("merge-other.cache"));
        cache.setCurrentFile("merge-current.cache");

        cache.requestLoad("merge-other.cache");
        host.awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(cache.isSaved(URI));
        // After merging, the service deletes the merged file. A second request for it is expected
        // to start no service.
        host.await(() -> !host.app.getFileStreamPath("merge-other.cache").exists());
        cache.requestLoad("merge-other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());

        cache.requestLoad("merge-missing.cache");
        // A missing file is remembered under a notfound_ key in the service's preferences. A
        // repeat request for it is then expected to start nothing.
        host.await(() -> host.app.getSharedPreferences("AudioCacheService", 0).contains("notfound_merge-missing.cache"));
        cache.requestLoad("merge-missing.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws IOException
    {
        host.listen(BROADCAST + "DOWNLOADED");
        final String url = host.serve("/other.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
        // Broadcast through the PendingIntent when the download completes. Its action is checked
        // among the app's sent broadcasts.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.setCurrentFile("other-a.cache");
        assertTrue(cache.startDownload(url, false, true, autoplay));
        // Switching files while the download runs: the result must be recorded in other-a, the
        // file current when the download started, and not in other-b.
        cache.setCurrentFile("other-b.cache");

        host.awaitBroadcast(BROADCAST + "DOWNLOADED");
        final AudioCacheMap first = readFile("other-a.cache");
        assertTrue(first.isSaved(url));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, first.getItemStatus(url));
        // The downloaded file is stored under the cache directory by the URL's last path segment.
        assertEquals(cache.getCacheDirectory() + "/other.mp3", first.getFilePath(url));
        assertFalse(cache.isCached(url));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
    }
}
