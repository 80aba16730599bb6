/*
 * Robolectric tests of the main activity as a user drives it. Each test serves tracks from the
 * Host's loopback server, saves a playlist of their URLs where the activity reads it, starts the
 * activity and waits for the grid to fill. Taps make the activity's cacheApi download a track and
 * the test waits for DOWNLOADED; long presses open an info dialog read through ShadowDialog.
 * Results are checked in cached files, the cache map on disk, toasts and recorded local
 * broadcasts. Every wait goes through host.await, which also starts requested services and idles
 * the main looper, so nothing advances without it.
 */
package com.velrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen as a user meets it: the playlist grid, a tap, a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    /**
     * A fresh Host per test, since JUnit makes a new instance for each test method.
     */
    private final Host host = new Host();

    @After
    public void stopServer()
    {
        // Frees the port; when a test never served anything, server is null and this does nothing.
        host.stop();
    }

    private static RecyclerView grid(Audioplayer_Main main)
    {
        return (RecyclerView) main.findViewById(R.id.grid);
    }

    private List<String> titlesOnceShown(Audioplayer_Main main, int count)
    {
        // Waits for exactly count cells, then casts each cell to TextView to read its title.
        host.await(() -> grid(main).getChildCount() == count);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++)
            titles.add(((TextView) grid(main).getChildAt(i)).getText().toString());
        return titles;
    }

    /**
     * Writes the app's playlist with a track at each URL, then starts the main screen.
     */
    private Audioplayer_Main startWithTracks(String... urls) throws IOException
    {
        final Playlist playlist = new Playlist();
        for (int i = 0; i < urls.length; i++)
            playlist.entries.add(new AudioItem("Track " + i, urls[i], "About " + i, "audio/mpeg"));
        // Saved before the activity starts, so its load finds these tracks.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_Main.PLAYLIST_FILE);
        // setup runs create, start and resume before the grid is awaited.
        final Audioplayer_Main main = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
        titlesOnceShown(main, urls.length);
        return main;
    }

    private void tapAndAwaitDownload(Audioplayer_Main main, int cell, String url)
    {
        grid(main).getChildAt(cell).performClick();
        // The click returns before any download, so the cache entry for the URL is polled until
        // DOWNLOADED.
        host.await(() -> main.cacheApi.getItem(url).status == CacheItem.DownloadState.DOWNLOADED);
    }

    /**
     * The audio bytes followed by an ID3v1 tag.
     */
    private static byte[] tagged(String artist, String album, int genre)
    {
        // 1000 zero bytes of audio followed by a 128-byte ID3v1 tag, 1128 bytes in all.
        final byte[] file = new byte[1000 + 128];
        final int tag = 1000;
        // Offsets inside the tag: TAG at 0, the title left zero, artist at 33, album at 63 and the
        // genre byte at 127; in ISO-8859-1 a string's length in chars equals its length in bytes.
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, file, tag, 3);
        System.arraycopy(artist.getBytes(StandardCharsets.ISO_8859_1), 0, file, tag + 33, artist.length());
        System.arraycopy(album.getBytes(StandardCharsets.ISO_8859_1), 0, file, tag + 63, album.length());
        // The tests expect the dialog to show this number as written, so genre 17 shows as "17".
        file[tag + 127] = (byte) genre;
        return file;
    }

    /**
     * Long-presses the cell and returns the info dialog's title, artist, album, genre, location
     * and description once it shows the cell's title.
     */
    private List<String> infoOf(Audioplayer_Main main, int cell)
    {
        grid(main).getChildAt(cell).performLongClick();
        final String title = "Track " + cell;
        // Waits for the load flag and for this cell's title, since a dialog from an earlier long
        // press may still be the latest.
        host.await(() -> main.trackInfoLoaded && title.equals(infoText(R.id.info_title)));
        final List<String> info = new ArrayList<>();
        // Order of the returned list: title, artist, album, genre, location, description.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_location, R.id.info_description})
            info.add(infoText(id));
        return info;
    }

    private static String infoText(int id)
    {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has shown, the latest isn't showing or lacks this view; await keeps
        // polling on null.
        final TextView view = (dialog != null) && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return (view != null) ? view.getText().toString() : null;
    }

    @Test
    public void aFirstStartShowsTheStockPlaylistAndTheNextTheSavedOne()
    {
        // No playlist file is written before this start.
        final ActivityController<Audioplayer_Main> first = Robolectric.buildActivity(Audioplayer_Main.class).setup();
        assertEquals(Arrays.asList("Morning", "River", "Night"), titlesOnceShown(first.get(), 3));
        // Waits for the first start to save, so the second start finds the file.
        host.await(() -> Audioplayer_1589031122_f1b7a45293_PlaylistManager.readStatus(host.app) == LoadStatus.SAVED);
        first.destroy();

        final Audioplayer_Main second = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
        assertEquals(Arrays.asList("Morning", "River", "Night"), titlesOnceShown(second, 3));
        // The titles match on both starts; the status shows the second start got FRESH rather than
        // SAVED.
        assertEquals(LoadStatus.FRESH, Audioplayer_1589031122_f1b7a45293_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aTapDownloadsTheTrackAndAMissingOneShowsItsUrl() throws IOException
    {
        // A tagged file, so the same bytes serve the size checks.
        final byte[] audio = tagged("Artist", "Album", 17);
        final String song = host.serve("/song.mp3", 200, "audio/mpeg", audio);
        // No context is registered for this path, so the server answers 404.
        final String missing = host.url("/missing.mp3");
        final Audioplayer_Main main = startWithTracks(song, missing);

        tapAndAwaitDownload(main, 0, song);
        // Both the file on disk and the cache entry count all 1128 bytes.
        assertEquals(audio.length, new File(main.cacheApi.getFilePath(song)).length());
        assertEquals(audio.length, main.cacheApi.getItem(song).size);

        grid(main).getChildAt(1).performClick();
        // The failed download is reported by a toast whose text is the URL.
        host.await(() -> missing.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSecondTapOnACachedTrackLeavesNoNotificationAndTheNextDownloadIsSaved() throws IOException
    {
        // Registered before the taps, since only broadcasts sent after registering are recorded.
        host.listen("com.velrinor.AudioCache.broadcast.ALREADY_IN_CACHE");
        final String first = host.serve("/first.mp3", 200, "audio/mpeg", new byte[300]);
        final String second = host.serve("/second.mp3", 200, "audio/mpeg", new byte[400]);
        final Audioplayer_Main main = startWithTracks(first, second);
        tapAndAwaitDownload(main, 0, first);
        // Second tap on the track that is already DOWNLOADED.
        grid(main).getChildAt(0).performClick();
        host.awaitBroadcast("com.velrinor.AudioCache.broadcast.ALREADY_IN_CACHE");
        tapAndAwaitDownload(main, 1, second);

        // Reading the cache map can fail while it is being written; an IOException counts as not
        // yet saved and the poll goes on.
        host.await(() -> {
            try
            {
                return AudioCacheMap.read(host.app.getFileStreamPath(Audioplayer_Main.CACHE_FILE)).isSaved(second);
            }
            catch (IOException e)
            {
                return false;
            }
        });
        // After the downloads the cache service has left the foreground.
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aRedirectedTrackLongPressesToItsTag() throws IOException
    {
        final String song = host.serve("/song.mp3", 200, "audio/mpeg", tagged("Artist", "Album", 17));
        final String moved = host.url("/moved.mp3");
        // A handler that answers 302 with Location set to the song and no body (-1).
        host.server().createContext("/moved.mp3", exchange -> {
            exchange.getResponseHeaders().set("Location", song);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        final Audioplayer_Main main = startWithTracks(moved);
        tapAndAwaitDownload(main, 0, moved);

        // The info's location is the URL tapped, not the one it redirected to, while artist, album
        // and genre come from the song's tag.
        assertEquals(Arrays.asList("Track 0", "Artist", "Album", "17", moved, "About 0"), infoOf(main, 0));
    }

    @Test
    public void aLongPressShowsTheTagOfACachedTrackOrItsPlaylistInfo() throws IOException
    {
        final String song = host.serve("/song.mp3", 200, "audio/mpeg", tagged("Artist", "Album", 17));
        final String plain = host.serve("/plain.mp3", 200, "audio/mpeg", new byte[300]);
        final String elsewhere = host.url("/elsewhere.mp3");
        final Audioplayer_Main main = startWithTracks(song, plain, elsewhere);
        tapAndAwaitDownload(main, 0, song);
        tapAndAwaitDownload(main, 1, plain);

        assertEquals(Arrays.asList("Track 0", "Artist", "Album", "17", song, "About 0"), infoOf(main, 0));
        // An untagged cached file and a never-downloaded URL both give empty artist, album and
        // genre but keep the playlist's title, location and description.
        assertEquals(Arrays.asList("Track 1", "", "", "", plain, "About 1"), infoOf(main, 1));
        assertEquals(Arrays.asList("Track 2", "", "", "", elsewhere, "About 2"), infoOf(main, 2));
    }

    @Test
    public void aCachedFileThatCantBeReadGivesAToast() throws IOException
    {
        final String song = host.serve("/song.mp3", 200, "audio/mpeg", new byte[300]);
        final Audioplayer_Main main = startWithTracks(song);
        tapAndAwaitDownload(main, 0, song);
        final File file = new File(main.cacheApi.getFilePath(song));
        // Replacing the cached file with a directory of the same name keeps the path present but
        // makes reading it fail.
        assertTrue(file.delete() && file.mkdir());

        grid(main).getChildAt(0).performLongClick();
        // The failure shows as a toast with this text.
        host.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
