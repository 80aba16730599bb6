package com.velrinor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1589031122_f1b7a45293_PlaylistManager extends IntentService {
    /** Identifies the action to load a playlist intent */
    private static final String ACTION_LOAD = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.action.LOAD";
    /** Identifies the action to cancel an ongoing <ACTION_LOAD> or <ACTION_EXPAND> command */
    private static final String ACTION_CANCEL = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.action.CANCEL";
    /** Identifies the action to expand the playlist */
    private static final String ACTION_EXPAND = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.action.EXPAND";
    /** Identifies the action to save the playlist */
    private static final String ACTION_SAVE = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.action.SAVE";
    /*** Identifies the extra file name for LOAD (input filename) and SAVE (output filename) actions */
    private static final String EXTRA_FILENAME = "com.velrinor.PlaylistManager.extra.FILENAME";
    /*** Identifies the extra resource id of the string-array with the files to be expanded */
    private static final String EXTRA_FILES_RES_ID = "com.velrinor.PlaylistManager.extra.FILES_RES_ID";
    /*** Identifies the extra resource id for the titles string-array to be expanded.
     A file is a resource when the value identifies a string-array from the values directory. Example: R.array.titles  */
    private static final String EXTRA_TITLES_RES_ID = "com.velrinor.PlaylistManager.extra.TITLES_RES_ID";
    /*** Identifies the extra resource id for the descriptions string-array to be expanded.
     A file is a resource when the value identifies a string-array from the values directory. Example: R.array.descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrinor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*** Identifies the extra resource id for the track_type string-array to be expanded.
     A file is a resource when the value identifies a string-array from the values directory. Example: R.array.track_type */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrinor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*** Identifies the extra of LOAD to specify the maximum age for the loaded playlist to be reused
     * if this is &lt;= 0, the playlist cached file will be reused irrespective of how old it is */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velrinor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Identifies the extra to specify if the playlist should be saved after expanding
     * this has no effect for LOAD or SAVE commands */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrinor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Identifies the action broadcast after playlist modification */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Identifies the action broadcast if error occurs */
    private static final String ACTION_BROADCAST_ERROR = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager.broadcast.ERROR";
    /** Identifies the extra playlistId for loaded, expanded and error broadcasts */
    public static final String EXTRA_PLAYLIST_ID = "com.velrinor.PlaylistManager.extra.PLAYLIST_ID";
    /** Identifies the extra with the current status name */
    public static final String EXTRA_STATUS = "com.velrinor.PlaylistManager.extra.STATUS";

    /** Name of the shared preferences holding the status */
    private static final String PREFERENCES_NAME = "com.velrinor.Audioplayer_1589031122_f1b7a45293.PlaylistManager";

    /** The current playlist to be expanded or saved */
    private static Playlist loadedPlaylist;

    /** The parser loading and saving the playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** The parser expanding the playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** Status of the playlist loading and expanding*/
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /** Local broadcast manager used within the app */
    private LocalBroadcastManager localBroadcastManager;

    /** True If the task was cancelled during loading or expanding */
    private volatile boolean cancelled;

    /**
     * IntentService runs onHandleIntent on one worker thread, handling queued intents one at a
     * time in arrival order.
     */
    public Audioplayer_1589031122_f1b7a45293_PlaylistManager() {
        super("Audioplayer_1589031122_f1b7a45293_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so any cached copy of the file is reused however old it is. Without
     * this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589031122_f1b7a45293_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, fileName);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure the PlaylistLoader gets cancelled when onDestroy is called, even if startCommand is not received
        if (status != LoadStatus.SAVING) { // do not cancel a save operation,
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null  && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set and committed before the work starts, so readStatus from other
                // components sees LOADING while the load runs.
                setStatus(LoadStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeMilliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING. A null name is left out of the
                // error broadcast.
                if (playlistFilename == null || ("".equals(playlistFilename))) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename,maxPlaylistAgeMilliseconds);
                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlistFilename, playlist);
                } else {
                    // Covers stale, not found, IO error and a failed or cancelled loader. The
                    // persisted status says which one.
                    broadcastPlaylistNotLoaded(playlistFilename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Takes a snapshot of the static field, so a concurrent setLoadedPlaylist cannot
                // swap the playlist mid-expand.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // All four array ids are needed. A missing one stays 0, and
                // Resources.getStringArray throws Resources.NotFoundException for it.
                final int filesResourceId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // default 0 which is an invalid resource id
                final int titlesResourceId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAfterExpandingFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // carry the loaded playlist's data over to the expander
                            expander.entries = playlist.entries;
                            expander.metadata = playlist.metadata;
                            expander.extras = playlist.extras;
                            expander.options = playlist.options;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expand never reports EXPANDED even
                // if expand returned a result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This also replaces loadedPlaylist with the expanded one, so a later SAVE
                    // writes the expanded version.
                    broadcastPlaylistExpanded(expandedPlaylist);

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only after a successful expand, because every failure path above returns
                // first.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Writes whatever loadedPlaylist holds: the last loaded or expanded playlist, or
                // one set through setLoadedPlaylist.
                final Playlist playlist = loadedPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed to super, so it is also queued and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist using the PlaylistLoader class
     * @param maxAgeMilliseconds the maximum time interval for the cached file to be accepted.
     *                        if the file is found but it is too old, no playlist is returned
     * @param playlistFilename the name of the playlist file in the app's files dir
     * @return the Playlist on success, null on failure
     */
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent in load is not counted toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.loadedTime;
                    // A maxAge of 0 or less turns the check off. A negative age (loadedTime ahead
                    // of the clock) counts as stale. Example: with a limit of 86400000, a file
                    // loaded 25 h ago has age 90000000 and gives STALE and null.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(LoadStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * before any loader is created.
     */
    private void savePlaylist(Playlist playlist, final String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Replacing the field means CANCEL and onDestroy now act on this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }


    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a LoadStatus name.
     * saveStatus only ever writes name() values.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            loadStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /** Sets the playlist to be expanded or saved by the next commands.
     *
     * @param playlist the playlist to keep
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Keeps the in-memory status for broadcasts and a persisted copy for the static is* checks,
     * which have no service instance.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, LoadStatus e) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, e.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                // This is acceptable here because it runs off the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistNotLoaded(final String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason for the failure (STALE, NOT_FOUND, ERROR_LOADING and so on) to
        // receivers.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts a message containing the <code>playlist</code> id
     * @param playlistFilename the file from which the playlist was loaded
     * @param playlist the loaded playlist to send to the broadcast
     */
    private void broadcastPlaylistLoaded(final String playlistFilename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers calling getLoadedPlaylist get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /** Broadcasts a message containing the <code>expandedPlaylist</code> id
     * @param expandedPlaylist the expanded playlist to send to the broadcast
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts an error message
     * Extra {EXTRA_STATUS} identifies the current (erroneous) status code
     * Extra {EXTRA_FILENAME} is only passed if the playlist filename is != null
     * Extra {EXTRA_PLAYLIST_ID} is only passed if the playlist id is != null
     * @param playlistFilename the filename. can be null
     * @param playlistId the playlist for which the error is. can be null
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling this, so the extra names the failure
        // being reported.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component while the service
     * runs.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)
                == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == LoadStatus.LOADING
                || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == LoadStatus.SAVING
                || loadStatus == LoadStatus.EXPANDING;
    }
}
