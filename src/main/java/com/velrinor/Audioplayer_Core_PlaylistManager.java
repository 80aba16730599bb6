/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents, as newLoadIntent does,
 * and onHandleIntent dispatches them to loadPlaylist, the expansion branch or savePlaylist. Every
 * status change goes through setStatus, which keeps it in a field for broadcast extras and commits
 * it to private SharedPreferences, so the static is* helpers can read it from any ContextWrapper.
 * The loaded or expanded playlist is held in the static currentPlaylist, which expansion and
 * saving take as input, so a load, an expand or setCurrentPlaylist must come before them. Cancel
 * intents are seen in onStartCommand on the main thread and flag the running loader or expander
 * through volatile fields.
 */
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

public class Audioplayer_Core_PlaylistManager extends IntentService {
    // ACTION STRINGS
    private static final String ACTION_PREFIX = "com.velrinor.Audioplayer_1589031116_2b7608165b.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    // BROADCAST STRINGS
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Error broadcasts carry EXTRA_STATUS, so a receiver can tell a cancelled run from a failed
     * one by the status name.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // EXTRA STRINGS
    private static final String EXTRA_PREFIX = "com.velrinor.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A value of 0 turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    // -----------------------
    // STATIC GENERATOR TOOLS
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Core_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0 the loaded playlist counts as fresh however old it is, because loadPlaylist only
        // applies the age test when the limit is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives each service instance; it is written on the worker thread by the
     * broadcast helpers and read by the static getter from other components.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it answers even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = Audioplayer_Core_PlaylistManager.readStatus(contextWrapper);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = Audioplayer_Core_PlaylistManager.readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = Audioplayer_Core_PlaylistManager.readStatus(contextWrapper);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key has never been written; otherwise saveStatus stored an enum
     * name, which valueOf maps back. The preferences name must stay the same as the one in
     * saveStatus.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velrinor.Audioplayer_1589031116_2b7608165b.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    // ----------------------
    
    // HELPER VARIABLES
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    // MEMBER VARIABLES
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile worker fields are written on the worker thread and changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    
    public Audioplayer_Core_PlaylistManager() {
        super("Audioplayer_1589031116_2b7608165b_PlaylistManager");
    }
    
    // IntentService methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {                
                setStatus(LoadStatus.LOADING);
                
                // Get args from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; newLoadIntent always sends 0, which
                // disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name never reaches the loader; the error broadcast then carries
                // no filename for null and an empty one for "".
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Broadcast the playlist if we loaded one
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result leaves whatever status loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast carries that
                        // status name.
                        if (playlist != null) {
                            broadcastLoadedAndCheckIfExpanded(filename, playlist);
                        }
                        else {
                            // Broadcast the status info about a playlist not being loaded
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                
                // A local copy is taken so the whole expansion works on one playlist even if the
                // static is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    String playlistSavingFilename = null;
                    // Kept for the error broadcasts below, which name the playlist that failed to
                    // expand.
                    String playlistId = playlistToExpand.id;

                    // Get args from the intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four array ids have to be supplied: the default 0 is not a valid
                    // resource, and getStringArray throws for it.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistSavingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns saving off. For a null name the flag is still
                    // read, and if true, savePlaylist rejects the null and reports ERROR_SAVING.
                    if (!"".equals(playlistSavingFilename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here, without
                    // building anything.
                    if (!cancelled) {
                        Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander gets its id and title from the constructor; these
                                // lines carry over the rest of the source playlist's metadata.
                                expander.type = playlistToExpand.type;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    // Broadcast the playlist if we expanded one
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);

                            // AudioService hears of the new playlist before receivers get the
                            // broadcast, and broadcastExpanded also makes it the current playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastExpanded(playlist);

                            // Saving happens after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistSavingFilename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing to expand: no playlist was loaded or set, so the error broadcast has
                    // neither filename nor id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader stored in the shared field, so a cancel can reach it;
     * onDestroy leaves it alone while the status is SAVING. Missing arguments and an IOException
     * both end in ERROR_SAVING and an error broadcast, while success sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when it is fresh. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING (also after an incomplete read), or stays LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Create the loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the playlist's age is measured from when
                // the request started.
                long startTime = System.currentTimeMillis();
                    
                // Load the playlist
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                                        
                    // A playlist older than maxAgeMillisecs (or dated in the future) is stale
                    long playlistAge = startTime - loader.loadedTime;
                    // Example: startTime 1,000,000 and loadedTime 900,000 give an age of 100,000
                    // ms, fresh under a one-day limit of 86,400,000; a loadedTime of 1,100,000
                    // gives -100,000 and counts as stale.
                    if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else { 
                        // Playlist is still fresh enough to use - so hang on to it
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        
                        // Notify AudioService about the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // This catch must precede the IOException one, because FileNotFoundException is
                // its subclass and Java rejects the reverse order.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker at once. The cancel intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is under way, so the
        // service stopping does not flag a save in progress.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field feeds EXTRA_STATUS in later broadcasts; the persisted copy is what readStatus and
     * the static helpers see.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(String keyName, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.velrinor.Audioplayer_1589031116_2b7608165b.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes synchronously, so by the time the next broadcast goes out the new
                // status can already be read through readStatus.
                editor.commit();
            }
        }
    }
    
    // Broadcast methods    
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, which tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The static playlist is replaced before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist sees the one just loaded.
     */
    private void broadcastLoadedAndCheckIfExpanded(String filename, Playlist playlist) {
        // Broadcast the loaded playlist
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // set currentPlaylist and notify about it
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_Core_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Filename and id extras are added only when non-null; receivers must expect either, both or
     * neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_Core_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
    
   
}
