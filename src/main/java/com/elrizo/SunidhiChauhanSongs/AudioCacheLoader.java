/*
 * Loads a saved cache map in the background: each queued intent names a private file, which is
 * read into a fresh AudioCacheMap and, unless cancelled, registered with AudioCacheService under
 * that name. The outcome goes back as a local broadcast whose action ends in the result word and
 * which copies the request's extras, so a receiver can match a reply to its request. The cancel
 * signal is kept in a field so onDestroy can ask the current read to stop.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads one audio cache map file per queued intent and registers the map under
 * its file name. It answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR local broadcast
 * carrying the request extras.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Cancel signal of the latest read; each intent replaces it, so onDestroy can only cancel the
     * newest one.
     */
    private Cancellable task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Builds the reply action by appending the result word, so LOADED gives an action ending in
     * broadcast.LOADED, and copies the request's extras onto it.
     */
    private void sendBroadcast(String result, Intent intent)
    {
        Intent reply = new Intent("com.elrizo.SunidhiChauhanSongs.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Taken once here, because every reply of every intent goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        if (task != null)
            task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FILENAME");
        // A missing or empty name is answered with ERROR without opening any file.
        if ((fileName == null) || (fileName.length() == 0))
        {
            sendBroadcast("ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap();
        // A new signal for each intent, stored in the field so onDestroy can cancel this read.
        task = new CancelSignal();
        try
        {
            map.checkFile(this, fileName, task);
            // checkFile stops reading early when cancelled, so a partly read map is never
            // registered.
            if (task.isCancelled())
            {
                sendBroadcast("CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCacheMap(fileName, map);
            sendBroadcast("LOADED", intent);
        }
        catch (FileNotFoundException e)
        {
            // This catch sits ahead of the IOException one because FileNotFoundException is its
            // subclass, so a missing file is reported apart from other read errors.
            sendBroadcast("FILE_NOT_FOUND", intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sendBroadcast("ERROR", intent);
        }
    }
}
