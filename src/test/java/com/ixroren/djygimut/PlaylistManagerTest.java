/*
 * Drives PlaylistManager through Host with SAVE, LOAD, EXPAND and CANCEL commands. Each test
 * checks the local broadcasts the service sends back, the playlist it makes current and the status
 * it stores. Every test starts with a recorder for five broadcast actions and a current playlist
 * of two tracks. The received helper takes broadcasts strictly in arrival order, so a test must
 * consume them in the order the service sends them. After each test, tearDown destroys the
 * services that were started.
 */
package com.ixroren.djygimut;

import static com.ixroren.djygimut.Host.await;
import static com.ixroren.djygimut.Host.command;
import static com.ixroren.djygimut.Host.record;
import static com.ixroren.djygimut.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Command actions are PREFIX + "action." + a name and broadcasts are PREFIX + "broadcast." + a
     * name; extras are keyed EXTRA + a name.
     */
    private static final String PREFIX = "com.ixroren.djygimut.Audioplayer_1598067372_4f2bf1840a.PlaylistManager.";
    private static final String EXTRA = "com.ixroren.djygimut.PlaylistManager.extra.";
    private static final String[] FILES = { "a.mp3", "b.mp3" };

    private List<Intent> broadcasts;

    @Before
    public void setUp()
    {
        // The recorder is registered before any service starts, so no broadcast sent by a test can
        // arrive unrecorded.
        broadcasts = record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // The arrays are parallel by index, so track 1 is b.mp3 with title B, description second
        // and type talk, which is what savedPlaylistLoadsBackWhole reads back.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "radio")
                .addTracks(FILES, new String[] { "A", "B" }, new String[] { "first", "second" }, new String[] { "song", "talk" })
                .build());
    }

    @After
    public void tearDown()
    {
        Host.destroyAll();
    }

    private Intent received(String broadcast) throws Exception
    {
        // It waits for at least one broadcast and takes the oldest; any other action than the
        // expected one fails the test, which also checks the order of arrival.
        await(() -> !broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private PlaylistManager send(Intent intent)
    {
        // setClass makes the command intent explicit for PlaylistManager, as an intent built by
        // command alone has no component.
        intent.setClass(Host.app(), PlaylistManager.class);
        return start(PlaylistManager.class, intent);
    }

    private void save(String filename) throws Exception
    {
        send(command(PREFIX + "action.SAVE", EXTRA + "FILENAME", filename));
        assertEquals(filename, received("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception
    {
        save("saved");
        // Clearing the current playlist means whatever is current after the load came from the
        // saved file.
        PlaylistManager.setCurrentPlaylist(null);

        // The public createLoadIntent factory is used here, so this test also checks that its
        // intent is one the service accepts as a load.
        start(PlaylistManager.class,
                PlaylistManager.createLoadIntent(Host.app(), "saved"));
        assertEquals("list", received("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("radio", loaded.source);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        // Joining the four fields into one string compares file, title, description and type in a
        // single assertion.
        assertEquals("b.mp3 B second talk", second.file + " " + second.title + " " + second.description + " " + second.type);
        // The load must hand AudioService the very same object that it makes current, not a copy.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void expandAppendsTheResourceTracksAndSaves() throws Exception
    {
        Intent expand = command(PREFIX + "action.EXPAND", EXTRA + "FILENAME", "expanded");
        // All four arrays come from one platform resource, so they have equal length; with n
        // entries, the playlist grows from 2 tracks to 2 + n.
        for (String extra : new String[] { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" })
            expand.putExtra(EXTRA + extra, android.R.array.phoneTypes);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(expand);

        assertEquals("list", received("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // With SAVE_AFTER_EXPANDING set, EXPANDED must arrive before SAVED.
        received("PLAYLIST_SAVED");
        int added = Host.app().getResources().getStringArray(android.R.array.phoneTypes).length;
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2 + added, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);

        // Reading the file back through PlaylistFile and the Playlist constructor shows that the
        // save wrote the added tracks and not just the first two.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(Host.app(), "expanded");
        assertEquals(2 + added, new Playlist(file, Host.app()).tracks.size());
    }

    @Test
    public void cancelStopsALoadAndAnExpansionThatAreWaiting() throws Exception
    {
        PlaylistManager service = send(command(PREFIX + "action.SAVE", EXTRA + "FILENAME", "saved"));
        received("PLAYLIST_SAVED");
        // Holds the service's thread, so the load is still queued when CANCEL arrives.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).pause();
        // While the looper is paused, these four commands queue in this order with rising start
        // ids, and none of them runs until unPause.
        service.onStartCommand(PlaylistManager.createLoadIntent(Host.app(), "saved"), 0, 8);
        service.onStartCommand(command(PREFIX + "action.EXPAND"), 0, 9);
        service.onStartCommand(command(PREFIX + "action.CANCEL"), 0, 10);
        service.onStartCommand(command(PREFIX + "action.SAVE", EXTRA + "FILENAME", "saved"), 0, 11);
        shadowOf(looper).unPause();

        // The load and the expansion queued before CANCEL each end with a cancelled ERROR, while
        // the SAVE queued after it still runs and sends SAVED.
        assertEquals("CANCELLED_LOADING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion is reported once, as cancelled.
        assertEquals("CANCELLED_EXPANDING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        received("PLAYLIST_SAVED");
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception
    {
        // No status has been stored before any command runs, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(Host.app()));
        save("saved");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(Host.app()));
        assertFalse(PlaylistManager.isSavingOrExpanding(Host.app()));
        // The status is written straight to the manager's preferences under STATUS, without going
        // through the service; commit writes it before the queries read it.
        Host.app().getSharedPreferences("com.ixroren.djygimut.Audioplayer_1598067372_4f2bf1840a.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(Host.app()));
        assertTrue(PlaylistManager.isLoadingOrExpanding(Host.app()));
    }

    @Test
    public void loadAndExpandErrors() throws Exception
    {
        // An empty filename is an ERROR_LOADING error, whereas a file that does not exist is a
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        send(command(PREFIX + "action.LOAD", EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", received("ERROR").getStringExtra(EXTRA + "STATUS"));

        send(command(PREFIX + "action.LOAD", EXTRA + "FILENAME", "missing"));
        assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        save("old");
        File old = Host.app().getFileStreamPath("old");
        // Moves the file's modification time back two days (2 × 86,400,000 ms) so that loading it
        // reports STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send(command(PREFIX + "action.LOAD", EXTRA + "FILENAME", "old"));
        assertEquals("STALE", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, EXPAND fails, and the ERROR_EXPANDING status is both broadcast
        // and stored.
        PlaylistManager.setCurrentPlaylist(null);
        send(command(PREFIX + "action.EXPAND"));
        assertEquals("ERROR_EXPANDING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(Host.app()));
    }
}
