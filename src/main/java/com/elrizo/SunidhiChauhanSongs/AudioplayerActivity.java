/*
 * Shows the active playlist in a two-column grid and lets the user pick a track: a tap hands the
 * item to TrackLoader, whose listener reads the track's tags on a background thread and, back on
 * the main thread, fills the activity's fields, the info text and the play button, then opens the
 * play/download dialog. onCreate starts and binds the cache service and asks the playlist manager
 * to load the saved playlist; the playlist broadcasts then either fill the grid or start expanding
 * the sample list. Track state lives in the activity's fields, which the static helpers and nested
 * handlers read and write.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the playlist's tracks in a grid. Tapping one loads it and reads its info; the
 * ready track can be played or downloaded into the cache.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Private file names of the saved playlist and the saved cache map.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Prefix of the extras the playlist manager reads; each key appends a name such as FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.";

    /**
     * Set by TrackLoadHandler.onError and shown as a toast by loadTrack.
     */
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String subtitle;
    String url;
    /**
     * True once a track's info is shown; it enables the play button, and dropPreviousTrack sends
     * STOP only while it is set.
     */
    boolean trackReady;

    /**
     * Last loaded track; its path is what PLAY sends.
     */
    private Track track;
    /**
     * Null until the cache service is connected, and again after it disconnects.
     */
    private AudioCacheService cache;
    private TextView trackInfo;
    private Button play;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackInfo = findViewById(R.id.track_info);
        play = findViewById(R.id.play);
        play.setOnClickListener(view -> playTrack());
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        String prefix = PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the cache service keeps running after this activity
        // unbinds.
        startService(new Intent("com.elrizo.SunidhiChauhanSongs.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Cancels a playlist load still running, as its reply would go to the receiver
        // unregistered just below.
        if (PlaylistManager.isLoading(this)) {
            startService(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL",
                    null, this, PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * errorMessage is cleared first and checked after load returns, so only an error reported
     * during the load call is shown; an error reported later is only stored.
     */
    void loadTrack(AudioItem item) {
        errorMessage = null;
        new TrackLoader(this, cache).load(item, new TrackLoadHandler(this, item));
        if (errorMessage != null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private void playTrack() {
        // Does nothing until a track is ready; PLAY carries the URL, which the player uses to find
        // the next track, and the track's path to play.
        if (trackReady && track != null) {
            startService(new Intent("com.elrizo.SunidhiChauhanSongs.AudioService.action.PLAY", null, this, AudioService.class)
                    .putExtra("com.elrizo.SunidhiChauhanSongs.extra.URL", url)
                    .putExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH", track.path));
        }
    }

    private void downloadTrack() {
        // Ignored while the cache service is not connected or no track has been readied.
        if (cache != null && url != null)
            cache.downloadFile(url);
    }

    /**
     * Shows the progress dialog and reads the track's info off the main thread; a track of type
     * "stream" carries no tags and is readied at once.
     */
    static void readTrackInfo(AudioplayerActivity activity, AudioItem item, Track track) {
        activity.track = track;
        // Dialog 3 is the progress dialog; the stream, success and failure paths each remove it
        // again.
        activity.showDialog(3);
        if ("stream".equals(item.trackType)) {
            new StreamTrackReady(activity, item).run();
            return;
        }
        TrackInfoCallback callback = new TrackInfoHandler(activity, item);
        // TrackInfo is built on a plain thread; both outcomes return through runOnUiThread because
        // they touch views and dialogs.
        new Thread(() -> {
            try {
                TrackInfo info = new TrackInfo(track.path);
                activity.runOnUiThread(() -> callback.onTrackInfo(info));
            }
            catch (Exception e) {
                activity.runOnUiThread(new TrackInfoFailure(activity));
            }
        }).start();
    }

    /**
     * Drops the previous track: stops its playback and its dialog.
     */
    static void dropPreviousTrack(AudioplayerActivity activity) {
        // No STOP is sent when no track was ready.
        if (activity.trackReady) {
            activity.startService(new Intent("com.elrizo.SunidhiChauhanSongs.AudioService.action.STOP", null, activity, AudioService.class));
            activity.trackReady = false;
        }
        // Dialog 2 is the play/download dialog; removing it makes the next showDialog build it
        // afresh with the new title and tags.
        activity.removeDialog(2);
    }

    static void showTrackInfo(AudioplayerActivity activity) {
        // Three blocks: the title, the artist, album and genre lines, then the subtitle; null
        // values print as empty.
        activity.trackInfo.setText(text(activity.title) + "\n" + activity.tags() + "\n" + text(activity.subtitle));
    }

    static void updatePlayButton(AudioplayerActivity activity) {
        activity.play.setEnabled(activity.trackReady);
    }

    private static String text(String value) {
        return (value != null ? value : "");
    }

    private String tags() {
        return text(artist) + "\n" + text(album) + "\n" + text(genre);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs built here are kept by id until removeDialog, which is why both ids are removed
        // before they are shown again.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            // Play starts the ready track; Download asks the cache service to fetch its URL.
            return new AlertDialog.Builder(this)
                    .setTitle(text(title))
                    .setMessage(tags())
                    .setPositiveButton(R.string.play, (dialog, which) -> playTrack())
                    .setNegativeButton(R.string.download, (dialog, which) -> downloadTrack())
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Listener tied to one activity and one audio item. A loaded track is handed on together with
     * that item.
     */
    static final class TrackLoadHandler implements TrackLoader.TrackLoadListener {
        final AudioplayerActivity owner;

        final AudioItem item;

        TrackLoadHandler(AudioplayerActivity activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackLoaded(Track t) {
            // Passes on the item kept at construction together with the loaded track.
            AudioplayerActivity.readTrackInfo(owner, item, t);
        }

        @Override
        public final void onError(String msg, int id) {
            // Only ids -3 and -1 store the message in errorMessage. Every other id is dropped
            // without effect.
            switch (id) {
                case -3:
                case -1:
                    owner.errorMessage = msg;
                    break;
            }
        }
    }

    /**
     * Runs on the main thread with the tags read for one item; it drops the previous track and
     * readies this one.
     */
    static final class TrackInfoHandler implements TrackInfoCallback {
        final AudioplayerActivity owner;

        final AudioItem item;

        TrackInfoHandler(AudioplayerActivity activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            owner.removeDialog(3);
            // The previous track is dropped only now, so it keeps playing while the new tags are
            // read.
            AudioplayerActivity.dropPreviousTrack(owner);
            owner.title = item.title;
            // A null result still readies the track. Artist, album and genre are blanked so they
            // do not keep the previous track's values.
            if (ti != null) {
                owner.artist = ti.artist;
                owner.album = ti.album;
                owner.genre = ti.genre;
            } else {
                owner.artist = "";
                owner.album = "";
                owner.genre = "";
            }
            owner.subtitle = "";
            // url is what playTrack and downloadTrack use.
            owner.url = item.url;
            AudioplayerActivity.showTrackInfo(owner);
            owner.trackReady = true;
            AudioplayerActivity.updatePlayButton(owner);
            // showDialog(2) runs only after trackReady is set.
            owner.showDialog(2);
        }
    }

    /**
     * Readies a stream-type track on the calling thread, without any background read.
     */
    static final class StreamTrackReady implements Runnable {
        final AudioplayerActivity owner;

        final AudioItem item;

        StreamTrackReady(AudioplayerActivity activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        /**
         * Readies the track the same way as the track-info callback, but never with metadata. As
         * in that callback, updatePlayButton runs after trackReady is set.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            AudioplayerActivity.dropPreviousTrack(owner);
            owner.title = item.title;
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
            owner.subtitle = "";
            owner.url = item.url;
            AudioplayerActivity.showTrackInfo(owner);
            owner.trackReady = true;
            AudioplayerActivity.updatePlayButton(owner);
            owner.showDialog(2);
        }
    }

    /**
     * Posted to the main thread when reading tags throws; a track readied earlier stays ready.
     */
    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity owner;

        TrackInfoFailure(AudioplayerActivity activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Closes dialog 3 without readying a track.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connection to the cache service; on connect it points the service at the saved cache file.
     */
    private class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the binder that AudioCacheService returns.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // No saved playlist: expand the sample one and save it for the next start.
                PlaylistManager.setActivePlaylist(new Playlist.PlaylistExpander("sample", "audio").build());
                // The arrays give files, titles, descriptions and types; the EXPANDED reply then
                // reaches the else branch below and fills the grid.
                startService(new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, context, PlaylistManager.class)
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            }
            else {
                // Covers both PLAYLIST_LOADED and PLAYLIST_EXPANDED; the grid is refilled from the
                // manager's active playlist, not from the broadcast.
                adapter.show(PlaylistManager.getActivePlaylist().tracks);
            }
        }
    }

    private static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * A separate list, so the grid changes only when show runs again.
         */
        private final List<AudioItem> items = new ArrayList<>();

        void show(List<AudioItem> tracks) {
            items.clear();
            items.addAll(tracks);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels, not density-independent units.
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Each bind sets a new listener for the item at this position, so a recycled view
            // never loads an old track.
            holder.itemView.setOnClickListener(view -> loadTrack(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
