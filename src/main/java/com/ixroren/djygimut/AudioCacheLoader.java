package com.ixroren.djygimut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into an AudioCacheMap, registers it with AudioCacheService
 * under that name, and answers with a LOADED, FILE_NOT_FOUND, ERROR or CANCELLED local broadcast
 * carrying FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String key = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result = "LOADED";
        try
        {
            cache.readFrom(getFileStreamPath(key));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        if (cancelled)
            result = "CANCELLED";
        else if (result.equals("LOADED"))
            AudioCacheService.registerCache(key, cache);
        Intent reply = new Intent("com.ixroren.djygimut.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixroren.djygimut.extra.FILENAME", key);
        reply.putExtra("com.ixroren.djygimut.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixroren.djygimut.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
