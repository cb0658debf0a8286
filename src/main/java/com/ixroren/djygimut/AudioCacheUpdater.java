package com.ixroren.djygimut;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks the item KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME, which is no
 * longer the current one, and saves that cache's file. It answers with a SAVED, ERROR or CANCELLED
 * local broadcast carrying KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Kept apart from AudioCacheService's download notification, which stays while this one ends.
     */
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.ixroren.djygimut.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String cacheName = intent.getStringExtra("com.ixroren.djygimut.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixroren.djygimut.extra.KEY");
        String result = "ERROR";
        if (cancelled)
            result = "CANCELLED";
        else
        {
            // A cache still registered in memory is updated too, so that selecting it again keeps
            // the download.
            final File file = getFileStreamPath(cacheName);
            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
            try
            {
                if (cache == null)
                {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.readFrom(file);
                }
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            }
            catch (IOException e)
            { }
        }
        Intent reply = new Intent("com.ixroren.djygimut.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixroren.djygimut.extra.KEY", key);
        reply.putExtra("com.ixroren.djygimut.extra.PATH", intent.getStringExtra("com.ixroren.djygimut.extra.PATH"));
        reply.putExtra("com.ixroren.djygimut.extra.AUTOPLAY", intent.getBooleanExtra("com.ixroren.djygimut.extra.AUTOPLAY", false));
        reply.putExtra("com.ixroren.djygimut.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.ixroren.djygimut.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
