/*
 * Starts and binds the cache service, registers for playlist broadcasts, then asks the playlist
 * manager to load PLAYLIST_FILE. A NOT_LOADED answer expands the stock playlist, and a LOADED or
 * EXPANDED one fills the grid from the manager's loaded playlist. cacheApi is null until the
 * binding connects, and each use checks it. A tap starts an ItemResolver for the track, and
 * onItemResolved passes a resolved track to the cache to download; a long press runs
 * showTrackInfo.
 */
package com.velrinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: a grid of the playlist's tracks. A tap downloads the track into the cache, a
 * long press shows its info (dialog 2), read from the cached file's tag behind a progress dialog
 * (dialog 3).
 */
public class Audioplayer_Main extends Activity
{
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio.cache";
    /**
     * Broadcast actions and the EXPAND action are this prefix plus a suffix.
     */
    private static final String PLAYLIST_PREFIX = Audioplayer_1589031122_f1b7a45293_PlaylistManager.getPreferencesName() + ".";
    private static final String EXTRA_PREFIX = "com.velrinor.PlaylistManager.extra.";

    /**
     * Shown as the toast text when onItemResolved gets no resolved item.
     */
    String lastStatusMessage;
    /**
     * Text for the info dialog's fields, written into trackInfoView by updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    String trackInfoDescription;
    boolean trackInfoLoaded;

    /**
     * Null until cacheConnection connects and again after a disconnect, so every use checks it
     * first.
     */
    CacheApi cacheApi;
    private View trackInfoView;
    private TrackInfoTask trackInfoTask;
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheApi = ((ServiceBinder<CacheApi>) binder).getService();
            // The service is pointed at CACHE_FILE as soon as the binding is made, before any
            // other call through cacheApi.
            cacheApi.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheApi = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only LOADED, EXPANDED and NOT_LOADED, so anything but NOT_LOADED
            // refills the grid from the manager's loaded playlist.
            if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandStockPlaylist();
            else
                adapter.setItems(Audioplayer_1589031122_f1b7a45293_PlaylistManager.getLoadedPlaylist().entries);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // Starting the service as well as binding it keeps it alive after onDestroy unbinds, since
        // a started service runs until it is stopped.
        startService(new Intent("com.velrinor.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        final IntentFilter filter = new IntentFilter(PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so the answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589031122_f1b7a45293_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling an AsyncTask keeps its onPostExecute from running, so no tag result reaches
        // the destroyed activity.
        cancelTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, the stock one is expanded from the track arrays and saved.
     */
    private void expandStockPlaylist()
    {
        final Playlist stock = new Playlist();
        stock.id = "stock";
        stock.title = getString(R.string.app_name);
        // The empty stock playlist becomes the loaded one before the expand request; the extras
        // hand over four array resource ids plus the file to save to.
        Audioplayer_1589031122_f1b7a45293_PlaylistManager.setLoadedPlaylist(stock);
        final Intent intent = new Intent(PLAYLIST_PREFIX + "action.EXPAND", null, this, Audioplayer_1589031122_f1b7a45293_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    /**
     * Downloads the track into the cache under its location, sized by the resolved content length;
     * a failed resolve shows the last status.
     */
    void onItemResolved(AudioItem item, ResolvedItem resolved)
    {
        if (resolved == null)
        {
            Toast.makeText(this, lastStatusMessage, Toast.LENGTH_LONG).show();
        }
        else if (cacheApi != null)
        {
            // Reached only when a resolved item came back and the cache is bound; with no binding
            // the tap ends without a message. The download is keyed by the track's location URL,
            // and setItemSize then records the content length on that same key.
            cacheApi.download(item.location);
            cacheApi.setItemSize(item.location, resolved.contentLength);
        }
    }

    private void showTrackInfo(AudioItem item)
    {
        // Any earlier tag read is cancelled first, so only the newest long press delivers a
        // result.
        cancelTrackInfoRequest();
        // Only a track whose file the cache has saved can have its tag read; any other goes
        // straight to ShowTrackDialogRunnable without the progress dialog.
        if ((cacheApi != null) && cacheApi.isSaved(item.location))
        {
            showDialog(3);
            trackInfoTask = new TrackInfoTask(new TrackInfoCallback(this, item), new UnableToGetTrackInfoRunnable(this));
            // The tag is read from the cached file's path, and the task is kept so
            // cancelTrackInfoRequest can stop it.
            trackInfoTask.execute(cacheApi.getFilePath(item.location));
        }
        else
        {
            new ShowTrackDialogRunnable(this, item).run();
        }
    }

    void cancelTrackInfoRequest()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    void prepareTrackInfoDialog()
    {
        // Inflated once with no parent. Dialog 2 is created with this view and Activity.showDialog
        // reuses that dialog, so this must run before its first showing, and later updates go into
        // the same view.
        if (trackInfoView == null)
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
    }

    private void setInfoText(int id, String text)
    {
        ((TextView) trackInfoView.findViewById(id)).setText(text);
    }

    void updateTrackInfoViews()
    {
        prepareTrackInfoDialog();
        setInfoText(R.id.info_title, trackInfoTitle);
        setInfoText(R.id.info_artist, trackInfoArtist);
        setInfoText(R.id.info_album, trackInfoAlbum);
        setInfoText(R.id.info_genre, trackInfoGenre);
        setInfoText(R.id.info_location, trackInfoLocation);
        setInfoText(R.id.info_description, trackInfoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        if (id == 3)
        {
            // Dialog 3 has no message or progress value, just a spinner shown while the tag is
            // read.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads a file's tag off the main thread; a read error runs onError instead of the listener.
     */
    private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo>
    {
        private final TrackInfoListener listener;
        private final Runnable onError;
        /**
         * Set on the background thread and checked in onPostExecute, which AsyncTask runs on the
         * main thread after doInBackground.
         */
        private IOException error;

        TrackInfoTask(TrackInfoListener listener, Runnable onError)
        {
            this.listener = listener;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... paths)
        {
            try
            {
                return TrackInfo.read(new File(paths[0]));
            }
            catch (IOException e)
            {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo)
        {
            if (error != null)
                onError.run();
            else
                listener.onTrackInfo(trackInfo);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Starts empty so getItemCount works before any playlist arrives; setItems keeps the list
         * it is given, not a copy.
         */
        private List<AudioItem> items = Collections.emptyList();

        void setItems(List<AudioItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // ViewHolder is abstract, hence the empty anonymous subclass; the row is a plain
            // single-text list item.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false))
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because rows are recycled; each captures the item at
            // this position when bound.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new ItemResolver(item, new TrackResultCallback(Audioplayer_Main.this, item)).execute();
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    showTrackInfo(item);
                    // Returning true marks the long press as handled, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }
}
