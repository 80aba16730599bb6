package com.velrinor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY saved at PATH and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the one read from the file) and writes that file. Started as a foreground
 * service. Answers SAVED or ERROR with every extra of the request.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheSaver.showForegroundNotification(this);
        String result = "ERROR";
        if ("com.velrinor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            final String filename = intent.getStringExtra("com.velrinor.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.velrinor.extra.KEY");
            final File file = getFileStreamPath(filename);
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                    map = AudioCacheMap.read(file);
                map.setFilePath(key, intent.getStringExtra("com.velrinor.extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.DownloadState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        final Intent resultIntent = new Intent("com.velrinor.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
