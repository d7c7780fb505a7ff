/*
 * Keeps a per-file map of downloaded audio items, starts downloads and saves or loads that map
 * through separate services, and reports changes as local broadcasts. Calls such as download or
 * removeCachedFile change the current cacheMap, and its status listener stamps lastChangeTime. The
 * save path (startSaver, the saver receiver and markSaved) compares that stamp with lastSaveTime
 * to decide whether a save is still owed. Downloads run in a FileDownloader service whose
 * broadcasts return to FileDownloaderReceiver; each download started here raises activeDownloads
 * and holds the service in the foreground until the count falls back to zero. A static registry
 * shared by all instances holds maps by filename, so a map loaded under another name can be found
 * through getCacheMap, and results for a file other than the current one go to an updater service.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * The value handed to each AudioCacheMap constructor in this class; getDefaultCacheSize
	 * exposes the same value to the rest of the package.
	 */
	private static final int CACHE_SIZE = 1024;
    static int getDefaultCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Private preferences file and key prefix used by markNotFound: a filename f is stored as the
     * key notfound_ followed by f, set to true.
     */
    private static final String SHARED_PREF_NAME = "AudioCacheService";
    private static final String SHARED_PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Set in onCreate; every broadcast and receiver registration below goes through it, so nothing
     * may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the file the active cacheMap belongs to, empty until setCurrentFile runs. Downloader
     * broadcasts carrying this name are treated as belonging to the current map.
     */
    String currentFilename = "";
    /**
     * Static, so registered maps outlive any single service instance and are shared with static
     * helpers such as getCacheMap. It is created lazily by registerCacheMap and stays null until
     * the first registration. A ConcurrentHashMap rejects null keys and values, which is why
     * registerCacheMap removes an entry instead of putting null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose downloads are in flight. The set is kept null instead of empty, so an idle
     * service holds no set and every reader checks for null first.
     */
    private Set<String> pendingKeys;
    /**
     * Count of downloads that put the service in the foreground; raised in
     * startForegroundNotification and lowered in onDownloadFinished.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastSaveTime, saveStartTime and lastChangeTime are wall-clock milliseconds; lastChangeTime
     * greater than lastSaveTime means the map has unsaved changes.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Name of the save in progress, or empty. startSaver refuses a second save for the same name
     * until a saver broadcast clears it; onCreate sets it from null to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. loadCache drops requests for this name until a
     * loader broadcast clears it; onCreate sets it from null to empty.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save ends. The saver receiver runs and clears it, and
     * loadCache clears it when the same name is loaded directly.
     */
    private String pendingLoadFilename = "";
    private AudioCacheManager.StatusListener listener;
    /**
     * Callback handed to each AudioCacheMap, so deletes performed by the map are reported as
     * DELETED or, on failure, as ERROR with a readable message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The map all item calls act on. The initializer sets the delete callback but not
     * statusListener, which onCreate attaches. setCurrentFile and mergeCacheMap replace it and
     * onDestroy nulls it, which is why every accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
    /**
     * Runs on every item status change. It stamps lastChangeTime so the next saveIfChanged writes
     * the map, broadcasts STATUS_CHANGE with the status name and URI, then forwards to listener
     * when one is set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            markChanged(AudioCacheService.this);
            Intent intent = new Intent();

            intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.STATUS", status.name());
            intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Creates the set on first use. Adding a URI already present has no effect, so a key is held
     * once however often it is added.
     */
    private void addPendingKey(String fromUri) {
        if (pendingKeys == null)
            pendingKeys = new ArraySet<>();
        pendingKeys.add(fromUri);
    }

    /**
     * Drops the set once it empties, restoring the null-means-idle state that isPending relies on.
     */
    private void removePendingKey(String fromUri) {
        if (pendingKeys != null) {
            pendingKeys.remove(fromUri);
            if (pendingKeys.isEmpty())
                pendingKeys = null;
        }
    }

    /**
     * Every call raises the count, while startForeground keeps a single notification under one id;
     * the count, not the notification, decides when the foreground state ends.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count; at zero it saves the map if changed and leaves the foreground, removing
     * the notification. The clamp at zero stops a finish for a download not counted here from
     * pushing the count negative and delaying a later stop. Example: two downloads give 2; the
     * first finish gives 1 and keeps the notification; the second gives 0, then saves and stops.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so progress updates change only text and progress on the same
     * builder. The channel id audio_cache must match the channel created in onCreate on Android O
     * and later, and setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash only when the
     * path has no forward slash. Examples: a/b/song.mp3 gives song.mp3, c:\x\y.mp3 gives y.mp3,
     * and a path ending in a slash gives the empty string, as null does.
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        } else {
            int i = path.lastIndexOf('/');
            if (i < 0)
                i = path.lastIndexOf('\\');
            return (i >= 0 ? path.substring(i + 1) : path);
        }
    }

    /**
     * False for a null URI or when nothing is pending, so a null URI never reaches contains.
     */
    private boolean isPending(String fromUri) {
        return pendingKeys != null && fromUri != null ? pendingKeys.contains(fromUri) : false;
    }

    /**
     * Starts the loader service for a non-empty filename unless that same name is already loading.
     * loadingFilename stays set until a loader broadcast for it clears it, so repeated requests in
     * the meantime are dropped. A direct load also satisfies a waiting load of the same name.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Saves the current map under the given name; startSaver ignores an empty name and a save
     * already running for that name.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    /**
     * A null map unregisters the name; a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records in private preferences that the named cache file is gone; apply writes
     * asynchronously. Empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SHARED_PREF_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting the saver, so getCacheMap returns it for that name while
     * the save runs. saveStartTime is taken here, before the saver begins, so markSaved later
     * counts only the changes made up to this moment.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(filename, map);
            intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Hands a finished download that belongs to another cache file to the updater service. All
     * extras of the downloader broadcast are copied first, so the autoplay extras go along, and
     * the three explicit extras after them overwrite any of the same name. Nothing starts if the
     * filename, URI or path is empty.
     */
    static void startUpdaterService(AudioCacheService service, String filename, String fromUri, String toPath, Intent intent) {
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null)
                updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.KEY", fromUri);
            updaterIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH", toPath);
            ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    // Takes over a cache map loaded for merging, deletes its file and marks it as gone.
    static boolean mergeCacheMap(AudioCacheService service, String filename) {
        // A file cannot be merged into itself as the current file. The call also needs a map
        // registered under the name; otherwise it returns false and nothing changes.
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap srcMap = getCacheMap(filename);

            if (srcMap != null) {
                // The listeners move to the loaded map because it is about to become cacheMap;
                // without them its status changes would no longer be stamped or broadcast.
                srcMap.deleteCallback = service.deleteListener;
                srcMap.statusListener = service.statusListener;
                // merge is called on the loaded map with the current one, then the loaded map
                // replaces it and is registered under the current filename.
                if (srcMap != service.cacheMap && service.cacheMap != null)
                    srcMap.merge(service.cacheMap);
                service.cacheMap = srcMap;
                registerCacheMap(service.currentFilename, service.cacheMap);
                // The merged file lives among the app's private files. It is deleted in the
                // background and the result is ignored, while markNotFound and the registry
                // removal take effect at once.
                File file = service.getFileStreamPath(filename);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onFinished(boolean success) {}
                    });

                    deleteTask.execute(path);
                }
                markNotFound(service, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * With no map registered under the name, a new empty map becomes current and the loader
     * starts. When the loader reports LOADED for the current name, this method runs again with
     * merge set and picks up whatever map is registered by then. With a registered map, that map
     * gets this service's listeners and becomes current; merge is called on it with the previous
     * map only when asked and when the two are different objects.
     */
    void setCurrentFile(String filename, boolean mergeFromPrevious) {
        AudioCacheMap newMap = getCacheMap(filename);

        if (newMap == null) {
            cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            newMap.deleteCallback = deleteListener;
            newMap.statusListener = statusListener;
            if (mergeFromPrevious && cacheMap != null && newMap != cacheMap)
                newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        // Set after the map swap; the loader receiver compares incoming names with this field.
        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 ms and a save started at 1500 ms leave lastSaveTime at 1500 after
     * SAVED. Since 1000 > 1500 is false, no save starts; a further change at 1600 makes the test
     * true again.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Timestamps are in milliseconds and the comparison is strict. A change made in the same
        // millisecond as the save started counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The item setters below forward to the current map and do nothing when it is null, as it is
     * after onDestroy.
     */
    public void updateProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public void setItemDownloaded(String fromUri, boolean isDownloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, isDownloaded);
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fromUri, progress, status);
    }

    /**
     * Empty string when no map exists.
     */
    public String getCachePath() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * The broadcasts go through LocalBroadcastManager and so reach only receivers in this app
     * process; each carries CATEGORY_DEFAULT.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no error text is available.
     */
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already present, so a caller waiting for a download still
     * gets an answer.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from the status listener and after loads and merges; a map change reaches disk
     * through saveIfChanged only if it passes through here.
     */
    static void markChanged(AudioCacheService service) {
        service.lastChangeTime = System.currentTimeMillis();
    }

    static void markSaved(AudioCacheService service) {
        // The save holds the changes made before it started; later ones are still unsaved.
        service.lastSaveTime = service.saveStartTime;
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight returns true without starting a second download.
        if (isPending(fromUri))
            return true;
        // Returns false when there is no map or the URI is null or empty.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists; a missing file falls through
            // and is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);

                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline, the item status is left untouched and false is returned.
            if (NetworkChecker.isAvailable()) {
                // QUEUED is set first, so the status listener stamps a change and broadcasts it
                // before the download starts.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The directory is created if missing, and the file name is fixed in the map
                // before getPath is read, so the path sent to the downloader is the one the map
                // will report.
                File dir = new File(cacheMap.getDirectory());

                dir.mkdirs();
                String fileName = cacheMap.createFileName(fromUri);

                cacheMap.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY", autoplay);
                // The current filename travels with the request and returns in the downloader's
                // broadcasts; the receiver uses it to tell whether a result belongs to the current
                // map or must go to the updater.
                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.SunidhiChauhanSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Enters the foreground and raises activeDownloads before the downloader starts,
                // then records the key so duplicate requests are refused. The finish paths in the
                // receivers lower the count again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingKey(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Plain download with no overwrite and no autoplay.
        return download(fromUri,  false, false, null);
    }

    @Override
    public boolean removeCachedFile(String fromUri) {
        // Returns false unless a map exists, the URI is non-empty, the network is reported
        // available and the item is marked downloaded. Once those hold it returns true, before any
        // background delete has finished.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isDownloaded(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);

            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onFinished(boolean success) {
                            // This runs when the background delete ends, so it updates the map the
                            // path came from, even when cacheMap has changed or been cleared since.
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    });
                    deleteTask.execute(toPath);
                } else {
                    // The file is already gone, so the entry is reset at once without a delete.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // Falls back to CacheItem.empty() when no map exists, so callers do not get null.
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        else
            return false;
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fromUri);
        else
            return false;
    }

    @Override
    public String getItemPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        else
            return "";
    }

    @Override
    public String getItemFileName(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFileName(fromUri);
        else
            return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, the map's status listener and
        // the four receivers. Each receiver is registered only while its field is null, so
        // registration happens once per instance, and onDestroy unregisters and clears each in
        // turn.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id audio_cache must match
        // getNotificationBuilder. The channel has low importance and no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared EMPTY map is replaced, so item calls act on a
        // real map. The status listener is attached here because the field initializer sets only
        // the delete callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the in-progress name here lets the first save after creation start.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clearing the in-progress name here lets the first load after creation start.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action; START and SET_ITEM do nothing. For save and load, a missing or
        // empty FILENAME falls back to the current filename.
        String action = intent.getAction();

        if (action.equals("com.elrizo.SunidhiChauhanSongs.AudioCache.action.START")) {
        }
        else if (action.equals("com.elrizo.SunidhiChauhanSongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save; without it the save always starts.
            if (!(intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()))
                saveCache(filename);
        }
        else if (action.equals("com.elrizo.SunidhiChauhanSongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        }
        else if (action.equals("com.elrizo.SunidhiChauhanSongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.elrizo.SunidhiChauhanSongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

            download(fromUri, intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.OVERWRITE", false), intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY", false), intent.getParcelableExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.elrizo.SunidhiChauhanSongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

            removeCachedFile(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast touches the map being torn down.
        // A last save is then started if needed, and the listeners are detached because the map
        // may stay in the static registry and would otherwise keep calling into this destroyed
        // service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Turns downloader broadcasts into map updates and this service's own broadcasts. A broadcast
     * is handled when its cache filename matches currentFilename or when the current map already
     * holds the URI, and each finish path for a pending download removes the key and calls
     * onDownloadFinished.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

                // DOWNLOADING moves the item to that status and records the key, so a repeat
                // request is refused while the download runs.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingKey(fromUri);
                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH");

                        // The downloaded flag and status are set before autoplay fires and before
                        // the DOWNLOADED broadcast goes out.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                        }
                        // Read before removePendingKey, because removing the key makes isPending
                        // false.
                        boolean pending = (isCurrentFile || isPending(fromUri));

                        removePendingKey(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (pending)
                            onDownloadFinished();
                    }
                    // A result for another cache file goes to the updater to be recorded in that
                    // file, even when the current map also held the URI and was updated above.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH");

                        startUpdaterService(AudioCacheService.this, filename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

                // Progress only refreshes the shared notification under the foreground id, with
                // the file's name as text; the byte counts arrive as long and are passed as int.
                // The map is not touched.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.elrizo.SunidhiChauhanSongs.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.elrizo.SunidhiChauhanSongs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH");
                    String fileName = (toPath != null ? fileNameOf(toPath) : "");
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)size, (int)progress, false);
                    Notification notification = builder.build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

                // Sets status CANCELLED; the count falls only for the current file or a pending
                // key.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        removePendingKey(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    // Sets status ERROR, then sends an ERROR broadcast with the downloader's
                    // message when it has one, or the generic broadcast when it does not.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (isCurrentFile || isPending(fromUri)) {
                        removePendingKey(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the save named in savingFilename and ignores all others. Every outcome clears
     * savingFilename and then runs any waiting load. Only SAVED calls markSaved, so after a cancel
     * or error the changes stay unsaved and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    markSaved(AudioCacheService.this);
                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.elrizo.SunidhiChauhanSongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * With MERGE_AND_DELETE set, LOADED goes to mergeCacheMap, FILE_NOT_FOUND records the name as
     * gone and ERROR is ignored. Without it, cancel, not-found and error results matter only for
     * the load in progress, and LOADED only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        if (mergeCacheMap(AudioCacheService.this, filename)) {
                            markChanged(AudioCacheService.this);
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // setCurrentFile runs again with merge set, so the registered map becomes
                        // current and receives this service's listeners. markChanged follows, so
                        // the resulting map is saved later.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        markChanged(AudioCacheService.this);
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.MERGE_AND_DELETE", false);

                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service started for downloads of other cache files. SAVED
     * sends autoplay when asked and reports DOWNLOADED, while cancel and error send no broadcast
     * and only release the key. Each branch lowers activeDownloads only when the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH");

                    if (intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.SunidhiChauhanSongs.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                    }
                    // Read before the key is removed. DOWNLOADED goes out either way; only a
                    // pending key also ends a counted download.
                    boolean pending = isPending(fromUri);

                    removePendingKey(fromUri);
                    if (pending) {
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            if ("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingKey(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingKey(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
        }
    }
}
