package com.velrinor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files. Started as a foreground service. Answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Apart from the downloads' id, so stopping this service leaves their notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The plain notification that a service started with startForegroundService shows.
     */
    static void showForegroundNotification(android.app.Service service)
    {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        showForegroundNotification(this);
        final String filename = intent.getStringExtra("com.velrinor.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        final Intent resultIntent = new Intent("com.velrinor.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.velrinor.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
