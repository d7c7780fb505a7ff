/*
 * Downloads one URI per queued intent on the IntentService worker thread over HttpURLConnection,
 * streaming into a .part file beside the target and renaming it into place only on success, so the
 * target never holds a partial download. Every reply is a local broadcast whose action ends in the
 * result word and which carries the request extras, so listeners can tell which download it
 * belongs to. The cancel signal is a field so onDestroy can stop the read loop of the download in
 * progress.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI into TO_PATH, one queued intent at a time. It reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the
 * request extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * Minimum gap between PROGRESS broadcasts; 250 ms allows at most four per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private Cancellable task;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private Intent reply(String result, Intent intent)
    {
        Intent reply = new Intent("com.elrizo.SunidhiChauhanSongs.FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        return reply;
    }

    private void sendError(Intent intent, String message)
    {
        broadcastManager.sendBroadcast(reply("ERROR", intent).putExtra("com.elrizo.SunidhiChauhanSongs.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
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
        String fromUri = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.TO_PATH");
        File target = new File(toPath);

        // DOWNLOADING goes out before the existing-file check, so even a skipped download sends it
        // first.
        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));
        // Without OVERWRITE an existing target is reported DOWNLOADED with no network request.
        if (!intent.getBooleanExtra("com.elrizo.SunidhiChauhanSongs.extra.OVERWRITE", false) && target.exists())
        {
            broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            return;
        }
        task = new CancelSignal();
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elrizo.SunidhiChauhanSongs.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status from 400 up is an error carrying code and message, such as "HTTP 404 Not
            // Found"; the body is not read.
            if (code >= 400)
            {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elrizo.SunidhiChauhanSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list needs lower-case entries to
            // match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            // Starts at 0, so the first chunk always sends a PROGRESS broadcast.
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                // The read comes before the cancel check, so after a cancel at most one more
                // buffer is read and then discarded.
                for (int n; (n = in.read(buffer)) != -1 && !task.isCancelled(); )
                {
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra("com.elrizo.SunidhiChauhanSongs.extra.PROGRESS_BYTES", received)
                                .putExtra("com.elrizo.SunidhiChauhanSongs.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel deletes the partial file and leaves any existing target untouched.
            if (task.isCancelled())
            {
                temp.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            }
            else if (temp.renameTo(target))
                broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            else
                sendError(intent, "Unable to write " + toPath);
        }
        catch (IOException e)
        {
            // Any I/O failure drops the partial file; the exception message becomes ERROR_MESSAGE.
            temp.delete();
            sendError(intent, e.getMessage());
        }
        finally
        {
            // Runs on every exit, including the early error returns above.
            if (connection != null)
                connection.disconnect();
        }
    }
}
