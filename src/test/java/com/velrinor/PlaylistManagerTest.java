/*
 * Parameterized Robolectric tests running the same load, save, expand and cancel cases against
 * three playlist manager services, one run per class name. The managers expose their playlist,
 * status and action prefix through differently named static methods, so small helpers dispatch on
 * the name to set and read them and to build intents whose actions read prefix + action.NAME.
 * Services are started through the application and driven by Host.await, and results are read from
 * recorded local broadcasts carrying a STATUS extra. Static latches and a Resources subclass let
 * one test hold an expand inside its resource read while a cancel is sent.
 */
package com.velrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Load, expand, save and cancel, for each of the three playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra key these tests put or read starts with this prefix, for all three managers.
     */
    private static final String EXTRA = "com.velrinor.PlaylistManager.extra.";
    /**
     * Simple class names in com.velrinor; start prefixes the package to name the service.
     */
    private static final String CORE = "Audioplayer_Core_PlaylistManager";
    private static final String OLDER = "Audioplayer_1589031119_f3cd66de95_PlaylistManager";
    private static final String FULLEST = "Audioplayer_1589031122_f1b7a45293_PlaylistManager";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        // One run per manager, named by its class name.
        return Arrays.asList(new Object[] {CORE}, new Object[] {OLDER}, new Object[] {FULLEST});
    }

    /**
     * Static because the Waiting subclasses are built by Robolectric from an intent, not by the
     * test; cancelDuringAnExpandEndsIt sets both fresh before using them.
     */
    private static CountDownLatch expanding;
    private static CountDownLatch go;

    /**
     * String arrays that wait for go once the expand asks for them, so a cancel comes during it.
     */
    private static Resources waiting(Resources base)
    {
        // Copies the base's assets, metrics and configuration so other lookups behave as before;
        // only getStringArray waits.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                // Each call counts down and then waits up to 20 seconds for go; with both latches
                // set to 1, only reads before the release block, and a timeout lets the read go
                // ahead.
                expanding.countDown();
                try
                {
                    go.await(20, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
                return super.getStringArray(id);
            }
        };
    }

    /**
     * Public static so it can be built by name from an intent; the three subclasses differ only in
     * the manager they extend.
     */
    public static class WaitingCore extends Audioplayer_Core_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return waiting(super.getResources());
        }
    }

    public static class WaitingOlder extends Audioplayer_1589031119_f3cd66de95_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return waiting(super.getResources());
        }
    }

    public static class WaitingFullest extends Audioplayer_1589031122_f1b7a45293_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return waiting(super.getResources());
        }
    }

    private final String manager;
    private final Host host = new Host();
    private final String prefix;

    public PlaylistManagerTest(String manager)
    {
        this.manager = manager;
        // For the last manager the prefix is its preferences name followed by a dot.
        prefix = manager.equals(CORE) ? Audioplayer_Core_PlaylistManager.getActionPrefix()
                : manager.equals(OLDER) ? Audioplayer_1589031119_f3cd66de95_PlaylistManager.getPrefix()
                : Audioplayer_1589031122_f1b7a45293_PlaylistManager.getPreferencesName() + ".";
        // Registered in the constructor, before any test starts a service, so every broadcast with
        // these five actions is recorded.
        host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
    }

    private void setPlaylist(Playlist playlist)
    {
        // Sets the manager's static playlist; the tests pass null to leave none.
        if (manager.equals(CORE))
            Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist);
        else if (manager.equals(OLDER))
            Audioplayer_1589031119_f3cd66de95_PlaylistManager.setLoadedPlaylist(playlist);
        else
            Audioplayer_1589031122_f1b7a45293_PlaylistManager.setLoadedPlaylist(playlist);
    }

    private Playlist playlist()
    {
        return manager.equals(CORE) ? Audioplayer_Core_PlaylistManager.getCurrentPlaylist()
                : manager.equals(OLDER) ? Audioplayer_1589031119_f3cd66de95_PlaylistManager.getLoadedPlaylist()
                : Audioplayer_1589031122_f1b7a45293_PlaylistManager.getLoadedPlaylist();
    }

    private LoadStatus status()
    {
        return manager.equals(CORE) ? Audioplayer_Core_PlaylistManager.readStatus(host.app)
                : manager.equals(OLDER) ? Audioplayer_1589031119_f3cd66de95_PlaylistManager.getStatus(host.app)
                : Audioplayer_1589031122_f1b7a45293_PlaylistManager.readStatus(host.app);
    }

    /**
     * Order: expanding, loading or expanding, saving or expanding.
     */
    private boolean[] statusQueries()
    {
        if (manager.equals(CORE))
            return new boolean[] {Audioplayer_Core_PlaylistManager.isExpanding(host.app),
                    Audioplayer_Core_PlaylistManager.isLoadingOrExpanding(host.app), Audioplayer_Core_PlaylistManager.isSavingOrExpanding(host.app)};
        if (manager.equals(OLDER))
            return new boolean[] {Audioplayer_1589031119_f3cd66de95_PlaylistManager.isExpanding(host.app),
                    Audioplayer_1589031119_f3cd66de95_PlaylistManager.isLoadingOrExpanding(host.app),
                    Audioplayer_1589031119_f3cd66de95_PlaylistManager.isSavingOrExpanding(host.app)};
        return new boolean[] {Audioplayer_1589031122_f1b7a45293_PlaylistManager.isExpanding(host.app),
                Audioplayer_1589031122_f1b7a45293_PlaylistManager.isLoadingOrExpanding(host.app),
                Audioplayer_1589031122_f1b7a45293_PlaylistManager.isSavingOrExpanding(host.app)};
    }

    private Intent intent(String action, String filename, String managerClass)
    {
        // Explicit intents aimed at the given class; a null filename leaves the extra out, which
        // the save test relies on.
        final Intent intent = new Intent(prefix + "action." + action);
        intent.setClassName(host.app, managerClass);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void start(String action, String filename)
    {
        host.app.startService(intent(action, filename, "com.velrinor." + manager));
    }

    private Intent expandIntent(String filename, String managerClass)
    {
        final Intent intent = intent("EXPAND", filename, managerClass);
        // Resource ids of four parallel string arrays; with three files the expand gives three
        // entries, entry i taking element i of each array.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        // Asks for a save after the expand, which is why the expand test awaits PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist stock()
    {
        final Playlist playlist = new Playlist();
        playlist.id = "stock";
        playlist.title = "Stock";
        return playlist;
    }

    private String lastStatus(String broadcast)
    {
        // Reads STATUS from the latest broadcast of that kind; callers await it first, since a
        // missing one gives null here.
        return host.last(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsOneTrackAFileAndSaves()
    {
        setPlaylist(stock());
        host.app.startService(expandIntent("expanded.json", "com.velrinor." + manager));
        // Awaits the save that follows the expand; the EXPANDED broadcast is then read back from
        // the record.
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");

        assertEquals("stock", host.last(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final List<AudioItem> entries = playlist().entries;
        assertEquals(3, entries.size());
        assertEquals("River", entries.get(1).title);
        assertEquals("https://audio.example.com/tracks/river.mp3", entries.get(1).location);
        assertEquals("Water over stones", entries.get(1).description);
        assertEquals("audio/mpeg", entries.get(1).type);
        assertEquals("Stock", playlist().title);
        // The expanded playlist is the very object AudioService holds.
        assertSame(playlist(), AudioService.playlist);
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
    }

    private void load(long maxAgeMillisecs)
    {
        final Intent load = intent("LOAD", "saved.json", "com.velrinor." + manager);
        // With 60000 the file saved a moment ago loads as FRESH; after a 10 ms sleep, 1 gives
        // STALE.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        host.app.startService(load);
    }

    @Test
    public void aSavedPlaylistLoadsFreshThenStale() throws InterruptedException
    {
        final Playlist saved = stock();
        saved.author = "Author";
        saved.created = 5;
        saved.entries = Collections.singletonList(new AudioItem("One", "http://127.0.0.1/one.mp3", "First", "audio/mpeg"));
        setPlaylist(saved);
        start("SAVE", "saved.json");
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");
        // Cleared so the next playlist must come from the file; assertNotSame then checks it is a
        // new object.
        setPlaylist(null);

        load(60000L);
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_LOADED");
        final Playlist loaded = playlist();
        assertNotSame(saved, loaded);
        assertEquals("stock", loaded.id);
        assertEquals("Author", loaded.author);
        assertEquals(5, loaded.created);
        assertEquals("http://127.0.0.1/one.mp3", loaded.entries.get(0).location);
        assertEquals("First", loaded.entries.get(0).description);
        assertEquals(LoadStatus.FRESH, status());
        assertSame(loaded, AudioService.playlist);

        // Makes the file at least 10 ms old, past a maximum age of 1 ms.
        Thread.sleep(10);
        load(1L);
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void aMissingFileIsNotFoundAndUnreadableContentOrAnEmptyNameAnError() throws IOException
    {
        start("LOAD", "missing.json");
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        // Cleared so the next await can't be met by the NOT_FOUND broadcast already recorded.
        host.received.clear();
        try (OutputStream out = host.app.openFileOutput("unreadable.json", 0))
        {
            // The file exists but holds no playlist, so loading fails with ERROR_LOADING instead
            // of NOT_FOUND.
            out.write("no playlist".getBytes("UTF-8"));
        }
        start("LOAD", "unreadable.json");
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty filename is reported by broadcast.ERROR rather than PLAYLIST_NOT_LOADED, and
        // the status becomes ERROR_LOADING too.
        start("LOAD", "");
        host.awaitBroadcast(prefix + "broadcast.ERROR");
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        assertEquals(LoadStatus.ERROR_LOADING, status());
        // Only this manager's status is also checked in its shared preferences, under the key
        // STATUS.
        if (manager.equals(FULLEST))
            assertEquals("ERROR_LOADING", host.app.getSharedPreferences(
                    Audioplayer_1589031122_f1b7a45293_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
    }

    @Test
    public void savingWithoutAPlaylistOrAFilenameFails()
    {
        setPlaylist(null);
        start("SAVE", "none.json");
        host.awaitBroadcast(prefix + "broadcast.ERROR");
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));

        // Cleared so the second wait for ERROR needs a new broadcast.
        host.received.clear();
        setPlaylist(stock());
        // A playlist but no filename extra; the save fails and no PLAYLIST_SAVED is recorded.
        start("SAVE", null);
        host.awaitBroadcast(prefix + "broadcast.ERROR");
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertNull(host.last(prefix + "broadcast.PLAYLIST_SAVED"));
    }

    @Test
    public void cancelEndsALoad()
    {
        setPlaylist(stock());
        // All three starts are queued and reach the service, in this order, only inside the await
        // below.
        start("SAVE", "cancelled.json");
        start("CANCEL", null);
        start("LOAD", "cancelled.json");
        host.awaitBroadcast(prefix + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertNull(host.last(prefix + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void cancelDuringAnExpandEndsIt() throws InterruptedException
    {
        expanding = new CountDownLatch(1);
        go = new CountDownLatch(1);
        // Binary name of the matching nested subclass, with $ before its simple name.
        final String waitingManager = getClass().getName() + "$Waiting"
                + (manager.equals(CORE) ? "Core" : manager.equals(OLDER) ? "Older" : "Fullest");
        setPlaylist(stock());
        host.app.startService(expandIntent("cancelled.json", waitingManager));
        // Returns once the expand has asked for a string array and is held there.
        host.await(() -> expanding.getCount() == 0);
        // While held, all three queries report true.
        assertTrue(Arrays.equals(new boolean[] {true, true, true}, statusQueries()));

        host.app.startService(intent("CANCEL", null, waitingManager));
        // A condition already true makes one pass of await: it delivers the CANCEL start and idles
        // once before the expand is released.
        host.await(() -> true);
        // Releases the held expand after the cancel was handled.
        go.countDown();
        host.awaitBroadcast(prefix + "broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // The cancelled expand ends with CANCELLED_EXPANDING and never broadcasts
        // PLAYLIST_EXPANDED.
        assertNull(host.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
    }
}
