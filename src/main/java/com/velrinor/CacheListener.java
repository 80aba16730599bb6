package com.velrinor;

/**
 * Told of every status that AudioCacheMap.setItemStatus or updateItemStatusAt gives an item.
 */
public interface CacheListener
{
    void onStatusChanged(String fileUri, CacheItem.DownloadState status);
}
