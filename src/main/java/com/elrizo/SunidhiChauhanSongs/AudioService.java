/*
 * Plays one track at a time through a single MediaPlayer: each PLAY releases the current player,
 * builds a new one and prepares it asynchronously, starting playback once it is prepared. The URL
 * of the started track is remembered so that, on completion, the track after it in the static
 * playlist can be found and played. The service is started, not bound, and START_NOT_STICKY keeps
 * the system from recreating it after its process is killed.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track it is started with (PLAY, with the track's URL and the path or URL to play) and,
 * when a track ends, the next track of the playlist the playlist manager handed it. STOP stops.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Static, as the playlist manager hands it on whether or not the service runs.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    private String playingUrl;

    /**
     * Both hooks only replace the playlist reference; the next completion uses whichever list was
     * stored last.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null ? intent.getAction() : null);

        if ("com.elrizo.SunidhiChauhanSongs.AudioService.action.PLAY".equals(action)) {
            String url = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.URL");
            String path = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH");

            // Without PATH the URL itself is given to the player.
            play(url, path != null ? path : url);
        }
        else if ("com.elrizo.SunidhiChauhanSongs.AudioService.action.STOP".equals(action)) {
            stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String url, String source) {
        // The earlier player is released first, so two tracks never play at once.
        stop();
        playingUrl = url;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        try {
            player.setDataSource(source);
            player.prepareAsync();
        }
        catch (IOException e) {
            e.printStackTrace();
            // A failed setDataSource leaves no player, and playingUrl still names the failed
            // track.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Read once into a local, since the static field can be replaced from another thread.
        Playlist current = playlist;

        stop();
        if (current != null) {
            // Searches by URL for the finished track; the last track, or a URL not in the list,
            // ends playback. Example: tracks A, B, C with A finished plays B. The next track is
            // always played from its URL.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                if (current.tracks.get(i).url.equals(playingUrl)) {
                    AudioItem next = current.tracks.get(i + 1);

                    play(next.url, next.url);
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
