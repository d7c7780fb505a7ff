/*
 * Robolectric tests drive PlaylistManager with intents and check three results: the broadcasts it
 * sends back, the playlist it keeps as the active playlist, and the status it stores in shared
 * preferences. Each test builds the service and calls onHandleIntent directly on the test thread,
 * then idles through Host so queued broadcasts reach the Host.Broadcasts recorder made in setUp.
 * The active playlist and the files in app storage outlive a single call, so later steps in a test
 * depend on earlier ones. The last test plays the expanded playlist through AudioService on a
 * shadow MediaPlayer.
 */
package com.elrizo.SunidhiChauhanSongs;

import static com.elrizo.SunidhiChauhanSongs.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The shared-preferences name used in the status test is this prefix with its last character
     * dropped.
     */
    static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out in full here rather than built from PREFIX.
     */
    static final String E = "com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.";

    /**
     * Records only the five reply actions listed in setUp, and is rebuilt before every test.
     */
    Host.Broadcasts replies;

    @Before
    public void setUp() throws Exception {
        // Clears broadcasts and the active playlist so one test's replies and playlist don't leak
        // into the next.
        Host.resetBroadcasts();
        replies = new Host.Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");
        PlaylistManager.setActivePlaylist(null);
    }

    /**
     * Creating the service first gives onHandleIntent a live context, and Host.idle then delivers
     * the broadcasts that were sent.
     */
    private PlaylistManager run(Intent intent) {
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        Host.idle();
        return manager;
    }

    /**
     * A null filename still puts the FILENAME extra, only with a null value, which the LOAD and
     * SAVE error cases rely on.
     */
    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(E + "FILENAME", filename);
    }

    /**
     * Expanding needs both an active playlist and the four array resource ids; without them the
     * service reports ERROR_EXPANDING.
     */
    private Intent expand() {
        PlaylistManager.setActivePlaylist(new Playlist.PlaylistExpander("sample", "audio").build());
        return action("EXPAND", "playlist.json").putExtra(E + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(E + "TITLES_RES_ID", R.array.playlist_titles).putExtra(E + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private String status(String reply) {
        return replies.last(reply).getStringExtra(E + "STATUS");
    }

    @Test
    public void expandsTheSampleArraysSavesAndLoadsThemBack() {
        // Expanding with SAVE_AFTER_EXPANDING sends both replies, expansion first.
        run(expand().putExtra(E + "SAVE_AFTER_EXPANDING", true));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", replies.actions().toString());
        Playlist expanded = PlaylistManager.getActivePlaylist();
        assertEquals(3, expanded.tracks.size());
        // Index 2 is the third entry of each resource array, so its fields come from the same
        // position in all four arrays.
        AudioItem last = expanded.tracks.get(2);
        assertEquals("http://localhost:8080/radio Live Radio A sample stream stream",
                last.url + " " + last.title + " " + last.description + " " + last.trackType);

        // With the active playlist cleared, the load can only succeed by reading the saved file
        // back.
        PlaylistManager.setActivePlaylist(null);
        run(PlaylistManager.createLoadIntent(app(), "playlist.json"));
        Playlist loaded = PlaylistManager.getActivePlaylist();
        assertEquals("sample", replies.last("PLAYLIST_LOADED").getStringExtra(E + "PLAYLIST_ID"));
        assertEquals("Live Radio", loaded.tracks.get(2).title);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app()));
    }

    @Test
    public void aLoadThatFindsNoFreshPlaylistSaysWhy() throws Exception {
        run(PlaylistManager.createLoadIntent(app(), "none.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        run(expand().putExtra(E + "SAVE_AFTER_EXPANDING", true));
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so the
        // load reports STALE instead of loading.
        Thread.sleep(5);
        run(action("LOAD", "playlist.json").putExtra(E + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // A lone "{" can't be parsed, so the load fails with ERROR_LOADING on PLAYLIST_NOT_LOADED.
        app().openFileOutput("broken.json", Context.MODE_PRIVATE).write("{".getBytes());
        run(action("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

        // With no filename the failure comes on the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        run(action("LOAD", null));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandingOrSavingWithoutWhatItNeedsIsAnError() {
        // setUp cleared the active playlist, so both expand and save fail here; after a valid
        // expand only the null filename still fails.
        run(action("EXPAND", "playlist.json"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        run(action("SAVE", "playlist.json"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        run(expand());
        run(action("SAVE", null));
        assertEquals("ERROR_SAVING", status("ERROR"));
        run(action("SAVE", "playlist.json"));
        assertEquals("playlist.json", replies.last("PLAYLIST_SAVED").getStringExtra(E + "FILENAME"));
    }

    @Test
    public void aCancelEndsALoad() throws Exception {
        run(expand().putExtra(E + "SAVE_AFTER_EXPANDING", true));
        Intent load = PlaylistManager.createLoadIntent(app(), "playlist.json");
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, load).create().get();
        // The cancel reaches the service through onStartCommand before the load runs, so the load
        // ends with CANCELLED_LOADING and never sends PLAYLIST_LOADED.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(load);
        Host.idle();
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(replies.last("PLAYLIST_LOADED"));

        // A store already in CANCELLED mode reads nothing.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        store.read(app(), "playlist.json");
        assertTrue(store.isEmpty());

        // This stream switches the store to CANCELLED on its first read and returns a single byte,
        // so the test checks that a cancel arriving mid-read leaves the store empty.
        Playlist.PlaylistStore reading = new Playlist.PlaylistStore();
        reading.read(new ContextWrapper(app()) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(app().getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer) {
                        reading.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                        return 1;
                    }
                };
            }
        }, "playlist.json");
        assertEquals(Playlist.PlaylistStore.StoreMode.CANCELLED, reading.mode);
        assertTrue(reading.isEmpty());
    }

    @Test
    public void theStatusChecksFollowTheStoredStatus() {
        // For each stored status, isLoading is true for LOADING and EXPANDING and isSaving for
        // SAVING and EXPANDING. isExpanding is true only for EXPANDING, and SAVED makes all three
        // false.
        for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, PlaylistManager.readStatus(app()));
            assertEquals(stored.name(), stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                    PlaylistManager.isLoading(app()));
            assertEquals(stored.name(), stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                    PlaylistManager.isSaving(app()));
            assertEquals(stored.name(), stored == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app()));
        }
    }

    @Test
    public void theAudioServicePlaysStopsAndGoesOnToTheNextTrack() {
        run(expand());
        // Each track URL is registered with a 1000 ms duration and no preparation delay, so the
        // shadow player can open it.
        for (String url : app().getResources().getStringArray(R.array.playlist_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent("com.elrizo.SunidhiChauhanSongs.AudioService.action.PLAY")
                .putExtra("com.elrizo.SunidhiChauhanSongs.extra.URL", "http://localhost:8080/track1.mp3"), 0, 1);
        Host.idle();
        assertTrue(service.player.isPlaying());

        // Moving the main looper ahead 1000 ms finishes track1, and the service then starts
        // track2, the next entry in the active playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Host.idle();
        ShadowMediaPlayer next = shadowOf(service.player);
        assertEquals(DataSource.toDataSource("http://localhost:8080/track2.mp3"), next.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, next.getState());

        MediaPlayer playing = service.player;
        // STOP releases the player, which leaves it in END, clears the field and stops the service
        // itself.
        service.onStartCommand(new Intent("com.elrizo.SunidhiChauhanSongs.AudioService.action.STOP"), 0, 2);
        assertNull(service.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
