package com.velrinor;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a HEAD request to a track's location off the main thread, following redirects, and
 * answers on the main thread with the content length. An HTTP error gives
 * onStatus(url, -1), an I/O failure onStatus(url, -3), each followed by onResolved(null).
 */
class ItemResolver extends AsyncTask<Void, Void, ResolvedItem>
{
    interface ResultCallback
    {
        void onResolved(ResolvedItem resolvedItem);

        void onStatus(String message, int code);
    }

    private final String location;
    private final ResultCallback callback;
    private int statusCode;

    ItemResolver(AudioItem item, ResultCallback callback)
    {
        this.location = item.location;
        this.callback = callback;
    }

    @Override
    protected ResolvedItem doInBackground(Void... nothing)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() >= 400)
            {
                statusCode = -1;
                return null;
            }
            return new ResolvedItem(connection.getContentLength());
        }
        catch (IOException e)
        {
            statusCode = -3;
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ResolvedItem resolvedItem)
    {
        if (resolvedItem == null)
            callback.onStatus(location, statusCode);
        callback.onResolved(resolvedItem);
    }
}
