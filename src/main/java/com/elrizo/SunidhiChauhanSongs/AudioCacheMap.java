/*
 * Keeps the cache entries in a LinkedHashMap in insertion order, so the first entry is the one
 * added earliest and is the one evicted when a put pushes the count past size. Setters create an
 * entry on first use through itemFor, so any setter can add an entry and cause an eviction. Public
 * methods lock the map; merge, saveFile and checkFile lock only around the work on items. saveFile
 * and checkFile use one field order, so a file written by one is read back by the other.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries, keyed by remote URI, oldest first. Holding more entries than its size drops
 * the oldest one, and a downloaded file of a dropped entry is deleted. The map is saved to and read
 * from one of the app's private files.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With size 0, any entry put into this map is evicted by the same put, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder under the shared Music directory where entries without their own path are stored.
     */
    private static final String DIRECTORY_NAME = "SunidhiChauhanSongs";

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Called from setStatus only when the status really changes; null means no listener.
     */
    AudioCacheManager.StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Evicts at most one entry per put, which suffices since one put adds at most one key.
     * Example: size 2 holding A and B; putting C drops A, and if A was downloaded its file is
     * deleted and deleteCallback learns whether the delete worked.
     */
    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        if (items.size() > size) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = oldest.next();

            // Removed from the map before the delete, so the entry is gone even when deleting the
            // file fails.
            oldest.remove();
            if (entry.getValue().downloaded) {
                String path = pathOf(entry.getValue());
                boolean success = new File(path).delete();

                if (deleteCallback != null)
                    deleteCallback.onDeleted(entry.getKey(), path, success);
            }
        }
    }

    /**
     * Returns the existing entry or adds a blank one; adding can evict the oldest entry.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    /**
     * An explicit path wins; an empty one falls back to fileName inside the cache folder, so
     * fileName song.mp3 gives song.mp3 under the folder from getDirectory.
     */
    private String pathOf(CacheItem item) {
        if (item.path != null && item.path.length() > 0)
            return item.path;
        return new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized void setPath(String fromUri, String path) {
        itemFor(fromUri).path = path;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        itemFor(fromUri).fileName = fileName;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /**
     * Repeating the current status notifies nobody. The listener is called while this map's lock
     * is held.
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = itemFor(fromUri);

        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Never returns null: an unknown URI gets a fresh blank item that is not stored in the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);

        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);

        return item != null && item.downloaded;
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);

        // An unknown URI gives an empty string rather than null, as in getPath.
        return (item != null ? item.fileName : "");
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);

        return (item != null ? pathOf(item) : "");
    }

    /**
     * Not synchronized, as it reads no entry.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        return new File(music, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * The URI's file name, numbered ("song-1.mp3") where another entry already uses it.
     */
    public synchronized String createFileName(String fromUri) {
        // Example: if another URI already uses song.mp3, the name becomes song-1.mp3, then
        // song-2.mp3, until no other entry uses it. A name whose only dot is at index 0, such as
        // .mp3, has no extension and becomes .mp3-1.
        String name = AudioCacheService.fileNameOf(fromUri);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");

        for (int i = 1; isFileNameTaken(name, fromUri); i++)
            name = base + "-" + i + extension;
        return name;
    }

    /**
     * The entry of fromUri itself is skipped, so a URI may keep its own earlier name.
     */
    private boolean isFileNameTaken(String fileName, String fromUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    /**
     * Adds the other map's entries; for a key both hold, the other map's entry replaces this one's.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;

        // The other map's entries are copied under its lock and added under this lock, so the two
        // locks are never held together. The CacheItem objects are shared between both maps, and a
        // replaced key keeps its old position in the order.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes every entry to the app's private file. A cancelled save returns without touching the
     * file.
     */
    public void saveFile(Context context, String name, Cancellable cancellable) throws IOException {
        // Entries are serialized into memory under the lock; the file is written after the lock is
        // released.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        synchronized (this) {
            // Format: entry count, then for each entry URI, fileName, path, downloaded, progress
            // and status name, the order checkFile reads.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // A cancel here returns before any file is opened.
                if (cancellable.isCancelled())
                    return;
                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        }
        // Written beside the file and renamed over it, so no half-written map replaces it.
        String tempName = name + ".tmp";

        try (FileOutputStream file = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
        // A cancel after writing, or a failed rename, deletes the temp file; only the failed
        // rename is reported as an error.
        if (cancellable.isCancelled() || !context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(name))) {
            context.deleteFile(tempName);
            if (!cancellable.isCancelled())
                throw new IOException("Unable to replace " + name);
        }
    }

    /**
     * Reads the entries of the app's private file into this map. Throws FileNotFoundException
     * when there is no such file.
     */
    public void checkFile(Context context, String name, Cancellable cancellable) throws IOException {
        // Entries are added one at a time, so after a cancel the ones read so far stay in this
        // map.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            int count = in.readInt();

            // The cancel flag is checked before each entry; a cancel ends the loop, closes the
            // stream and returns normally.
            for (int i = 0; i < count && !cancellable.isCancelled(); i++) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();

                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException for an unknown name, which is not an
                // IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // A file deleted behind the cache's back is no longer cached.
                if (item.downloaded && !new File(pathOf(item)).exists()) {
                    item.downloaded = false;
                    item.status = CacheItem.Status.READY;
                }
                synchronized (this) {
                    // put may evict: a file holding more entries than size keeps only the last
                    // size entries read, and files of dropped downloaded entries are deleted.
                    put(fromUri, item);
                }
            }
        }
    }
}
