/*
 * Keeps an in-memory map of audio items keyed by source URI and drives downloading, deleting and
 * persisting them by starting other services, never doing the file or network work itself.
 * Downloads go to FileDownloader, saving and loading a named cache file go to AudioCacheSaver and
 * AudioCacheLoader, and marking an item downloaded in a cache file that is not the current one
 * goes to AudioCacheUpdater. Each of these answers through local broadcasts, which four inner
 * receivers registered in onCreate turn into map updates and AudioCache.* broadcasts for other
 * listeners. The receivers and public methods share currentFilename, the in-flight save and load
 * names, the pending-download set and a count of active downloads that keeps the foreground
 * notification up. When that count returns to zero, the current map is saved if any change is
 * newer than the last confirmed save.
 */
package com.velrinor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods form the CacheApi surface; every one that reads the map becomes a no-op or
 * returns an empty value while cache is null. LocalBroadcastManager delivers to the receivers
 * below on the main thread, one broadcast at a time.
 */
public class AudioCacheService extends Service implements CacheApi
{
    /**
     * Registry from cache file name to map, created by the first putCacheMap call and static, so
     * it outlives any one service instance in the process. The saver is handed only a file name,
     * and startSaving registers the map here first, so the map can be reached by that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Assigned in onCreate; every broadcast helper below goes through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private CacheListener listener;
    /**
     * One count per startDownload call that reached startForegroundNotification; terminal
     * downloader and updater events for pending or current-cache items take one back. Example: two
     * downloads started give 2, the first DOWNLOADED gives 1 and the notification stays, the
     * second gives 0, which saves the map and drops the notification.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Compared with lastSaveTime in hasUnsavedChanges; stamped by the status listener and by each
     * LOADED broadcast that changes the current map.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight, copied into lastSaveTime only when that save is confirmed.
     * Example: a change at 1000, a save starting at 1200 and another change at 1300 leave
     * lastSaveTime at 1200 after SAVED, so the 1300 change still counts as unsaved.
     */
    private long savingStartTime;
    /**
     * Name of the save in flight, or empty. Saver results whose file name does not match it are
     * ignored, and starting a save under another name replaces it, so the earlier save's result is
     * then dropped.
     */
    private String savingFilename;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call counts as one more active download. The same notification id is reused, so
     * repeated calls replace one notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a finished download to AudioCacheUpdater, which marks it downloaded in the named cache
     * file rather than in the current map. Nothing is sent unless the cache file name, the URI and
     * the target path are all non-empty.
     */
    private void requestSetDownloaded(String audioCacheFilename, String fileUri, String toPath, Intent sourceIntent)
    {
        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) && (fileUri != null) && (!fileUri.isEmpty())
                && (toPath != null) && (!toPath.isEmpty()))
        {
            //let the updater mark the item as downloaded in the given cache file
            final Intent intent = new Intent("com.velrinor.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, so
            // the three explicit extras put afterwards win over any same-named keys.
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.velrinor.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.velrinor.extra.KEY", fileUri);
            intent.putExtra("com.velrinor.extra.PATH", toPath);
            // Started as a foreground service, the same way the saver is started.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the name's entry instead of storing null, which ConcurrentHashMap would
     * refuse. A null or empty name is ignored, so nothing is ever registered under an empty
     * current name.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (audioCacheMap != null)
                    cacheMaps.put(filename, audioCacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Null for a null or empty name, for a name never registered, and before the registry exists.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Persists a flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService", which requestLoad checks before loading that name. This class only ever
     * sets the flag to true; it is set after a merge-and-delete load consumes the file and when
     * such a load finds no file.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // Example: the name "old.cache" gives the key "notfound_old.cache".
                    editor.putBoolean("notfound_".concat(filename), true);
                    // apply writes asynchronously, so the flag is visible to later reads in this
                    // process at once while the disk write finishes in the background.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. Registering the
     * map before starting the saver lets the saver find it by name, and the start time taken here
     * becomes lastSaveTime once SAVED arrives for this name.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap)
    {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMap != null) && (!filename.equals(savingFilename)))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, audioCacheMap);
            intent.putExtra("com.velrinor.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Name of the cache file the current map belongs to; empty means the map has no name yet and
     * setCurrentFile merges it into the first name given.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight; startLoading skips a repeat of it and the loader receivers
     * compare against it.
     */
    private String loadingFilename;
    /**
     * When non-empty, the name to load once the save in flight reports back; cleared whenever that
     * name gets loaded.
     */
    private String pendingLoadFilename = "";
    /**
     * Makes the map registered under filename the current one. With none registered, a new empty
     * map is made, registered and then filled by a loader run, and fromCurrentCache has no effect.
     * With one registered, it takes this service's listeners and, if fromCurrentCache is set and
     * it differs from the current map, first absorbs the current map's content. currentFilename
     * always ends as filename.
     */
    private void switchCache(String filename, boolean fromCurrentCache)
    {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null)
        {
            //not found, create a new one
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);

            // When the loader reports LOADED for this name while it is still current, the handler
            // calls switchCache again with merging, so if a different map is then registered under
            // the name it absorbs this interim map's content.
            startLoading(filename);
        }
        else
        {
            //existing cache, switch, we have a new listener
            audioCacheMap.deleteListener = cacheListener;
            audioCacheMap.statusListener = statusListener;
            // mergeFrom is only called with two distinct maps; re-selecting the current map
            // changes nothing but the listeners.
            if (fromCurrentCache && (cache != null) && (audioCacheMap != cache))
                audioCacheMap.mergeFrom(cache);
            cache = audioCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last confirmed save; with
     * an empty current name startSaving ignores the call.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Tells listeners that a requested download was skipped because the file is already on disk at
     * toPath.
     */
    private void broadcastAlreadyInCache(String fileUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.FROM_URI", fileUri);
        intent.putExtra("com.velrinor.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so this stays false until the first status change or load stamps
     * lastChangeTime.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification. The channel id must match the
     * "audio_cache" channel created in onCreate on Android O and later, and setContentText and
     * setProgress calls stick to the shared builder for later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            final String notificationChannelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under saveFilename, which may differ from currentFilename when the
     * SAVE_CACHE action names another file.
     */
    private void saveCache(String saveFilename)
    {
        startSaving(saveFilename, cache);
    }

    /**
     * URIs with a download started or reported running and not yet finished; kept null rather than
     * empty once the last one is removed, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private void addPendingDownload(String fileUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileUri);
    }

    /**
     * Skips a null or empty name and a repeat of the load in flight. Unlike the saver, the loader
     * is started with plain startService.
     */
    void startLoading(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename)))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velrinor.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A deferred load that is started here directly no longer needs to run after the save
            // reports back.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Forwarded to the current map; nothing happens without one.
     */
    public final void setItemSize(String fileUri, int contentLength)
    {
        if (cache != null)
            cache.setItemSize(fileUri, contentLength);
    }

    /**
     * Forwarded to the current map; nothing happens without one.
     */
    public final void updateItemStatusAt(String fileUri, int position, CacheItem.DownloadState status)
    {
        if (cache != null)
            cache.updateItemStatusAt(fileUri, position, status);
    }

    /**
     * Forwarded to the current map, whose status listener stamps lastChangeTime and broadcasts the
     * change.
     */
    public final void setItemStatus(String fileUri, CacheItem.DownloadState status)
    {
        if (cache != null)
            cache.setItemStatus(fileUri, status);
    }

    /**
     * Sent both when the downloader finishes an item and when the updater confirms one in another
     * cache file.
     */
    void broadcastDownloaded(String fileUri, String toFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.FROM_URI", fileUri);
        intent.putExtra("com.velrinor.extra.TO_PATH", toFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwarded to the current map; nothing happens without one.
     */
    public final void setItemFlag(String fileUri, boolean isFlagged)
    {
        if (cache != null)
            cache.setItemFlag(fileUri, isFlagged);
    }

    /**
     * Returns true when a download is already pending, when the saved file already exists (unless
     * overWrite), or when a new download was started. Returns false without a map, for a null or
     * empty URI, or when NetworkChecker reports no network. A saved item whose file is missing
     * falls through and is downloaded again.
     */
    public final boolean startDownload(String fileUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // Checked before anything else, so a second request for a running download neither
        // restarts it nor counts it twice in activeCount.
        if (isPending(fileUri))
            return true;

        if ((cache != null) && (fileUri != null) && (fileUri.length() > 0))
        {
            if ((!overWrite) && (cache.isSaved(fileUri)))
            {
                final String toPath = cache.getFilePath(fileUri);
                final File file = new File(toPath);
                if (file.exists())
                {
                    // Setting READY goes through the status listener, which stamps lastChangeTime
                    // and broadcasts STATUS_CHANGE before ALREADY_IN_CACHE is sent.
                    cache.setItemStatus(fileUri, CacheItem.DownloadState.READY);
                    broadcastAlreadyInCache(fileUri, toPath);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable())
            {
                cache.setItemStatus(fileUri, CacheItem.DownloadState.QUEUED);

                File dir = new File(cache.getCacheDirectory());
                // Creates the cache directory and any missing parents; an existing directory is
                // left as it is and the result is not checked.
                dir.mkdirs();

                String path = cache.createFilePath(fileUri);
                // The path is stored in the map and read back for the intent, so the downloader
                // gets whatever path the map holds after setFilePath.
                cache.setFilePath(fileUri, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velrinor.extra.FROM_URI", fileUri);
                intent.putExtra("com.velrinor.extra.TO_PATH", cache.getFilePath(fileUri));
                intent.putExtra("com.velrinor.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velrinor.extra.AUTOPLAY", autoPlay);
                // Results come back carrying this name, which the receivers compare with
                // currentFilename to tell whether the current map or another cache file owns the
                // item.
                intent.putExtra("com.velrinor.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.velrinor.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.velrinor.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is always told not to overwrite; the overWrite argument only
                // decides whether the already-in-cache shortcut above may apply.
                intent.putExtra("com.velrinor.extra.OVERWRITE", false);
                // Lists text/html as the one MIME type the downloader should not accept for this
                // audio request.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.velrinor.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Goes foreground before the downloader starts, with empty content text that
                // PROGRESS broadcasts later fill with the file name.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Added after the start, so isPending is still false while this call runs;
                // DOWNLOADING adds it again, which a set ignores.
                addPendingDownload(fileUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Empty string without a map.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    void broadcastDeleted(String fileUri, String toFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.FROM_URI", fileUri);
        intent.putExtra("com.velrinor.extra.TO_PATH", toFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast whose FILE extra is empty and which carries no message.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another named cache file in merge-and-delete mode: the LOADED
     * handler merges the current map into it, makes it current and deletes the file. Skipped for
     * the current name and for names flagged not found. filename must be non-null; unlike
     * startLoading, this does not set loadingFilename.
     */
    public final void requestLoad(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_".concat(filename), false);
            }
            if ((!notFound) && (!filename.equals(currentFilename)))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velrinor.extra.FILENAME", filename);
                intent.putExtra("com.velrinor.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Unlike broadcastError, FILE here carries the file name or URI and the text goes in
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velrinor.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must be non-null. With no current name yet, the in-memory content is kept and
     * merged into the named cache. Otherwise the current map is registered and saved under its old
     * name, and the requested one is switched in without merging. Without a cache the switch
     * happens directly.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                // Re-selecting the current name keeps the map as it is, with no save and no load.
                if (filename.equals(currentFilename))
                {
                    //already the current one
                    return;
                }

                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    //no current file yet, keep the current cache content
                    switchCache(filename, true);
                    return;
                }

                //save current map
                putCacheMap(currentFilename, cache);
                // Saving starts here, before switchCache replaces cache, because saveCache saves
                // whatever map cache holds at the time of the call.
                saveCache(currentFilename);
            }

            //switch to requested cache
            switchCache(filename, false);
        }
    }

    /**
     * False for a null URI and while no download is pending.
     */
    boolean isPending(String fileUri)
    {
        return (pendingDownloads != null) && (fileUri != null) && (pendingDownloads.contains(fileUri));
    }

    /**
     * Uses the already-in-cache shortcut, no autoplay and no autoplay intent.
     */
    public final boolean download(String fileUri)
    {
        return startDownload(fileUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the status change and bookkeeping
     * happen later, when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fileUri)
    {
        if ((cache != null) && (fileUri != null) && (fileUri.length() > 0))
        {
            final CacheItem.DownloadState fileState = cache.getItemStatus(fileUri);
            // For any other state, including null when the map does not know the URI, the call
            // does nothing.
            if ((fileState == CacheItem.DownloadState.QUEUED) || (fileState == CacheItem.DownloadState.DOWNLOADING))
            {
                final Intent i = new Intent("com.velrinor.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.velrinor.extra.FROM_URI", fileUri);
                i.putExtra("com.velrinor.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.velrinor.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Returns true once a saved item's path has been handled, which includes a started delete, a
     * missing file and an empty path; the outcome of a started delete arrives later as DELETED or
     * ERROR. Returns false without a map, for an empty URI, without network, or when the item is
     * not saved.
     */
    public final boolean deleteItem(final String fileUri)
    {
        if ((cache != null) && (fileUri != null) && (fileUri.length() > 0)
                && NetworkChecker.isAvailable() && cache.isSaved(fileUri))
        {
            final String path = cache.getFilePath(fileUri);

            if ((path != null) && (path.length() > 0))
            {
                final File file = new File(path);

                if (file.exists())
                {
                    // Runs when FileDeleteTask finishes and reads the cache field at that moment,
                    // so if the current map was switched meanwhile, the flag and status are
                    // changed in the new map.
                    final FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {

                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            //done
                            if (deleted)
                            {
                                //deleted from files system
                                //and from cache map
                                cache.setItemFlag(fileUri, false);
                                cache.setItemStatus(fileUri, CacheItem.DownloadState.READY);
                                broadcastDeleted(fileUri, path);
                            }
                            else
                            {
                                //unable to delete
                                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    // The file is deleted by FileDeleteTask, not inline, and its result is
                    // reported through deleteCallback.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(deleteCallback);
                    fileDeleteTask.execute(path);
                }
                else
                {
                    //unset saved state since does not exist
                    cache.setItemFlag(fileUri, false);
                    // A missing file only clears the saved flag and resets the status; no DELETED
                    // broadcast is sent in this case.
                    cache.setItemStatus(fileUri, CacheItem.DownloadState.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fileUri)
    {
        if (cache != null)
            return cache.getItem(fileUri);
        else
            return CacheItem.empty();
    }

    /**
     * False without a map.
     */
    public final boolean isCached(String fileUri)
    {
        if (cache != null)
            return cache.isCached(fileUri);
        else
            return false;
    }

    /**
     * False without a map.
     */
    public final boolean isSaved(String fileUri)
    {
        if (cache != null)
            return cache.isSaved(fileUri);
        else
            return false;
    }

    /**
     * Empty string without a map.
     */
    public final String getFilePath(String fileUri)
    {
        if (cache != null)
            return cache.getFilePath(fileUri);
        else
            return "";
    }

    /**
     * Empty string without a map.
     */
    public final String getTempPath(String fileUri)
    {
        if (cache != null)
            return cache.getTempPath(fileUri);
        else
            return "";
    }

    /**
     * Sent after a load changes the current map, in both the plain and the merge-and-delete path.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, carrying the cache file name.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrinor.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrinor.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map made current, so every status change stamps lastChangeTime, which
     * later lets saveCurrentCache write the map.
     */
    private CacheListener statusListener = new CacheListener()
    {
        @Override
        public void onStatusChanged(String fileUri, CacheItem.DownloadState status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.velrinor.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, so listeners compare against names such
            // as DOWNLOADED.
            intent.putExtra("com.velrinor.extra.STATUS", status.name());
            intent.putExtra("com.velrinor.extra.FILE", fileUri);
            broadcastManager.sendBroadcast(intent);

            // Forwarded only when listener is non-null.
            if (listener != null)
                listener.onStatusChanged(fileUri, status);
        }

    };

    /**
     * Receives the results of deletes the map performs itself and reports them the same way as
     * deleteItem's callback.
     */
    private AudioCacheMap.DeleteResultListener cacheListener = new AudioCacheMap.DeleteResultListener()
    {
        @Override
        public void onDeleteResult(String filename, String path, boolean deleted)
        {
            if (deleted)
            {
                //deleted from files system
                //and from cache map
                broadcastDeleted(filename, path);
            }
            else
            {
                //unable to delete
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Each receiver field is null while unregistered; onCreate registers only the ones that are
     * null and onDestroy nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Matches each downloader result to the current map: an event counts when it carries
     * currentFilename, or when its URI is in the current map even though another cache file
     * started it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing; DOWNLOADED then falls into the updater branch,
            // where requestSetDownloaded skips a null name.
            final boolean isCurrentCache = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));

            if ("com.velrinor.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    if ((isCurrentCache) || (cache.isCached(fileUri)))
                    {
                        final String toPath = intent.getStringExtra("com.velrinor.extra.TO_PATH");
                        cache.setItemStatus(fileUri, CacheItem.DownloadState.DOWNLOADING);
                        // Adding again matters for downloads started before a cache switch, so the
                        // terminal handlers below still find them pending.
                        addPendingDownload(fileUri);

                        //now notify that the download started
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.velrinor.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.velrinor.extra.FROM_URI", fileUri);
                        downloadingIntent.putExtra("com.velrinor.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Marks the item saved and DOWNLOADED in the current map, runs the autoplay intent,
            // clears the pending entry and, for the last active download, saves and leaves
            // foreground. Downloads started for another cache file are also passed to the updater.
            if ("com.velrinor.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    if ((isCurrentCache) || (cache.isCached(fileUri)))
                    {
                        final String toPath = intent.getStringExtra("com.velrinor.extra.TO_PATH");
                        cache.setItemFlag(fileUri, true);
                        cache.setItemStatus(fileUri, CacheItem.DownloadState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.velrinor.extra.AUTOPLAY", false))
                        {
                            //trigger any given intent on success
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velrinor.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    //ignore
                                }
                            }
                        }

                        //remove from pending
                        boolean decrement = ((isCurrentCache) || (isPending(fileUri)));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        //in case someone is listening....
                        broadcastDownloaded(fileUri, toPath);

                        if (decrement)
                        {
                            // The count is clamped at zero, so terminal events beyond the started
                            // downloads cannot drive it negative.
                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                // Saving happens before leaving foreground, so the final state of
                                // the finished batch is written out.
                                saveCurrentCache();
                                //removes the foreground notification
                                stopForeground(true);
                            }
                        }
                    }

                    // Example: a download started while "a" was current finishes after a switch to
                    // "b". The broadcast carries "a", so the updater marks it in file "a"; if the
                    // URI is also in b's map, the block above has already cleared pending, and the
                    // updater's SAVED only rebroadcasts.
                    if (!isCurrentCache)
                    {
                        final String toPath = intent.getStringExtra("com.velrinor.extra.TO_PATH");
                        requestSetDownloaded(audioCacheFilename, fileUri, toPath, intent);
                    }
                }
            }

            // Updates the shared foreground notification with the file name and byte progress;
            // progress is shown only for the current map or URIs it knows.
            if ("com.velrinor.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    if ((isCurrentCache) || (cache.isCached(fileUri)))
                    {
                        long progressBytes = intent.getLongExtra("com.velrinor.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velrinor.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.velrinor.extra.TO_PATH");
                        String toName = "";
                        if (toPath != null) {
                            toName = toPath;
                            // Keeps only the name after the last separator, trying '/' first and
                            // '\' only when no '/' is present; example: "/cache/x/track.mp3" gives
                            // "track.mp3", and a path with neither stays whole.
                            int slashIndex = toName.lastIndexOf('/');
                            if (slashIndex < 0)
                                slashIndex = toName.lastIndexOf('\\');
                            if (slashIndex >= 0)
                                toName = toName.substring(slashIndex + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(toName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the same id as the foreground notification, so it replaces
                        // that notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Records CANCELLED and, when the download is counted here, clears pending and
            // releases its active count as DOWNLOADED does.
            if ("com.velrinor.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    if ((isCurrentCache) || (cache.isCached(fileUri)))
                    {
                        cache.setItemStatus(fileUri, CacheItem.DownloadState.CANCELLED);

                        //remove from pending
                        if ((isCurrentCache) || (isPending(fileUri)))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveCurrentCache();
                                //removes the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Records ERROR, passes the downloader's message on, then clears pending and releases
            // the active count under the same rule as CANCELLED.
            if ("com.velrinor.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    if ((isCurrentCache) || (cache.isCached(fileUri)))
                    {
                        cache.setItemStatus(fileUri, CacheItem.DownloadState.ERROR);

                        String errorMessage = intent.getStringExtra("com.velrinor.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velrinor.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the downloader's message travels in the FILE extra, unlike
                            // broadcastErrorMessage, which uses ERROR_MESSAGE.
                            errorIntent.putExtra("com.velrinor.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            // Without a message, listeners get ERROR with an empty FILE extra.
                            broadcastError();
                        }

                        //remove from pending
                        if ((isCurrentCache) || (isPending(fileUri)))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveCurrentCache();
                                //removes the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results only for the save in flight; each outcome clears savingFilename, allowing
     * the next save of any name, and then starts a deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velrinor.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");
                if ((audioCacheFilename != null) && (audioCacheFilename.equals(savingFilename)))
                {
                    // Only a confirmed save advances lastSaveTime, to the time that save started, so
                    // changes made while it ran stay unsaved. Cancelled or failed saves leave the
                    // changes counted as unsaved.
                    lastSaveTime = savingStartTime;

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velrinor.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velrinor.extra.FILENAME", audioCacheFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared only after lastSaveTime is set and SAVED is sent, so a repeated
                    // SAVED for the same name no longer matches.
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                    {
                        // A deferred load starts only after the save settles; startLoading clears
                        // the name itself, and the assignment below keeps it cleared.
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ("com.velrinor.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");
                if ((audioCacheFilename != null) && (audioCacheFilename.equals(savingFilename)))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so the next saveCurrentCache
                    // tries again.
                    broadcastCancelled(audioCacheFilename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                    {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ("com.velrinor.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");
                if ((audioCacheFilename != null) && (audioCacheFilename.equals(savingFilename)))
                {
                    // A failed save leaves lastSaveTime unchanged, so the next saveCurrentCache
                    // tries again.
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0))
                    {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: merging another file into
     * the current map, or filling the current map from its own file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velrinor.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");

                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0))
                {
                    // Merge mode, from requestLoad: the loaded map absorbs the current content and
                    // becomes current, and its source file is deleted.
                    if (intent.getBooleanExtra("com.velrinor.extra.MERGE_AND_DELETE", false))
                    {
                        // The labelled do-while(false) acts as a block: the break reaches the
                        // LOADED broadcast, and falling through to the return skips it.
                        cacheMapLoop:
                        do {
                            // Loading the current name itself has nothing to merge, so the handler
                            // returns without broadcasting.
                            if ((audioCacheFilename != null) && (!audioCacheFilename.equals(currentFilename)))
                            {
                                AudioCacheMap audioCacheMap = getCacheMap(audioCacheFilename);
                                // Without a map registered under the loaded name, the handler
                                // returns without broadcasting.
                                if (audioCacheMap != null)
                                {
                                    //merge and delete cached file
                                    if (audioCacheMap != null)
                                    {
                                        //switch
                                        audioCacheMap.deleteListener = cacheListener;
                                        audioCacheMap.statusListener = statusListener;
                                        if ((audioCacheMap != cache) && (cache != null))
                                            audioCacheMap.mergeFrom(cache);
                                        cache = audioCacheMap;
                                        // The current name now points at the loaded map; with an
                                        // empty current name putCacheMap ignores this.
                                        putCacheMap(currentFilename, cache);
                                    }

                                    //this will delete the loaded cache file
                                    final File audioFile = getFileStreamPath(audioCacheFilename);
                                    final String path = audioFile.getAbsolutePath();
                                    if (audioFile.exists())
                                    {
                                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
                                        {
                                            @Override
                                            public void onDeleteFinished(boolean ok)
                                            {
                                                //ignore
                                            }
                                        };
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(deleteCallback);
                                        // The result of deleting the consumed file is ignored.
                                        fileDeleteTask.execute(path);
                                    }

                                    // Flagged so later requestLoad calls skip this name, whether
                                    // or not the file existed.
                                    markNotFound(AudioCacheService.this, audioCacheFilename);
                                    //remove the refernece to the loaded cache map
                                    if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (cacheMaps != null))
                                    {
                                        // The loaded name's entry is dropped now that its content
                                        // lives on under the current name.
                                        cacheMaps.remove(audioCacheFilename);
                                    }
                                    break cacheMapLoop;
                                }
                            }
                            return;
                        } while(false);
                        //loaded cache
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFilename);
                    }
                    else
                    {
                        // A plain load counts only if its name is still current; a LOADED for any
                        // other name is ignored.
                        if (audioCacheFilename.equals(currentFilename))
                        {
                            //load for current one
                            switchCache(audioCacheFilename, true);
                            if (audioCacheFilename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";

                            //loaded cache
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                            // Cleared only after a load for the current name, so startLoading
                            // accepts the same name again.
                            loadingFilename = "";
                        }
                    }
                }
            }

            else if ("com.velrinor.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");
                // Only a cancel for the load in flight is reported; others are ignored.
                if ((audioCacheFilename != null) && (audioCacheFilename.equals(loadingFilename)))
                {
                    broadcastCancelled(audioCacheFilename);
                    loadingFilename = "";
                }
            }

            else if ("com.velrinor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");
                // In merge mode a missing file is flagged so requestLoad does not ask for it
                // again; otherwise a missing file for the load in flight is reported as an error.
                if (intent.getBooleanExtra("com.velrinor.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                else if ((audioCacheFilename != null) && (audioCacheFilename.equals(loadingFilename)))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            else if ("com.velrinor.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String audioCacheFilename = intent.getStringExtra("com.velrinor.extra.FILENAME");
                // Errors in merge mode are dropped without any broadcast or flag.
                if (intent.getBooleanExtra("com.velrinor.extra.MERGE_AND_DELETE", false))
                {
                    //ignore
                }
                else
                {
                    if ((audioCacheFilename != null) && (audioCacheFilename.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles the updater's answers for downloads finished under another cache file. SAVED may run
     * the autoplay intent and always broadcasts DOWNLOADED; each outcome releases the active count
     * only for URIs still pending here, which the DOWNLOADED handler may already have done.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velrinor.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.KEY");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    final String toPath = intent.getStringExtra("com.velrinor.extra.PATH");
                    if (intent.getBooleanExtra("com.velrinor.extra.AUTOPLAY", false))
                    {
                        //trigger any given intent on success
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.velrinor.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                //ignore
                            }
                        }
                    }

                    // A URI still pending was not settled by the downloader handler, so its
                    // pending entry and active count are released here.
                    if (isPending(fileUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fileUri, toPath);

                        activeCount--;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveCurrentCache();
                            //removes the foreground notification
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Already settled earlier, so only listeners are told about the download.
                        broadcastDownloaded(fileUri, toPath);
                    }
                }
            }

            else if ("com.velrinor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.KEY");
                // CANCELLED and ERROR only release bookkeeping and send nothing to listeners.
                if ((fileUri != null) && (fileUri.length() > 0) && (isPending(fileUri)))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeCount--;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveCurrentCache();
                        //removes the foreground notification
                        stopForeground(true);
                    }
                }
            }

            else if ("com.velrinor.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fileUri = intent.getStringExtra("com.velrinor.extra.KEY");
                if ((fileUri != null) && (fileUri.length() > 0) && (isPending(fileUri)))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeCount--;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveCurrentCache();
                        //removes the foreground notification
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Declared after cacheListener, so the field initializer runs after that listener exists and
     * the map gets it; placed above it, the map would receive null. The status listener is
     * attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service, through which clients
        // reach the CacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker gets the application context here, before startDownload and deleteItem
        // consult it.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, and the id must match the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            String id = "audio_cache";
            NotificationChannel serviceChannel = new NotificationChannel(id, name, importance);
            // The channel is kept quiet: low importance, hidden on the lock screen, no badge,
            // lights or vibration.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The map made at construction is replaced when missing or when it is the shared
        // AudioCacheMap.EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        cache.statusListener = statusListener;

        // Receivers are registered here, so downloader, saver, loader and updater results are only
        // handled after onCreate.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrinor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velrinor.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velrinor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velrinor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velrinor.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrinor.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velrinor.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velrinor.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a new instance, so the name starts empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrinor.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velrinor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velrinor.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velrinor.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load can be in flight for a new instance, so the name starts empty.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velrinor.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velrinor.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velrinor.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result can touch the map while it is being
        // detached below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //save current cache
        saveCurrentCache();

        if (cache != null)
        {
            // The listeners are detached so the map no longer calls back into this service, which
            // may still be referenced through the registry.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, every pass-through method becomes a no-op and startDownload returns
        // false.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Both the intent and its action must be non-null, since the action is compared with
        // equals directly.
        String action = intent.getAction();
        // START and SET_ITEM only ensure the service is started and do nothing more.
        if (action.equals("com.velrinor.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.velrinor.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.velrinor.extra.FILENAME");
            // An empty or missing name falls back to currentFilename; if that is empty too,
            // startSaving ignores the request.
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }
            // ONLY_IF_CHANGED limits the save to when a change is newer than the last confirmed
            // save; without it the save always starts.
            if ((!intent.getBooleanExtra("com.velrinor.extra.ONLY_IF_CHANGED", false)) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.velrinor.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.velrinor.extra.FILENAME");
            // An empty or missing name falls back to currentFilename; with no name at all,
            // startLoading does nothing.
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }
            startLoading(filename);
        }
        else if (action.equals("com.velrinor.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.velrinor.AudioCache.action.DOWNLOAD"))
        {
            String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
            boolean overwrite= intent.getBooleanExtra("com.velrinor.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velrinor.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.velrinor.extra.AUTOPLAY_INTENT");

            // The result is not used; callers of this action learn the outcome through the
            // broadcasts.
            startDownload(fileUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.velrinor.AudioCache.action.DELETE"))
        {
            String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
            // The result is not used; the outcome arrives as DELETED or ERROR broadcasts, or not
            // at all when the file was already missing.
            deleteItem(fileUri);
        }

        //not restarted when killed
        return START_NOT_STICKY;
    }
}
