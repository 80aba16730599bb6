/*
 * Keeps the cache's items in an access-ordered LinkedHashMap guarded by this object's lock.
 * getItem and each setter move an item to the most recently used end, and a put past capacity
 * evicts the item at the other end. Setters create a missing item through obtain, and the two
 * status setters also tell statusListener. Evicting a saved item with a path deletes its file in a
 * FileDeleteTask. write and read store the items as a JSON array in that same order.
 */
package com.velrinor;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache's items by file URI, least recently used first. Past its capacity the least recently
 * used item goes out; when that item is saved its file is deleted and deleteListener told. Every
 * status given to an item is told to statusListener. The loader, saver and updater services read
 * and write it as a JSON array of its items.
 */
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        void onDeleteResult(String filename, String path, boolean deleted);
    }

    /**
     * With capacity 0 each put evicts the item it just added, so this map stays empty and its
     * setters only change items that are dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "AudioCache";

    private final int capacity;
    /**
     * The true argument orders iteration from least to most recently accessed, with get and put
     * both counting as access; put evicts by this order and write stores it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Each listener is copied into a local before its null check, so another thread may set or
     * clear it between calls.
     */
    volatile DeleteResultListener deleteListener;
    volatile CacheListener statusListener;

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of the key, added as the most recently used one when missing.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.key = key;
            // Adding through put can evict: with capacity 2 holding A then B, obtain(C) leaves B
            // and C.
            put(item);
        }
        return item;
    }

    private void put(CacheItem item)
    {
        items.put(item.key, item);
        if (items.size() > capacity)
        {
            Iterator<CacheItem> eldest = items.values().iterator();
            // evict runs while the iterator still points at the eldest entry; the iterator's
            // remove then drops that entry from the map.
            evict(eldest.next());
            eldest.remove();
        }
    }

    private void evict(final CacheItem item)
    {
        if (item.saved && (item.path.length() > 0))
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onDeleteFinished(boolean deleted)
                {
                    // Read when the delete finishes on the main thread, not when the eviction
                    // began.
                    final DeleteResultListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(item.key, item.path, deleted);
                }
            }).execute(item.path);
        }
    }

    private void tellStatus(String key, CacheItem.DownloadState status)
    {
        final CacheListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setItemSize(String key, int size)
    {
        obtain(key).size = size;
    }

    public synchronized void setItemFlag(String key, boolean saved)
    {
        obtain(key).saved = saved;
    }

    public synchronized void setFilePath(String key, String path)
    {
        obtain(key).path = path;
    }

    public synchronized void setItemStatus(String key, CacheItem.DownloadState status)
    {
        obtain(key).status = status;
        tellStatus(key, status);
    }

    public synchronized void updateItemStatusAt(String key, int position, CacheItem.DownloadState status)
    {
        final CacheItem item = obtain(key);
        item.position = position;
        item.status = status;
        tellStatus(key, status);
    }

    public synchronized CacheItem getItem(String key)
    {
        final CacheItem item = items.get(key);
        // A missing key gets a fresh empty item that is not stored, so changing it changes
        // nothing; a present key returns the live item that later setters keep changing.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.DownloadState getItemStatus(String key)
    {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key)
    {
        return items.containsKey(key);
    }

    public boolean isSaved(String key)
    {
        return getItem(key).saved;
    }

    public String getFilePath(String key)
    {
        return getItem(key).path;
    }

    public String getTempPath(String key)
    {
        final String path = getFilePath(key);
        // E.g. /x/a.mp3 gives /x/a.mp3.part, the same suffix FileDownloader gives its part file;
        // an item with no path gives an empty string.
        return path.isEmpty() ? "" : path + ".part";
    }

    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * The cache folder plus the last path segment of the URI.
     */
    public String createFilePath(String fileUri)
    {
        return new File(getCacheDirectory(), Uri.parse(fileUri).getLastPathSegment()).getAbsolutePath();
    }

    private synchronized List<CacheItem> snapshot()
    {
        return new ArrayList<>(items.values());
    }

    /**
     * Copies the other map's items over the items of the same key here.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Holds this map's lock and then the other's inside snapshot; afterwards both maps hold
        // the same CacheItem objects, and each put may evict here.
        for (CacheItem item : other.snapshot())
            put(item);
    }

    public void write(File file) throws IOException
    {
        final JSONArray array = new JSONArray();
        try
        {
            for (CacheItem item : snapshot())
            {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("position", item.position)
                        .put("status", item.status.name())
                        .put("saved", item.saved));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        final FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for content it can't read.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        // A missing file makes FileInputStream throw FileNotFoundException, which AudioCacheLoader
        // reports apart from other read errors.
        final byte[] data = new byte[(int) file.length()];
        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            in.readFully(data);
        }
        finally
        {
            in.close();
        }
        // Items past the service's default size are evicted as they are read in file order, oldest
        // first, and their saved files deleted with no listener to tell.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            final JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.key = object.getString("key");
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.position = object.getInt("position");
                // An unknown status name makes valueOf throw IllegalArgumentException, rethrown
                // below as IOException like a JSON error.
                item.status = CacheItem.DownloadState.valueOf(object.getString("status"));
                item.saved = object.getBoolean("saved");
                map.put(item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }
}
