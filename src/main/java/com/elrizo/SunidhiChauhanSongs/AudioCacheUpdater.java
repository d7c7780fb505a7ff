/*
 * Marks one entry of an audio cache file as downloaded and writes the file back, on the
 * IntentService worker thread, reporting each outcome by local broadcast. A SET_DOWNLOADED request
 * must carry a file name, key and path. The worker runs checkFile on a fresh AudioCacheMap, sets
 * the key's path, downloaded flag and DOWNLOADED status, then saves the map to the same file. Each
 * step has its own cancel signal held in the volatile task field, which onStartCommand cancels
 * from the main thread. onStartCommand also handles the foreground, which onDestroy leaves,
 * sharing the channel and notification id with AudioCacheSaver.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    /**
     * True only after startForeground ran on Android O or later; onDestroy checks it before
     * calling stopForeground.
     */
    private volatile boolean foreground;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Signal of the current checkFile or saveFile step, or null between steps; volatile because
     * the main thread reads it to cancel while the worker reassigns it.
     */
    private volatile Cancellable task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Copies all of the request's extras so a receiver can tell which file and key the cancel
     * belongs to.
     */
    private void sendCancelledBroadcast(Intent intent)
    {
        Intent cancelled = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelled.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Carries the request's extras like the cancel broadcast, and covers both missing input and
     * failed writes.
     */
    private void sendErrorBroadcast(Intent intent)
    {
        Intent error = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            error.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels a step still in progress before teardown, then drops the foreground that
     * onStartCommand may have started.
     */
    @Override
    public void onDestroy()
    {
        if (task != null)
        {
            task.cancel();
            task = null;
        }
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Every success, cancel or read failure leaves through "break handle", skipping the
        // trailing error broadcast; only a missing extra or a failed save falls through to it.
        handle:
        if (intent != null)
        {
            final String action = intent.getAction();
            // Any action other than SET_DOWNLOADED or CANCEL falls through both branches and sends
            // no broadcast at all.
            if ("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.AUDIO_CACHE_FILENAME");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    String key = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.KEY");
                    if ((key != null) && (key.length() > 0))
                    {
                        String path = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.PATH");
                        if ((path != null) && (path.length() > 0))
                        {
                            // Each request starts from a new map, and checkFile runs on the named
                            // file before the entry is set. The signal is kept in a local too, as
                            // onDestroy may clear the field while the task runs.
                            AudioCacheMap map = new AudioCacheMap();
                            Cancellable signal = task = new CancelSignal();
                            try
                            {
                                map.checkFile(this, fileName, signal);
                                // A cancel during checkFile stops before the entry is set, so
                                // nothing is written.
                                if (signal.isCancelled())
                                {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handle;
                                }
                                task = null;
                            }
                            catch (FileNotFoundException e)
                            {
                                // a missing cache file is not an error
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                // A read failure other than a missing file aborts before any
                                // change is saved and sends ERROR.
                                break handle;
                            }
                            // The path, downloaded flag and status are all set on the same key
                            // before the single save that writes them together.
                            map.setPath(key, path);
                            map.setDownloaded(key, true);
                            map.setStatus(key, CacheItem.Status.DOWNLOADED);

                            if ((fileName != null) && (fileName.length() > 0))
                            {
                                // The save gets a new signal, so a cancel sent during this step is
                                // told apart from the finished check.
                                signal = task = new CancelSignal();
                                try
                                {
                                    map.saveFile(this, fileName, signal);
                                    if (signal.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handle;
                                    }
                                    task = null;
                                    Intent saved = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        saved.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(saved);
                                    break handle;
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when the file name, key or path is null or empty, or when the save
                // threw.
                sendErrorBroadcast(intent);
            }
            else if ("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.action.CANCEL".equals(action))
            {
            }
        }
        // The foreground is left in onDestroy, once no more intents wait in the queue.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Each start request posts the same notification id again, so repeated requests update
            // one notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // Handled on the calling thread so the running task sees the cancel. The intent is
            // still queued, but the worker does nothing for CANCEL, and the requests queued before
            // it still run.
            if ((action != null) && action.equals("com.elrizo.SunidhiChauhanSongs.AudioCacheUpdater.action.CANCEL"))
            {
                if (task != null)
                    task.cancel();
            }
        }
        // The base class queues the intent for the worker; a null intent skips the foreground step
        // but still reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
