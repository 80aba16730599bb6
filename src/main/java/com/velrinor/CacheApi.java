/*
 * Lists the calls a client bound to AudioCacheService may make. Each call is keyed by a file URI
 * except getCacheDirectory, requestLoad and setCurrentFile.
 */
package com.velrinor;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService: the service's public final methods.
 */
public interface CacheApi
{
    void setItemSize(String fileUri, int contentLength);

    void updateItemStatusAt(String fileUri, int position, CacheItem.DownloadState status);

    void setItemStatus(String fileUri, CacheItem.DownloadState status);

    void setItemFlag(String fileUri, boolean isFlagged);

    boolean startDownload(String fileUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    void requestLoad(String filename);

    /**
     * Audioplayer_Main calls this with its cache file name right after the binding connects.
     */
    void setCurrentFile(String filename);

    boolean download(String fileUri);

    void cancelDownload(String fileUri);

    boolean deleteItem(String fileUri);

    CacheItem getItem(String fileUri);

    boolean isCached(String fileUri);

    boolean isSaved(String fileUri);

    String getFilePath(String fileUri);

    String getTempPath(String fileUri);
}
