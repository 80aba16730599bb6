/*
 * Cancels are recorded on the main thread in onStartCommand. Downloads run one by one on the
 * IntentService worker thread and check the recorded cancel times before starting, after each
 * chunk and once the stream ends. A request is cancelled when its TIMESTAMP is not after its URI's
 * last cancel time, so a download requested after a cancel still runs. Bytes go to a .part file
 * that is renamed to TO_PATH only on success.
 */
package com.velrinor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through TO_PATH + ".part". Broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each result carries the extras of its
 * request. CANCEL is taken in onStartCommand, so it reaches the running download and every queued
 * one of its URI that is not later than the cancel.
 */
public class FileDownloader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.velrinor.FileDownloader.broadcast.";

    /**
     * The time of the last cancel of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && "com.velrinor.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel without TIMESTAMP uses the current time, covering every request of that URI
            // stamped up to now.
            cancelTimes.put(intent.getStringExtra("com.velrinor.extra.FROM_URI"),
                    intent.getLongExtra("com.velrinor.extra.TIMESTAMP", System.currentTimeMillis()));
            // Returning without calling super keeps the cancel out of the worker's queue, so it
            // takes effect while a download is running.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fileUri, long timestamp)
    {
        final Long cancelTime = cancelTimes.get(fileUri);
        // E.g. with a cancel at 150, a request stamped 100 or 150 is cancelled and one stamped 200
        // is not; a request with no TIMESTAMP reads 0 and loses to any recorded cancel.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private void broadcast(Intent request, String result, String errorMessage)
    {
        final Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match the result by FROM_URI or
        // TO_PATH.
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra("com.velrinor.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileUri = intent.getStringExtra("com.velrinor.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.velrinor.extra.TO_PATH");
        final long timestamp = intent.getLongExtra("com.velrinor.extra.TIMESTAMP", 0);
        final File partFile = new File(toPath + ".part");
        if (isCancelled(fileUri, timestamp))
        {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fileUri).openConnection();
            final String acceptHeader = intent.getStringExtra("com.velrinor.extra.ACCEPT_HEADER");
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int responseCode = connection.getResponseCode();
            if (responseCode >= 400)
            {
                broadcast(intent, "ERROR", "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velrinor.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, e.g. text/html; charset=utf-8
            // is checked as text/html.
            if ((contentType != null) && (unacceptable != null) && unacceptable.contains(contentType.split(";")[0].trim()))
            {
                broadcast(intent, "ERROR", "Unacceptable content type " + contentType);
                return;
            }
            // HttpURLConnection gives -1 when the length is unknown, and that is sent as
            // TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try
            {
                final byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    // Breaking leaves a partial .part file, which the check after the loop
                    // deletes.
                    if (isCancelled(fileUri, timestamp))
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Each chunk sends one PROGRESS broadcast built from a copy of the request, so
                    // the request's own extras stay unchanged.
                    final Intent progress = new Intent(intent);
                    progress.putExtra("com.velrinor.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.velrinor.extra.TOTAL_BYTES", totalBytes);
                    broadcast(progress, "PROGRESS", null);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (isCancelled(fileUri, timestamp))
            {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            final File toFile = new File(toPath);
            // The existing target is removed first so that renameTo can put the new file in its
            // place.
            toFile.delete();
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to rename " + partFile + " to " + toPath);
            broadcast(intent, "DOWNLOADED", null);
        }
        catch (IOException e)
        {
            // Any I/O failure, including a failed rename, drops the partial file and reports the
            // exception text.
            partFile.delete();
            broadcast(intent, "ERROR", e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
