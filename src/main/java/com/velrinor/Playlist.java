/*
 * Holds a playlist's fields and track list, plus two helpers that fill one in. PlaylistLoader
 * reads a playlist from a JSON file in the app's private files and writes it back with a "saved"
 * timestamp, using the same keys for both, so a saved playlist loads back field for field.
 * PlaylistExpander is itself a Playlist, built from an id and title, and appends one track for
 * each entry of four parallel arrays. Both keep a volatile LoadState that other code may set to
 * CANCELLED. The work checks it before each track and, when cancelled, returns without publishing
 * its partial result.
 */
package com.velrinor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, descriptive fields and its tracks (entries).
 */
public class Playlist
{
    public String id;
    public String title;
    public String type;
    public String category;
    public String author;
    public String artwork;
    public String description;
    public long created;
    public long modified;
    /**
     * Starts as an empty list. load builds a fresh list for a new Playlist, and expand replaces
     * this field with an extended copy.
     */
    public List<AudioItem> entries = new ArrayList<>();
    public String metadata;
    public String extras;
    public String options;

    /**
     * Reads and writes a playlist as JSON in the app's files, together with the time of its save.
     * A read looks at its state between entries, so a cancel stops it.
     */
    static class PlaylistLoader
    {
        enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the loop in load. load
         * moves only PENDING to RUNNING and only RUNNING to DONE, so a loader cancelled before it
         * starts stays CANCELLED.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved.
         */
        long loadedTime;
        /**
         * Either the playlist given to the constructor or the one built by the last complete load.
         * A loader made with no playlist holds null here until a load completes.
         */
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; content that can't be read leaves the
         * loader failed.
         */
        void load(Context context, String filename) throws IOException
        {
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            // The buffer is sized from the file's length on disk. For a missing file that length
            // is 0, and openFileInput on the next line throws FileNotFoundException.
            final byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
            final DataInputStream in = new DataInputStream(context.openFileInput(filename));
            try
            {
                // readFully either fills the whole buffer or throws EOFException, which leaves
                // load as an IOException. The stream is closed either way.
                in.readFully(data);
            }
            finally
            {
                in.close();
            }
            try
            {
                final JSONObject json = new JSONObject(new String(data, "UTF-8"));
                final Playlist loaded = new Playlist();
                // optString with a null fallback gives null for an absent key. save drops null
                // fields, because JSONObject.put with a null value removes the key. So a null
                // field comes back as null after a save and a load.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.type = json.optString("type", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.description = json.optString("description", null);
                // The keys created, modified, entries and saved are required. A missing or
                // non-numeric value throws JSONException, and the loader ends FAILED while keeping
                // its previous playlist.
                loaded.created = json.getLong("created");
                loaded.modified = json.getLong("modified");
                loaded.metadata = json.optString("metadata", null);
                loaded.extras = json.optString("extras", null);
                loaded.options = json.optString("options", null);
                final JSONArray tracks = json.getJSONArray("entries");
                for (int i = 0; i < tracks.length(); i++)
                {
                    // Checked before each track. A cancel drops the half-built playlist and leaves
                    // playlist and loadedTime as they were, with the state still CANCELLED.
                    if (isCancelled())
                        return;
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.entries.add(new AudioItem(track.optString("title", null), track.optString("location", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                loadedTime = json.getLong("saved");
                // Published only after every field and track has been read, including saved.
                playlist = loaded;
                // If the state changed during the load, for example to CANCELLED after the last
                // track, DONE does not overwrite it.
                if (isRunning())
                    state = LoadState.DONE;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
            }
        }

        /**
         * Returns the playlist field itself, not a copy. The context is not read.
         */
        Playlist createPlaylist(Context context)
        {
            return playlist;
        }

        void save(Context context, String filename) throws IOException
        {
            // The whole JSON is built before the file is opened, so a JSONException leaves any
            // existing file untouched.
            final JSONArray tracks = new JSONArray();
            final JSONObject json = new JSONObject();
            try
            {
                for (AudioItem item : playlist.entries)
                {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                }
                // saved holds the current time in milliseconds, and load returns it as loadedTime.
                json.put("saved", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("type", playlist.type)
                        .put("category", playlist.category)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("description", playlist.description)
                        .put("created", playlist.created)
                        .put("modified", playlist.modified)
                        .put("metadata", playlist.metadata)
                        .put("extras", playlist.extras)
                        .put("options", playlist.options)
                        .put("entries", tracks);
            }
            catch (JSONException e)
            {
                // Wrapped as IOException so that callers handle a single failure type for both
                // building the JSON and writing the file.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the file's old content. The bytes are the JSON text in UTF-8,
            // the encoding load decodes with.
            final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from the fields given to it and one track a file of the four string
     * arrays. It looks at its state between tracks, so a cancel stops it.
     */
    static class PlaylistExpander extends Playlist
    {
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        boolean isPending()
        {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled()
        {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        void cancel()
        {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Adds the tracks after the entries already given; the given list is left as it is.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING moves to RUNNING. A call after cancel keeps CANCELLED and returns at
            // the first track with entries unchanged.
            if (isPending())
                state = PlaylistLoader.LoadState.RUNNING;
            // Works on a copy, so a cancel partway through leaves entries as they were. A null
            // entries list starts empty.
            final List<AudioItem> expanded = (entries != null) ? new ArrayList<>(entries) : new ArrayList<AudioItem>();
            // Each index i also reads titles, descriptions and trackTypes, so those arrays must be
            // at least as long as files. The file name becomes the track's location. For example,
            // two given entries and three files give five entries.
            for (int i = 0; i < files.length; i++)
            {
                if (isCancelled())
                    return this;
                expanded.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Replaced only after every track has been added.
            entries = expanded;
            if (isRunning())
                state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /**
         * The expander is itself the playlist, so later expand calls change what this returns.
         */
        Playlist toPlaylist()
        {
            return this;
        }
    }
}
