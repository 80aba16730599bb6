/*
 * Checks the cache service's per-item state through the bound API: size, position, status, the
 * saved flag and status broadcasts. It also checks deletion of a saved item's file and
 * least-recently-used eviction. Items are set up by putting a prepared map for a cache file into
 * the service and then switching to that file.
 */
package com.velrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Item state, delete and eviction of the download cache, as a bound client uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest
{
    private static final String BROADCAST = "com.velrinor.AudioCache.broadcast.";
    private static final String URI = "http://127.0.0.1/a.mp3";

    private final Host host = new Host();
    private final CacheApi cache = host.cacheService;

    /**
     * Makes the cache file's map, of this capacity, current, holding URI saved at path.
     */
    private void currentCacheWithSavedItem(String cacheFile, int capacity, File path)
    {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        map.setFilePath(URI, path.getPath());
        map.setItemFlag(URI, true);
        // Put in before the switch, so that setCurrentFile finds this map for the file.
        AudioCacheService.putCacheMap(cacheFile, map);
        cache.setCurrentFile(cacheFile);
    }

    private File emptyFile(String name) throws IOException
    {
        final File file = new File(host.app.getFilesDir(), name);
        // Creates an empty file for the saved item to point at, so deletion has a real file to
        // remove.
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void itemStateIsReportedAndStatusChangesBroadcast()
    {
        host.listen(BROADCAST + "STATUS_CHANGE");
        cache.setItemSize(URI, 10);
        cache.updateItemStatusAt(URI, 4, CacheItem.DownloadState.DOWNLOADING);
        cache.setItemFlag(URI, true);
        final CacheItem item = cache.getItem(URI);
        assertEquals(10, item.size);
        assertEquals(4, item.position);
        assertEquals(CacheItem.DownloadState.DOWNLOADING, item.status);
        assertTrue(cache.isCached(URI));
        assertTrue(cache.isSaved(URI));
        assertFalse(cache.isCached("http://127.0.0.1/other.mp3"));

        cache.setItemStatus(URI, CacheItem.DownloadState.ERROR);
        // Two STATUS_CHANGE broadcasts are awaited. The last one carries the status name ERROR and
        // the item's URI.
        host.await(() -> host.received.size() == 2);
        assertEquals("ERROR", host.last(BROADCAST + "STATUS_CHANGE").getStringExtra("com.velrinor.extra.STATUS"));
        assertEquals(URI, host.last(BROADCAST + "STATUS_CHANGE").getStringExtra("com.velrinor.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws IOException
    {
        host.listen(BROADCAST + "DELETED");
        final File file = emptyFile("a.mp3");
        currentCacheWithSavedItem("delete.cache", 4, file);
        // The temporary download path is the item's file path with ".part" appended.
        assertEquals(file.getPath() + ".part", cache.getTempPath(URI));
        // true only means the delete was accepted. The file is removed asynchronously, and DELETED
        // reports it.
        assertTrue(cache.deleteItem(URI));
        host.awaitBroadcast(BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isSaved(URI));
        // After the delete the item stays in the map, reset to READY and no longer saved.
        assertEquals(CacheItem.DownloadState.READY, cache.getItem(URI).status);
        assertEquals(URI, host.last(BROADCAST + "DELETED").getStringExtra("com.velrinor.extra.FROM_URI"));
    }

    @Test
    public void deleteFailsWithoutNetworkForAnUnsavedItemAndForAFileThatStays() throws IOException
    {
        host.listen(BROADCAST + "ERROR", BROADCAST + "DELETED");
        // A directory with a file inside cannot be removed by File.delete, which makes the
        // service's delete fail.
        final File directory = new File(host.app.getFilesDir(), "a.mp3");
        directory.mkdirs();
        new FileOutputStream(new File(directory, "inside")).close();
        currentCacheWithSavedItem("undeletable.cache", 4, directory);

        // An item that was never saved cannot be deleted.
        assertFalse(cache.deleteItem("http://127.0.0.1/unsaved.mp3"));
        final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network the delete is refused even for a saved item. The network is
        // restored afterwards for the next step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.deleteItem(URI));
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        assertTrue(cache.isSaved(URI));

        // Accepted this time, but the removal fails. The service reports ERROR with the path and
        // keeps the item saved, and no DELETED is sent.
        assertTrue(cache.deleteItem(URI));
        host.awaitBroadcast(BROADCAST + "ERROR");
        assertEquals("Unable to delete " + directory.getPath(),
                host.last(BROADCAST + "ERROR").getStringExtra("com.velrinor.extra.ERROR_MESSAGE"));
        assertTrue(cache.isSaved(URI));
        assertNull(host.last(BROADCAST + "DELETED"));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedItemsFile() throws IOException
    {
        host.listen(BROADCAST + "DELETED");
        final File file = emptyFile("a.mp3");
        // The map holds two items, and the URI is the least recently used once b and c are added.
        currentCacheWithSavedItem("small.cache", 2, file);
        cache.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.DownloadState.QUEUED);
        cache.setItemStatus("http://127.0.0.1/c.mp3", CacheItem.DownloadState.QUEUED);
        // Adding a third item to a map of capacity 2 evicts the URI, and its file is deleted with
        // a DELETED broadcast.
        host.awaitBroadcast(BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(URI));
        assertEquals(URI, host.last(BROADCAST + "DELETED").getStringExtra("com.velrinor.extra.FROM_URI"));
    }
}
