package com.velrinor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and registers its map with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.velrinor.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.velrinor.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        final Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.velrinor.extra.FILENAME", filename);
        resultIntent.putExtra("com.velrinor.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.velrinor.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
