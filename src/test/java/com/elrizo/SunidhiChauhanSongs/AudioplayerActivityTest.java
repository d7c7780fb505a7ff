/*
 * Launches AudioplayerActivity under Robolectric with AudioCacheService bound in-process and a
 * local song server. Every service the activity starts is then run by hand. AudioCacheService
 * commands go to the bound instance, AudioService intents are kept in playback to check what would
 * be played, and any other service runs through Host.runNext. Tests tap grid items and read the
 * progress dialog, the ready dialog, toasts and the info text that follow. Tags come from
 * ShadowMediaMetadataRetriever entries keyed the way TrackInfo sets its data source.
 */
package com.elrizo.SunidhiChauhanSongs;

import static com.elrizo.SunidhiChauhanSongs.Host.app;
import static com.elrizo.SunidhiChauhanSongs.Host.url;
import static com.elrizo.SunidhiChauhanSongs.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    HttpServer server;
    AudioCacheService cache;
    List<Intent> playback = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.resetBroadcasts();
        server = Host.songServer("/song.mp3", "audio/mpeg", "la la la");
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService returns this instance's binder, so the activity and the
        // test share one cache.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        // The active playlist is set through a static call and would otherwise survive from an
        // earlier test.
        PlaylistManager.setActivePlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        AudioCacheService.registerCacheMap(AudioplayerActivity.CACHE_FILE, null);
    }

    /** Runs every service started until none is left; AudioService's intents are kept. */
    private void runStarted() throws Exception {
        Host.idle();
        // Peeks first so that the intent's class decides how it is run; each branch then takes it
        // off the list.
        for (Intent intent; (intent = shadowOf(app()).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the bind intent, which has no action, among the started ones
                shadowOf(app()).getNextStartedService();
                if (intent.getAction() != null)
                    cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioService.class.getName())) {
                playback.add(shadowOf(app()).getNextStartedService());
            } else {
                // Any other started service is treated as an IntentService; asSubclass throws if
                // it is not one.
                Host.runNext(Class.forName(name).asSubclass(IntentService.class));
            }
            Host.idle();
        }
    }

    private AudioplayerActivity launch() throws Exception {
        // The intent a launcher would send for this package.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class, launcher).setup();
        runStarted();
        return controller.get();
    }

    private static List<String> titles(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        List<String> titles = new ArrayList<>();
        // Each grid child is a TextView holding one title; only children laid out in the grid are
        // counted.
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles;
    }

    private AudioplayerActivity launchWith(String... files) throws Exception {
        // Three tracks taking the given files in order, titled Song, Stream and Broken; the second
        // has type stream and the others audio.
        Playlist playlist = new Playlist.PlaylistExpander("test", "audio")
                .setTracks(files, new String[] {"Song", "Stream", "Broken"}, new String[] {"", "", ""}, new String[] {"audio", "stream", "audio"}).build();
        new Playlist.PlaylistStore(playlist).write(app(), AudioplayerActivity.PLAYLIST_FILE);
        return launch();
    }

    /** The ready track's dialog, or null where a toast came instead. */
    private AlertDialog tap(AudioplayerActivity activity, int position) throws Exception {
        // Remembered so that a dialog left from an earlier tap isn't taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        ((RecyclerView) activity.findViewById(R.id.track_grid)).getChildAt(position).performClick();
        // Loading finishes later, so the test polls until a new ready dialog or a toast shows.
        waitFor(() -> ready(before) != null || ShadowToast.getLatestToast() != null);
        return ready(before);
    }

    private static AlertDialog ready(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded; only a new, non-progress
        // alert counts as ready.
        return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) ? (AlertDialog) latest : null;
    }

    private static String info(AudioplayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.track_info)).getText().toString();
    }

    @Test
    public void theFirstStartListsAndSavesTheSamplePlaylistAndTheNextLoadsIt() throws Exception {
        // With no playlist file, the first launch lists three sample tracks and writes the file;
        // the second launch, with the active playlist reset, lists the same three and the status
        // reads FRESH.
        AudioplayerActivity first = launch();
        assertEquals("[Track One, Track Two, Live Radio]", titles(first).toString());
        assertTrue(app().getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        PlaylistManager.setActivePlaylist(null);
        AudioplayerActivity second = launch();
        assertEquals("[Track One, Track Two, Live Radio]", titles(second).toString());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app()));
    }

    @Test
    public void aTappedTrackShowsItsTagsAndCanBePlayed() throws Exception {
        String song = url(server, "/song.mp3");
        // The shadow keys metadata by data source; TrackInfo passes an http URL with an empty
        // header map, so the key is built the same way.
        DataSource source = DataSource.toDataSource(song, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sunidhi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        AudioplayerActivity activity = launchWith(song, url(server, "/radio"), url(server, "/broken"));

        ((RecyclerView) activity.findViewById(R.id.track_grid)).getChildAt(0).performClick();
        // Right after the click a ProgressDialog shows; the ready dialog comes only once loading
        // ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog ready = tap(activity, 0);
        assertEquals("Song", shadowOf(ready).getTitle().toString());
        // The dialog lists artist, album and genre, one per line; the info view puts the title
        // first and ends every line with a newline.
        assertEquals("Sunidhi\nHits\nPop", shadowOf(ready).getMessage().toString());
        assertEquals("Song\nSunidhi\nHits\nPop\n", info(activity));
        assertTrue(activity.findViewById(R.id.play).isEnabled());

        // Playing before caching hands AudioService the URL; after the negative button caches the
        // track, playing hands it the cached file's path.
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStarted();
        Intent played = playback.get(playback.size() - 1);
        assertEquals(song, played.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH"));

        ready.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runStarted();
        assertTrue(cache.isCached(song));
        tap(activity, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStarted();
        assertEquals(cache.getItemPath(song), playback.get(playback.size() - 1).getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH"));
    }

    @Test
    public void aStreamHasNoTagsAndATrackWithoutInfoIsNotReadied() throws Exception {
        String broken = url(server, "/broken");
        // Reading this URL's tags throws IllegalArgumentException, so this track's info can't be
        // read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException());
        AudioplayerActivity activity = launchWith(url(server, "/song.mp3"), url(server, "/radio"), broken);

        // /radio isn't served and has no shadow metadata, yet the Stream track is readied, with
        // its title and three empty tag lines.
        assertEquals("Stream", shadowOf(tap(activity, 1)).getTitle().toString());
        assertEquals("Stream\n\n\n\n", info(activity));
        assertTrue(activity.trackReady);
        assertTrue(activity.findViewById(R.id.play).isEnabled());

        // The broken track gives no ready dialog, only the unable_to_get_track_info toast, and the
        // info view still shows the earlier track.
        assertNull(tap(activity, 2));
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Stream\n\n\n\n", info(activity));
    }

    @Test
    public void aTrackWithoutAUrlShowsItsErrorAndIsNotReadied() throws Exception {
        AudioplayerActivity activity = launch();
        // A null URL makes TrackLoader report track_has_no_url with the title, and the play button
        // stays disabled.
        activity.loadTrack(new AudioItem(null, "Nothing", "", "audio"));
        assertEquals(app().getString(R.string.track_has_no_url, "Nothing"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackReady);
        assertFalse(activity.findViewById(R.id.play).isEnabled());
    }
}
