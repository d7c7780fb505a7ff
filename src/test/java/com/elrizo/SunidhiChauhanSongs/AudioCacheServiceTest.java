/*
 * Drives AudioCacheService under Robolectric against a local HTTP song server. Each helper service
 * it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) is handed on by
 * hand through Host.runNext. Results are checked through the service's cacheMap, the
 * AudioCacheManager its binder returns, and local broadcasts recorded by Host.Broadcasts. Each
 * test begins with a fresh broadcast manager, a service pointed at cache.dat and an empty list of
 * started services. The order in which tests run helpers must match the order in which the service
 * starts them.
 */
package com.elrizo.SunidhiChauhanSongs;

import static com.elrizo.SunidhiChauhanSongs.Host.app;
import static com.elrizo.SunidhiChauhanSongs.Host.idle;
import static com.elrizo.SunidhiChauhanSongs.Host.runNext;
import static com.elrizo.SunidhiChauhanSongs.Host.url;
import static com.elrizo.SunidhiChauhanSongs.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the action and extra names; start builds AC + "action." + name, and extras are E
     * + name.
     */
    static final String P = "com.elrizo.SunidhiChauhanSongs.";
    static final String E = P + "extra.";
    static final String AC = P + "AudioCache.";

    HttpServer server;
    AudioCacheService service;
    Host.Broadcasts cache;

    @Before
    public void setUp() throws Exception {
        Host.resetBroadcasts();
        // Two served paths: an audio/mpeg body of 8 bytes and an HTML page; any other path, such
        // as /missing.mp3, answers 404.
        server = Host.songServer("/song.mp3", "audio/mpeg", "la la la", "/page", "text/html", "<p>");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The load test passes true here and then runs an AudioCacheLoader; this setup passes
        // false.
        service.setCurrentFile("cache.dat", false);
        // Drops whatever creation and setup started, so runNext and nextService in a test see only
        // what that test starts.
        Host.clearStartedServices();
        cache = new Host.Broadcasts(AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE", AC + "broadcast.DELETED",
                AC + "broadcast.SAVED", AC + "broadcast.LOADED", AC + "broadcast.CANCELLED", AC + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Registers null under cache.dat, since the next test's service uses the same file name.
        AudioCacheService.registerCacheMap("cache.dat", null);
    }

    /**
     * Hands one action intent straight to onStartCommand, with at most one extra, a String or a
     * Boolean. It then runs the main looper so posted work and broadcasts are done before the
     * caller checks.
     */
    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(AC + "action." + action);
        if (value instanceof String)
            intent.putExtra(E + extra, (String) value);
        else if (value != null)
            intent.putExtra(E + extra, (Boolean) value);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Writes a one-byte kept.mp3 into the cache directory and records it for the URL as downloaded
     * with status DOWNLOADED. A test thus gets a cached entry without downloading.
     */
    private File cachedFile(String uri) throws Exception {
        File file = new File(service.getCachePath(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        service.cacheMap.setPath(uri, file.getPath());
        service.cacheMap.setDownloaded(uri, true);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        String uri = url(server, "/song.mp3");
        // A one-element array lets the anonymous receiver store the download notification it finds
        // at each FileDownloader progress broadcast.
        Notification[] progress = new Notification[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
                progress[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});

        start("DOWNLOAD", "FROM_URI", uri);
        // Straight after the DOWNLOAD action the item is only QUEUED; the file exists only once
        // the FileDownloader started for it has run.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        runNext(FileDownloader.class);

        // Checks through the AudioCacheManager a bound client would get, not the service object.
        AudioCacheManager client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(client.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getCacheItem(uri).status);
        assertEquals("song.mp3", client.getItemFileName(uri));
        assertEquals("la la la", new String(Files.readAllBytes(new File(client.getItemPath(uri)).toPath())));
        assertEquals(client.getItemPath(uri), cache.last("DOWNLOADED").getStringExtra(E + "TO_PATH"));
        // The progress maximum is the served body's length: "la la la" is 8 bytes.
        assertEquals(8, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The finished download starts a save of cache.dat, run here so the SAVED reply names that
        // file.
        runNext(AudioCacheSaver.class);
        assertEquals("cache.dat", cache.last("SAVED").getStringExtra(E + "FILENAME"));

        // A second request for a cached URL answers true, broadcasts ALREADY_IN_CACHE and starts
        // no service, and the service has left the foreground.
        assertTrue(client.downloadFile(uri));
        idle();
        assertNotNull(cache.last("ALREADY_IN_CACHE"));
        assertNull(nextService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void aPageOrAMissingSongIsAnError() throws Exception {
        // A 200 reply typed text/html and a 404 must both end in ERROR, with no file left at the
        // item's path.
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            String uri = url(server, path);
            service.downloadFile(uri);
            runNext(FileDownloader.class);
            // Drops the services the failed download started, so the next pass's runNext meets its
            // FileDownloader first.
            Host.clearStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertEquals(uri, cache.last("ERROR").getStringExtra(E + "FILE"));
            assertNotNull(cache.last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        }
        // Exactly one ERROR broadcast for each of the two URLs.
        assertEquals(2, cache.actions().stream().filter("ERROR"::equals).count());
    }

    @Test
    public void deletesACachedSong() throws Exception {
        File file = cachedFile("http://host/kept.mp3");
        start("DELETE", "FROM_URI", "http://host/kept.mp3");
        // The delete isn't done when start returns, so the test polls for DELETED.
        waitFor(() -> cache.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached("http://host/kept.mp3"));

        // a delete that ends after the service is gone still clears its map's entry
        File again = cachedFile("http://host/kept.mp3");
        // Keeps a reference to the map, because after onDestroy the entry must still be cleared in
        // it.
        AudioCacheMap map = service.cacheMap;
        service.removeCachedFile("http://host/kept.mp3");
        service.onDestroy();
        waitFor(() -> !map.isDownloaded("http://host/kept.mp3"));
        assertFalse(again.exists());
    }

    @Test
    public void savesTheMapAndLoadsItBack() throws Exception {
        // A change that makes the map need saving; progress 5 is checked again after the reload.
        service.setItemProgressStatus("http://host/a.mp3", 5, CacheItem.Status.CANCELLED);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runNext(AudioCacheSaver.class);
        assertNotNull(cache.last("SAVED"));
        // With ONLY_IF_CHANGED and nothing changed since the SAVED reply, no saver is started.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(nextService());

        // a change made before the SAVED reply comes is saved again
        start("SAVE_CACHE", null, null);
        Intent save = nextService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.setItemStatus("http://host/c.mp3", CacheItem.Status.QUEUED);
        idle();
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNotNull(nextService());

        AudioCacheService.registerCacheMap("cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.cacheMap.setStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        // Passing true starts an AudioCacheLoader for cache.dat, whose entries, such as a's
        // progress 5, must show in the second service.
        next.setCurrentFile("cache.dat", true);
        runNext(AudioCacheLoader.class);
        assertEquals("cache.dat", cache.last("LOADED").getStringExtra(E + "FILENAME"));
        assertEquals(5, next.getCacheItem("http://host/a.mp3").progress);

        // A file that was never written ends in an ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "none.dat");
        runNext(AudioCacheLoader.class);
        assertNotNull(cache.last("ERROR"));
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        // old.dat holds old.mp3 and a QUEUED kept.mp3, while the live map holds new.mp3 and a
        // downloaded kept.mp3. After the merge all three are present and kept.mp3 is still cached,
        // so the old QUEUED entry does not replace it.
        AudioCacheMap old = new AudioCacheMap();
        old.setFileName("http://host/old.mp3", "old.mp3");
        old.setStatus("http://host/kept.mp3", CacheItem.Status.QUEUED);
        old.saveFile(app(), "old.dat", new CancelSignal());
        service.cacheMap.setFileName("http://host/new.mp3", "new.mp3");
        cachedFile("http://host/kept.mp3");

        // MERGE_AND_DELETE also removes old.dat, which the test polls for at the end.
        app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(E + "FILENAME", "old.dat").putExtra(E + "MERGE_AND_DELETE", true));
        runNext(AudioCacheLoader.class);
        assertEquals("old.mp3", service.getItemFileName("http://host/old.mp3"));
        assertEquals("new.mp3", service.getItemFileName("http://host/new.mp3"));
        assertTrue(service.isCached("http://host/kept.mp3"));
        assertNotNull(cache.last("LOADED"));
        waitFor(() -> !app().getFileStreamPath("old.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String uri = url(server, "/song.mp3");
        service.downloadFile(uri);
        // The download was queued while cache.dat was current; switching to new.dat before it runs
        // must not send its result into new.dat.
        service.setCurrentFile("new.dat", false);
        runNext(FileDownloader.class);
        // Switching files started an AudioCacheLoader, and the finished download started an
        // AudioCacheUpdater, in that order.
        runNext(AudioCacheLoader.class);
        runNext(AudioCacheUpdater.class);
        assertEquals(uri, cache.last("DOWNLOADED").getStringExtra(E + "FROM_URI"));
        AudioCacheMap written = new AudioCacheMap();
        written.checkFile(app(), "cache.dat", new CancelSignal());
        assertTrue(written.isDownloaded(uri));

        Host.clearStartedServices();
        Host.Broadcasts updater = new Host.Broadcasts(P + "AudioCacheUpdater.broadcast.ERROR");
        // A SET_DOWNLOADED request with no KEY extra is refused with a single AudioCacheUpdater
        // ERROR broadcast.
        app().startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app(), AudioCacheUpdater.class)
                .putExtra(E + "AUDIO_CACHE_FILENAME", "cache.dat").putExtra(E + "PATH", "/x.mp3"));
        runNext(AudioCacheUpdater.class);
        assertEquals(1, updater.received.size());
    }

    @Test
    public void aCancelledSaveEndsCancelled() throws Exception {
        service.saveCache("cache.dat");
        Intent request = nextService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, request).create().get();
        Intent cancel = new Intent(P + "AudioCacheSaver.action.CANCEL").putExtra(E + "FILENAME", "cache.dat");
        Thread worker;
        // Holding the map's monitor keeps the saver's worker blocked inside saveFile, so the
        // CANCEL arrives while a save is running.
        synchronized (service.cacheMap) {
            worker = new Thread(() -> saver.onHandleIntent(request));
            worker.start();
            // Waits until the worker is blocked with saveFile at the top of its stack, not merely
            // started.
            while (worker.getState() != Thread.State.BLOCKED || !worker.getStackTrace()[0].getMethodName().contains("saveFile"))
                Thread.sleep(5);
            // Delivered through onStartCommand, as the system would, while the save still waits.
            saver.onStartCommand(cancel, 0, 2);
        }
        worker.join();
        // The queued CANCEL is then handled in turn, as the IntentService worker would after the
        // save.
        saver.onHandleIntent(cancel);
        waitFor(() -> cache.last("CANCELLED") != null);
        // The cancelled save broadcasts CANCELLED, no SAVED, and leaves no cache.dat.
        assertNull(cache.last("SAVED"));
        assertFalse(app().getFileStreamPath("cache.dat").exists());
    }

    /** An updater whose worker waits in its save until the test lets it go on. */
    public static class HeldUpdater extends AudioCacheUpdater {
        /**
         * Counted down when the worker reaches openFileOutput, so the test knows the save has
         * begun.
         */
        static CountDownLatch saving;
        /**
         * The worker waits on this before opening the file; the test counts it down to let the
         * save finish.
         */
        static CountDownLatch release;

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            saving.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * A SET_DOWNLOADED request for held.dat whose KEY names the update and whose PATH is "/" +
     * key.
     */
    private static Intent update(String key) {
        return new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(E + "AUDIO_CACHE_FILENAME", "held.dat")
                .putExtra(E + "KEY", key).putExtra(E + "PATH", "/" + key);
    }

    /** Starts an update and waits until the worker holds in its save. */
    private static void holdUpdate(AudioCacheUpdater updater, String key, int startId) throws Exception {
        // New latches for each hold, since a latch that has reached zero cannot be reused.
        HeldUpdater.saving = new CountDownLatch(1);
        HeldUpdater.release = new CountDownLatch(1);
        updater.onStartCommand(update(key), 0, startId);
        assertTrue(HeldUpdater.saving.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aCancelEndsOnlyTheRunningUpdateAndSoDoesADestroy() throws Exception {
        Host.Broadcasts updates = new Host.Broadcasts(P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.CANCELLED");
        ServiceController<HeldUpdater> controller = Robolectric.buildService(HeldUpdater.class).create();
        // Update a is held in its save while b queues behind it; the CANCEL must end only a, and
        // the service must not stop itself while b waits.
        holdUpdate(controller.get(), "a", 1);
        controller.get().onStartCommand(update("b"), 0, 2);
        controller.get().onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 3);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        HeldUpdater.release.countDown();
        waitFor(() -> updates.last("SAVED") != null);
        assertEquals("a", updates.last("CANCELLED").getStringExtra(E + "KEY"));
        assertEquals("b", updates.last("SAVED").getStringExtra(E + "KEY"));

        // Destroying the service while c is held must end c with CANCELLED.
        holdUpdate(controller.get(), "c", 4);
        controller.destroy();
        HeldUpdater.release.countDown();
        waitFor(() -> "c".equals(updates.last("CANCELLED").getStringExtra(E + "KEY")));
    }

    @Test
    public void theOldestEntryGoesOverTheMapSize() throws Exception {
        // A map limited to one entry, registered under small.dat so the service uses it after
        // switching to that file.
        AudioCacheMap small = new AudioCacheMap(1, null);
        AudioCacheService.registerCacheMap("small.dat", small);
        service.setCurrentFile("small.dat", false);
        File file = cachedFile("http://host/kept.mp3");

        // A second entry pushes out the older kept.mp3: its file is deleted, its entry is dropped,
        // and DELETED names it.
        service.setItemStatus("http://host/next.mp3", CacheItem.Status.QUEUED);
        idle();
        assertFalse(file.exists());
        assertFalse(service.hasItem("http://host/kept.mp3"));
        assertEquals("http://host/kept.mp3", cache.last("DELETED").getStringExtra(E + "FROM_URI"));
        AudioCacheService.registerCacheMap("small.dat", null);
    }
}
