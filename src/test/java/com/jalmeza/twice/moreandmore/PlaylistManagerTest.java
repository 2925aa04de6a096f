/*
 * Drives PlaylistManager's LOAD, SAVE, EXPAND and CANCEL actions through intents. It checks the
 * broadcasts it answers with, the current playlist it holds statically, and the load status kept
 * in shared preferences. Each test starts from a two-track playlist built with PlaylistExpander
 * and set as current, and a save writes it to a private file that a load reads back field by
 * field. Failure cases cover a stale file, a missing file, a file that is no playlist, an empty
 * name, expanding with no playlist, and a load after cancel.
 */
package com.jalmeza.twice.moreandmore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PREFIX forms both the action and the broadcast names, while extras use the separate EXTRA
     * prefix.
     */
    private static final String PREFIX = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.";
    private static final String EXTRA = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.";

    @Rule
    public final ServiceHost host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    private Playlist playlist;

    @Before
    public void current() {
        // addTracks takes parallel arrays of files, titles, descriptions and track types, so track
        // 1 is "b.mp3", "B", "second", "talk"; the selection, order, current track and position
        // set here must survive a save and load.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Morning");
        expander.trackSelection = new int[] {0, 1};
        expander.trackOrder = new int[] {1, 0};
        expander.currentTrack = 1;
        expander.playbackPosition = 4500;
        playlist = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"song", "talk"}).build();
        // The current playlist is static, so setup sets it anew for every test.
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent intent(String action) {
        return host.intent(PlaylistManager.class, PREFIX + "action." + action);
    }

    // Runs the intent through the manager and returns the one broadcast of the given kind.
    private Intent run(Intent intent, String broadcast) {
        // Waits until one broadcast of that kind has arrived and returns that first one.
        host.start(intent);
        host.runUntil(() -> host.received(PREFIX + "broadcast." + broadcast).size() == 1);
        return host.received(PREFIX + "broadcast." + broadcast).get(0);
    }

    private void save(String fileName) {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName), "PLAYLIST_SAVED");
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        save("morning.json");
        assertTrue(host.app.getFileStreamPath("morning.json").exists());
        // Clearing the current playlist shows that the load, not leftover state, supplies the
        // playlist read back.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(PlaylistManager.createLoadIntent(host.app, "morning.json"), "PLAYLIST_LOADED");
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist back = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", back.title);
        assertArrayEquals(new int[] {0, 1}, back.trackSelection);
        assertArrayEquals(new int[] {1, 0}, back.trackOrder);
        assertEquals(1, back.currentTrack);
        assertEquals(4500, back.playbackPosition);
        assertEquals(2, back.tracks.size());
        Playlist.Track b = back.tracks.get(1);
        assertEquals(List.of("b.mp3", "B", "second", "talk"), List.of(b.file, b.title, b.description, b.trackType));
        // After a successful load the stored status reads FRESH, which doesn't count as loading or
        // expanding.
        assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadWithinMaxAgeSucceeds() {
        save("recent.json");
        // The file was just saved, so it is well inside a 60000 ms maximum age.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "recent.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_LOADED");
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws InterruptedException {
        save("old.json");
        // Sleeping 20 ms puts the file past the 10 ms maximum age, so the load answers STALE.
        Thread.sleep(20);
        Intent notLoaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() {
        Intent notLoaded = run(PlaylistManager.createLoadIntent(host.app, "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileThatIsNoPlaylistIsAnError() throws IOException {
        // "{}" is valid JSON but holds no playlist, so the load answers ERROR_LOADING and doesn't
        // leave the status at loading.
        try(OutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{}".getBytes());
        }
        Intent notLoaded = run(PlaylistManager.createLoadIntent(host.app, "broken.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void emptyFileNameIsAnError() {
        // An empty name answers the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        Intent error = run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTracksAndSaves() {
        // Platform string-array resources supply the files, titles, descriptions and track types;
        // SAVE_AFTER_EXPANDING also writes "expanded.json".
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Intent expanded = run(expand, "PLAYLIST_EXPANDED");
        assertEquals("list-1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.runUntil(() -> host.received(PREFIX + "broadcast.PLAYLIST_SAVED").size() == 1);

        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // The expanded playlist holds exactly the resource tracks, keeps the 4500 playback
        // position, and is the same object that AudioService.playlist holds.
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[0], current.tracks.get(0).file);
        assertEquals(host.app.getResources().getStringArray(android.R.array.imProtocols)[0], current.tracks.get(0).trackType);
        assertEquals(4500, current.playbackPosition);
        assertSame(current, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND answers ERROR with ERROR_EXPANDING and stores the same
        // status.
        Intent error = run(intent("EXPAND"), "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_EXPANDING, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadAfterCancelIsCancelled() {
        save("cancel.json");
        // A CANCEL sent before the load makes that load answer ERROR with CANCELLED_LOADING.
        host.start(intent("CANCEL"));
        Intent error = run(PlaylistManager.createLoadIntent(host.app, "cancel.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadingOrExpandingReadsTheStoredStatus() {
        // Nothing is stored yet, so the status reads UNKNOWN; writing "EXPANDING" under the STATUS
        // key is enough for isLoadingOrExpanding to answer true.
        assertEquals(LoadStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
        host.app.getSharedPreferences("com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
