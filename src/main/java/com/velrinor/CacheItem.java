package com.velrinor;

/**
 * One cached download: its key (the file's URI), the path of the file, its size (content length),
 * the bytes done so far, its state, and whether the file is saved in the cache.
 */
public class CacheItem
{
    public enum DownloadState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key = "";
    public String path = "";
    public int size;
    public int position;
    public DownloadState status = DownloadState.READY;
    public boolean saved;

    /**
     * The item reported for a key that is not in the cache.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
