package com.ixroren.djygimut;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to the app's file of
 * that name, and answers with a SAVED, CANCELLED or ERROR local broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Kept apart from AudioCacheService's download notification, which stays while this one ends.
     */
    private static final int NOTIFICATION_ID = 1;
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    /**
     * What the saver and AudioCacheUpdater show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String key = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(key);
        String result = "ERROR";
        if (cancelled)
            result = "CANCELLED";
        else if (cache != null)
        {
            try
            {
                cache.writeTo(getFileStreamPath(key));
                result = "SAVED";
            }
            catch (IOException e)
            { }
        }
        Intent reply = new Intent("com.ixroren.djygimut.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixroren.djygimut.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
