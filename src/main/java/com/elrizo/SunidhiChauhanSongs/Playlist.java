/*
 * Holds a playlist's metadata and its AudioItem tracks, and carries two helpers that each own a
 * private Playlist and hand out copies through copy. PlaylistStore turns its playlist plus a
 * savedAt time into one JSON object in a private file and back. PlaylistExpander fills its
 * playlist from parallel string arrays. Both keep a volatile mode that another thread can set to a
 * cancelled value, and their loops check it between steps so a cancel stops the work early.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist: what it is and its tracks. A PlaylistStore saves and reads it in one of the
 * app's private files; a PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public String playlistId;
    public String kind;
    public String name;
    public String description;
    public String title;
    public String trackType;
    /**
     * Final and owned by this instance; copy appends to it, so copying into a playlist that
     * already has tracks adds to them.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Copies the store's playlist, normally after a read has filled it; the context argument is
     * not used.
     */
    public Playlist(PlaylistStore store, Context context) {
        copy(store.playlist, this);
    }

    /**
     * The track lists stay separate lists but hold the same AudioItem objects.
     */
    private static void copy(Playlist from, Playlist to) {
        to.playlistId = from.playlistId;
        to.kind = from.kind;
        to.name = from.name;
        to.description = from.description;
        to.title = from.title;
        to.trackType = from.trackType;
        to.tracks.addAll(from.tracks);
    }

    public static class PlaylistStore {
        public enum StoreMode {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Volatile because another thread may set CANCELLED while read runs; read checks it
         * between buffers and between tracks.
         */
        public volatile StoreMode mode = StoreMode.PENDING;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long savedAt;
        private final Playlist playlist = new Playlist();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            copy(playlist, this.playlist);
        }

        /**
         * True after a read that was cancelled or found no tracks.
         */
        public boolean isEmpty() {
            // PENDING, RUNNING and FAILED all answer false, so a failed read does not count as
            // empty.
            return mode == StoreMode.CANCELLED || (mode == StoreMode.DONE && playlist.tracks.isEmpty());
        }

        /**
         * Reads the app's private file; FileNotFoundException when there is none. A cancel while it
         * runs leaves the store empty.
         */
        public void read(Context context, String name) throws IOException {
            // A cancel that arrives before read starts makes it return at once, without opening
            // the file.
            if (mode == StoreMode.CANCELLED)
                return;
            mode = StoreMode.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks and stops once a cancel is seen; a 20000-byte file
                // takes chunks of 8192, 8192 and 3616 bytes.
                for (int n; (n = in.read(buffer)) != -1 && mode != StoreMode.CANCELLED; )
                    bytes.write(buffer, 0, n);
                // Returns with mode still CANCELLED and nothing parsed, so isEmpty answers true.
                if (mode == StoreMode.CANCELLED)
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getJSONArray and getLong throw JSONException when their key is missing, which
                // becomes an IOException below; optString with a null fallback leaves absent
                // fields null.
                JSONArray tracks = json.getJSONArray("tracks");

                savedAt = json.getLong("savedAt");
                playlist.playlistId = json.optString("playlistId", null);
                playlist.kind = json.optString("kind", null);
                playlist.name = json.optString("name", null);
                playlist.description = json.optString("description", null);
                playlist.title = json.optString("title", null);
                playlist.trackType = json.optString("trackType", null);
                // Tracks are appended to whatever the list already holds.
                for (int i = 0; i < tracks.length() && mode != StoreMode.CANCELLED; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // A cancel during the loop drops the tracks read so far, so the store reports
                // empty rather than a partial playlist.
                if (mode == StoreMode.CANCELLED)
                    playlist.tracks.clear();
                else
                    mode = StoreMode.DONE;
            }
            catch (IOException e) {
                // FAILED is set before rethrowing; a FileNotFoundException from openFileInput
                // keeps its own type.
                mode = StoreMode.FAILED;
                throw e;
            }
            catch (JSONException e) {
                mode = StoreMode.FAILED;
                throw new IOException("Unreadable playlist " + name, e);
            }
        }

        /**
         * Writes the playlist and the time of writing to the app's private file.
         */
        public void write(Context context, String name) throws IOException {
            // write does not look at a cancel; the mode moves through RUNNING to DONE or FAILED.
            mode = StoreMode.RUNNING;
            try {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();

                // The stored time is taken before the file is opened.
                savedAt = System.currentTimeMillis();
                json.put("savedAt", savedAt);
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and read back as null.
                json.put("playlistId", playlist.playlistId);
                json.put("kind", playlist.kind);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("title", playlist.title);
                json.put("trackType", playlist.trackType);
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                mode = StoreMode.DONE;
            }
            catch (IOException e) {
                mode = StoreMode.FAILED;
                throw e;
            }
            catch (JSONException e) {
                mode = StoreMode.FAILED;
                throw new IOException("Unwritable playlist " + name, e);
            }
        }
    }

    public static class PlaylistExpander implements Cancellable {
        public enum ExpanderMode {
            PENDING, RUNNING, CANCELLED, DONE
        }

        /**
         * Volatile so a cancel from another thread is seen by the loop in setTracks.
         */
        public volatile ExpanderMode mode = ExpanderMode.PENDING;
        /**
         * These four are applied in build, over whatever the copied playlist holds.
         */
        public String name;
        public String description;
        public String title;
        public String trackType;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String playlistId, String kind) {
            playlist.playlistId = playlistId;
            playlist.kind = kind;
        }

        @Override
        public void cancel() {
            mode = ExpanderMode.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return mode == ExpanderMode.CANCELLED;
        }

        /**
         * One track per file, with the title, description and type at the same index.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call keeps CANCELLED; each further call adds more tracks.
            if (mode == ExpanderMode.PENDING)
                mode = ExpanderMode.RUNNING;
            // Every array must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException; with 3 files and 2 titles, index 2 fails.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            // Returns a fresh Playlist on each call; after a cancel it still holds the tracks
            // added before it, so callers check isCancelled.
            Playlist result = new Playlist();

            copy(playlist, result);
            result.name = name;
            result.description = description;
            result.title = title;
            result.trackType = trackType;
            // Skipped when cancelled, so a cancel stays visible after build.
            if (!isCancelled())
                mode = ExpanderMode.DONE;
            return result;
        }
    }
}
