/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the incoming intent's action string. Each job records its progress as a
 * LoadStatus, both in a volatile field and in private shared preferences, so other components can
 * poll it through the static status helpers. Results reach listeners as local broadcasts. A loaded
 * or expanded playlist is kept in a static field that later expand and save actions read. A cancel
 * intent is intercepted in onStartCommand, before it is queued, so it can flag the loader or
 * expander of a job that is already running.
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

public class Audioplayer_1589031119_f3cd66de95_PlaylistManager extends IntentService
{
  private static final String KEY_STATUS = "STATUS";
  /**
   * Each load or save puts a new loader here. The field is volatile because onStartCommand and
   * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel intent. Nothing in this class clears it, so it stays true for the rest of this
   * service instance's life.
   */
  private volatile boolean cancelled;
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  
  /**
   * Static, so it is shared by every instance and outlives the service for as long as the process
   * lives. The expand and save actions read their input from it.
   */
  private static Playlist loadedPlaylist = null;
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist p)
  {
    loadedPlaylist = p;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
   * successfully is accepted whatever its age.
   */
  static Intent newLoadIntent(Context c, String filename)
  {
    Intent intent = new Intent("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.action.LOAD", null, c, Audioplayer_1589031119_f3cd66de95_PlaylistManager.class);
    intent.putExtra("com.velrinor.PlaylistManager.extra.FILENAME", filename);
    
    intent.putExtra("com.velrinor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads the persisted status, so it works without a running service. It returns UNKNOWN if
   * nothing was ever written. Enum valueOf throws IllegalArgumentException if the stored text
   * matches no constant.
   */
  static LoadStatus getStatus(ContextWrapper c)
  {
    LoadStatus status = LoadStatus.UNKNOWN;
    SharedPreferences settings = c.getSharedPreferences("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains(KEY_STATUS))) {
      status = LoadStatus.valueOf(settings.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper c)
  {
    return getStatus(c) == LoadStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper c)
  {
    LoadStatus current = getStatus(c);
    return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper c)
  {
    LoadStatus current = getStatus(c);
    return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
  }
  
  public static String getPrefix()
  {
    return "com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.";
  }
  
  public Audioplayer_1589031119_f3cd66de95_PlaylistManager()
  {
    super("Audioplayer_1589031119_f3cd66de95_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The SAVING check means a loader that is writing a file is not marked cancelled. Only a
    // running load is interrupted.
    if ((status != LoadStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      Playlist p;
      String filename;
      String playlistFilename;
      Resources res;
      int trackTypesArrayId;
      if ("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(LoadStatus.LOADING);
        filename = intent.getStringExtra("com.velrinor.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default is one day.
        long maxAge = intent.getLongExtra("com.velrinor.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename skips the read entirely and reports ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          p = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loadPlaylist returns and overrides whatever status it
          // set. For example, a loader cancelled mid-read ends as CANCELLED_LOADING, not LOADING.
          if ((cancelled) || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))))
          {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (p != null)
          {
            broadcastPlaylistLoaded(p, filename);
          }
          else
          {
            // Reached when loadPlaylist returned null without a cancel. The status that
            // loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) goes out as
            // PLAYLIST_NOT_LOADED rather than as the generic ERROR broadcast.
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.velrinor.PlaylistManager.extra.STATUS", status.name());
            errorIntent.putExtra("com.velrinor.PlaylistManager.extra.FILENAME", filename);
            
            broadcastManager.sendBroadcast(errorIntent);
          }
        }
        else
        {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(LoadStatus.EXPANDING);
        p = getLoadedPlaylist();
        String stockPlaylistId = null;
        
        int filenamesArrayId = 0;
        int titlesArrayId = 0;
        int descriptionsArrayId = 0;
        trackTypesArrayId = 0;
        if (p != null)
        {
          stockPlaylistId = p.id;
          // Each resource id defaults to 0 when its extra is missing. Callers must supply all
          // four, because Resources.getStringArray throws NotFoundException for an id that does
          // not exist.
          filenamesArrayId = intent.getIntExtra("com.velrinor.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesArrayId = intent.getIntExtra("com.velrinor.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          descriptionsArrayId = intent.getIntExtra("com.velrinor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          trackTypesArrayId = intent.getIntExtra("com.velrinor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          playlistFilename = intent.getStringExtra("com.velrinor.PlaylistManager.extra.FILENAME");
          
          // A null filename passes this check. savePlaylist then rejects it and reports
          // ERROR_SAVING after a successful expand.
          boolean saveAfterExpanding = (!"".equals(playlistFilename)) && (intent.getBooleanExtra("com.velrinor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled)
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            p = null;
            return;
          }
          else if (p != null)
          {
            res = getResources();
            if (res != null)
            {
              // The expander is built from the loaded playlist's id and title, and its metadata is
              // copied across below, so the expanded playlist keeps the same description, author
              // and timestamps. The result of expand replaces p.
              expander = new Playlist.PlaylistExpander(p.id, p.title);
              if (expander != null)
              {
                String[] files = res.getStringArray(filenamesArrayId);
                String[] titles = res.getStringArray(titlesArrayId);
                String[] descriptions = res.getStringArray(descriptionsArrayId);
                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                
                expander.description = p.description;
                expander.created = p.created;
                expander.author = p.author;
                expander.modified = p.modified;
                
                p = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
              else
              {
                p = null;
              }
            }
            else
            {
              p = null;
            }
          }
          // stockPlaylistId holds the id from before expansion, so error broadcasts name the
          // playlist the caller asked to expand.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, stockPlaylistId);
          }
          else if (p != null)
          {
            // The order matters. First the status becomes EXPANDED, then AudioService is told,
            // then the broadcast also replaces the static playlist. Only after that does the
            // optional save move the status on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(LoadStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(p);
            
            broadcastPlaylistExpanded(p);
            if (saveAfterExpanding) {
              savePlaylist(p, playlistFilename);
            }
          }
          else
          {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, stockPlaylistId);
          }
        }
        else
        {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, stockPlaylistId);
        }
      }
      else if ("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist the static field holds at this point. If it is null,
        // savePlaylist reports ERROR_SAVING.
        setStatus(LoadStatus.SAVING);
        p = getLoadedPlaylist();
        playlistFilename = intent.getStringExtra("com.velrinor.PlaylistManager.extra.FILENAME");
        
        savePlaylist(p, playlistFilename);
      }
      else if ("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while a job is still running. The intent is still passed to super, which queues it,
      // and onHandleIntent later treats it as a no-op. stopSelf() with no start id asks the whole
      // service to stop, which leads to onDestroy.
      if ("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.action.CANCEL".equals(action))
      {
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
    return super.onStartCommand(intent, flags, startId);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // The time is taken before the read, so the age is measured from when loading started. For
        // example, with a one-day limit of 86,400,000 ms and a loadedTime two days earlier, the
        // age is 172,800,000, which exceeds the limit, so the result is STALE and null is
        // returned.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long playlistAge = now - loader.loadedTime;
          // A negative age, meaning a loadedTime later than now, also counts as stale unless the
          // limit is 0 or below.
          if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis)))
          {
            p = loader.createPlaylist(this);
            setStatus(LoadStatus.FRESH);
            
            AudioService.onPlaylistLoaded(p);
          }
          else
          {
            setStatus(LoadStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(LoadStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(LoadStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return p;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // True for a null playlist or a null or empty filename. In that case the write is skipped and
    // the method goes straight to the error branch at the end.
    boolean playlistNotSavedCorrectly = (playlist == null) || (filename == null) || ("".equals(filename));
    if (!playlistNotSavedCorrectly)
    {
      setStatus(LoadStatus.SAVING);
      
      // Replacing the loader field lets onDestroy see the saving loader. The SAVING status set
      // just above tells onDestroy to leave it running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(LoadStatus.SAVED);
        
        // A save that succeeds skips the error branch, because the flag is set to true only in the
        // catch block.
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlistNotSavedCorrectly = true;
      }
    }
    if (playlistNotSavedCorrectly)
    {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void setStatus(LoadStatus value)
  {
    // The field and the stored copy are updated together, so getStatus called from another
    // component reflects the new value once commit returns.
    status = value;
    saveStatus(KEY_STATUS, status);
  }
  
  private void broadcastPlaylistLoaded(Playlist p, String filename)
  {
    if (p != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      // The static playlist is stored before the broadcast goes out, so a receiver that calls
      // getLoadedPlaylist sees the new playlist.
      setLoadedPlaylist(p);
      intent.putExtra("com.velrinor.PlaylistManager.extra.FILENAME", filename);
      
      intent.putExtra("com.velrinor.PlaylistManager.extra.PLAYLIST_ID", p.id);
      
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velrinor.PlaylistManager.extra.FILENAME", filename);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist p)
  {
    if (p != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      setLoadedPlaylist(p);
      intent.putExtra("com.velrinor.PlaylistManager.extra.PLAYLIST_ID", p.id);
      
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastError(String playlistFilename, String stockPlaylistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the status name current at send time, so callers must call setStatus
    // before this method. Filename and id extras are added only when they are non-null.
    errorIntent.putExtra("com.velrinor.PlaylistManager.extra.STATUS", status.name());
    if (playlistFilename != null) {
      errorIntent.putExtra("com.velrinor.PlaylistManager.extra.FILENAME", playlistFilename);
    }
    if (stockPlaylistId != null) {
      errorIntent.putExtra("com.velrinor.PlaylistManager.extra.PLAYLIST_ID", stockPlaylistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  private void saveStatus(String key, LoadStatus status)
  {
    SharedPreferences settings = getSharedPreferences("com.velrinor.Audioplayer_1589031119_f3cd66de95.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously. Every caller of setStatus runs on the worker thread, so
        // this blocking write stays off the main thread.
        editor.commit();
      }
    }
  }
}
