/*
 * Runs queued requests to save an AudioCacheMap, found through AudioCacheService by file name, on
 * the IntentService worker thread, and reports each outcome as a local broadcast. onStartCommand
 * runs on the main thread before a request is queued. On Android O and later it puts the service
 * in the foreground, and it passes a cancel straight to the save in progress. onHandleIntent then
 * saves the map with a fresh cancel signal and broadcasts CANCELLED, SAVED or ERROR, copying the
 * request's extras. The volatile fields are shared by the two threads, and onDestroy cancels any
 * save still held and leaves the foreground.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
    /**
     * Set only on Android O and later, where startForeground is called, so onDestroy calls
     * stopForeground only when the service really went foreground.
     */
    private volatile boolean foreground;
    private static String channelId = "audio_cache";
    /**
     * AudioCacheUpdater uses the same channel and notification id, so both services show and
     * update the same notification.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Signal of the save the worker is running, read on the main thread to cancel it; volatile so
     * a cancel sees the worker's latest assignment.
     */
    private volatile Cancellable task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; low importance with no lights, vibration
        // or badge keeps the saving notice quiet.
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

    @Override
    public void onDestroy()
    {
        // Stops a save still running when the service is torn down, so it does not keep writing
        // after the service is gone.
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
        // A cancel was already handled in onStartCommand; its queued intent saves nothing.
        if ("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A null map means AudioCacheService holds nothing under that name; that case and a null
        // or empty name all end in an ERROR broadcast.
        if ((map != null) && (fileName != null) && (fileName.length() > 0))
        {
            // Kept in a local too, as onDestroy may clear the field while the save runs.
            Cancellable signal = task = new CancelSignal();
            try
            {
                map.saveFile(this, fileName, signal);
                // A cancel shows up only in the signal after saveFile returns, and this check
                // picks CANCELLED over SAVED.
                if (signal.isCancelled()) {
                    Intent cancelled = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        cancelled.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(cancelled);
                }
                else {
                    Intent saved = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        saved.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(saved);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                Intent error = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    error.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(error);
            }
        }
        else
        {
            Intent error = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                error.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(error);
        }
        // The foreground is left in onDestroy, once no more intents wait in the queue.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Each start request posts the notification again under the same id, so repeated
            // requests update one notification.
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
            // A cancel is handled here on the calling thread so it reaches the task already
            // running. Otherwise it would wait in the queue behind that task. Saves queued after
            // that task still run.
            if ((action != null) && action.equals("com.elrizo.SunidhiChauhanSongs.AudioCacheSaver.action.CANCEL"))
            {
                // With no save running the cancel has no effect, and its queued copy is skipped in
                // onHandleIntent.
                if (task != null)
                    task.cancel();
            }
        }
        // The base class queues the intent for onHandleIntent; a null intent skips the foreground
        // step but is still passed on.
        return super.onStartCommand(intent, flags, startId);
    }
}
