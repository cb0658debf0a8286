package com.ixroren.djygimut;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH plus ".part", then moves it to TO_PATH. Every local
 * broadcast it sends (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carries the request's
 * extras, so AudioCacheService matches it by FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private void broadcast(final Intent request, final String result, final String errorMessage)
    {
        Intent reply = new Intent("com.ixroren.djygimut.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (errorMessage != null)
            reply.putExtra("com.ixroren.djygimut.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final File target = new File(intent.getStringExtra("com.ixroren.djygimut.extra.TO_PATH"));
        broadcast(intent, "DOWNLOADING", null);
        // Without OVERWRITE a file already at the target is taken as downloaded.
        if (!intent.getBooleanExtra("com.ixroren.djygimut.extra.OVERWRITE", false) && target.exists())
        {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        final File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ixroren.djygimut.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixroren.djygimut.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                broadcast(intent, "ERROR", "Unacceptable MIME type " + type);
                return;
            }
            final long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most four progress updates a second.
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgressTime >= 250)
                    {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtras(intent);
                        progress.putExtra("com.ixroren.djygimut.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.ixroren.djygimut.extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            if (cancelled)
            {
                temp.delete();
                broadcast(intent, "CANCELLED", null);
            }
            else if (temp.renameTo(target))
                broadcast(intent, "DOWNLOADED", null);
            else
                broadcast(intent, "ERROR", "Unable to write " + target.getPath());
        }
        catch (IOException e)
        {
            temp.delete();
            broadcast(intent, "ERROR", e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A download still running when the service is stopped ends as CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
