/*
 * Keeps one audio cache map current at a time, downloads items into it, and saves and loads it
 * through separate helper services. It talks to those helpers only through in-process broadcasts.
 * Requests arrive as start-command actions or as direct calls from bound clients. Each download is
 * handed to FileDownloader, whose broadcasts update item states, the progress notification and a
 * count of active downloads, and are re-announced as AudioCache broadcasts. A static key-to-map
 * registry is filled before each save and consulted when a load or merge completes. Item changes
 * stamp lastChangeTime, completed saves stamp lastSaveTime, and when the last active download
 * ends, a changed map is saved and the service leaves the foreground.
 */
package com.ixroren.djygimut;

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

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Registered in onCreate, and unregistered and nulled in onDestroy; the null checks there keep
     * a repeated onCreate or onDestroy from registering or unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs of the downloads this service is following. It is created lazily by
     * trackDownload and set back to null whenever a removal empties it, so every reader must
     * accept null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground starts not yet matched by a finished, cancelled or failed download.
     * Each decrement clamps at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Key of the save in progress, or empty when none; null until onCreate registers the saver
     * receiver. Saver results for any other key are ignored.
     */
    private String savingFile;
    /**
     * Key of the selection load in progress, or empty when none; loadCache refuses a second
     * request for the same key while it is set.
     */
    private String loadingFile;
    /**
     * A load requested while a save was running. Only the most recent such request is kept, and
     * the saver receiver starts it once the save reports saved, cancelled or error.
     */
    private String pendingKey = "";
    
    /**
     * Receives every item status change after it has been broadcast; it is checked for null on
     * each call.
     */
    private StatusListener externalStatusListener;

    /**
     * Wall-clock milliseconds of the last completed save and of the last change; hasPendingChanges
     * compares them. Both start at 0, so a fresh service reports no changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    
    /**
     * Static, so map instances outlive a destroyed service and are shared by key within the
     * process; registerCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    
    /**
     * Declared before currentCache so it is already non-null when the field initializer below
     * passes it to the map constructor; Java runs instance initializers in textual order.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(final String fileName, final String path, boolean deleted)
        {
            // A failed deletion is reported as an error broadcast whose message names the path,
            // built from the localized unable_to_delete_file string.
            if (deleted)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Empty until selectCache sets it. It is the default key for save and load commands and the
     * cache file name attached to each download request.
     */
    String currentCacheKey = "";
    
    /**
     * Created at construction so the item accessors work before onCreate; onCreate replaces it if
     * it is null or the shared EMPTY map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    
    /**
     * Every item status change passes through here, so this is what makes hasPendingChanges true
     * and later lets saveIfChanged write the map.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, state);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * Set in onCreate; every broadcast sent and received by this service stays inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Accepts results only for the key in savingFile, so results of a save superseded by a later
     * startSaver for another key are dropped. Saved, cancelled and error outcomes each clear
     * savingFile and then start the deferred load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixroren.djygimut.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // save complete
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSave(fileName);
                    // Must be cleared before the loadCache call below, which would otherwise see a
                    // save still running and just defer the key again.
                    savingFile = "";
                    // start pending load
                    if (pendingKey != null && pendingKey.length() > 0)
                    {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }

            }
            else if ("com.ixroren.djygimut.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // save cancelled
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // start pending load
                    if (pendingKey != null && pendingKey.length() > 0)
                    {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.ixroren.djygimut.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // save error
                    broadcastError();
                    savingFile = "";
                    // start pending load
                    if (pendingKey != null && pendingKey.length() > 0)
                    {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra marks a load whose map is to be merged into the current one and
     * whose file is then removed. Such results never touch loadingFile, while plain loads are
     * matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixroren.djygimut.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.ixroren.djygimut.extra.MERGE_AND_DELETE", false))
                    {
                        // cache loaded to merge, then delete
                        if (mergeCache(fileName))
                        {
                            // A successful merge changes the current map, so stamping
                            // lastChangeTime makes the next saveIfChanged write it under the
                            // current key.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(loadingFile))
                    {
                        // cache loaded
                        selectCache(fileName, true);
                        // A deferred request for the key that just finished loading is dropped, so
                        // the next completed save does not reload it.
                        if (fileName.equals(pendingKey))
                            pendingKey = "";
                        // Selecting the loaded map, with the old current entries merged in, counts
                        // as a change, so the following saveIfChanged persists the combined
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast as cache loaded
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixroren.djygimut.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    // load cancelled
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.ixroren.djygimut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge load, a missing file is recorded under a notfound_ preference;
                // markNotFound ignores a null or empty name.
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixroren.djygimut.extra.MERGE_AND_DELETE", false))
                {
                    // cache file not found
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile))
                {
                    // load error
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixroren.djygimut.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
                // Errors of merge loads are ignored; only the tracked selection load reports an
                // error and is cleared.
                if (!intent.getBooleanExtra("com.ixroren.djygimut.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadingFile))
                    {
                        // load error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * fileName is the cache key that was current when the download was requested, since
     * requestDownload sends currentCacheKey in that extra. An event is applied to the current map
     * when that key still matches, or when the current map also holds the same source URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.ixroren.djygimut.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentCacheKey));
            
            // Records the path as pending even if the request came from elsewhere, but does not
            // raise activeDownloads; the set ignores duplicates.
            if ("com.ixroren.djygimut.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        ((isCurrent || currentCache.hasItem(fromPath))))
                {
                    final String path = intent.getStringExtra("com.ixroren.djygimut.extra.TO_PATH");
                    currentCache.setState(fromPath, CacheItem.ItemState.DOWNLOADING);
                    trackDownload(fromPath);
                    broadcastDownloading(fromPath, path);
                }
            }
            if ("com.ixroren.djygimut.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrent || currentCache.hasItem(fromPath))
                    {
                        final String path = intent.getStringExtra("com.ixroren.djygimut.extra.TO_PATH");
                        currentCache.setFlag(fromPath, true);
                        currentCache.setState(fromPath, CacheItem.ItemState.DOWNLOADED);
                        // A PendingIntent that has been cancelled throws CanceledException on
                        // send. The exception is swallowed so the bookkeeping and broadcast below
                        // still run.
                        if (intent.getBooleanExtra("com.ixroren.djygimut.extra.AUTOPLAY", false))
                        {
                            // send autoplay intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixroren.djygimut.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                { }
                            }
                        }
                        // Must be computed before the removal below, because afterwards
                        // isPending(fromPath) would be false and the counter would never drop.
                        boolean wasPending = (isCurrent || isPending(fromPath));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromPath, path);
                        // Only downloads this service follows lower the counter. When it reaches
                        // zero, a changed map is saved and the foreground state ends; true also
                        // removes the notification.
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also true when fileName is null; startCacheUpdater then does nothing,
                    // because it needs a non-empty cache name, key and path. When the download
                    // belonged to another cache and the current map also holds the URI, both maps
                    // get updated.
                    if (!isCurrent)
                    {
                        // update the audio cache the download was started for
                        final String path = intent.getStringExtra("com.ixroren.djygimut.extra.TO_PATH");
                        startCacheUpdater(fileName, fromPath, path, intent);
                    }
                }
            }
            else if ("com.ixroren.djygimut.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrent || currentCache.hasItem(fromPath)))
                {
                    // Missing extras default to 0, and both values are cast to int for
                    // setProgress, whose first argument is the maximum. contentText keeps the part
                    // after the last slash, falling back to the last backslash. For example, to =
                    // "/music/cache/track.mp3" gives pos 12 and "track.mp3"; a path with neither
                    // separator stays whole.
                    long progress = intent.getLongExtra("com.ixroren.djygimut.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixroren.djygimut.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.ixroren.djygimut.extra.TO_PATH");
                    String contentText = "";
                    if (to != null)
                    {
                        contentText = to;
                        int pos = contentText.lastIndexOf('/');
                        if (pos < 0)
                            pos = contentText.lastIndexOf('\\');
                        if (pos >= 0)
                            contentText = to.substring(pos + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the ongoing foreground notification
                    // is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            else if ("com.ixroren.djygimut.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrent || currentCache.hasItem(fromPath)))
                {
                    // No AudioCache broadcast announces the cancel itself. The pending set and
                    // counter are handled as in the DOWNLOADED branch.
                    currentCache.setState(fromPath, CacheItem.ItemState.CANCELLED);
                    if (isCurrent || isPending(fromPath))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixroren.djygimut.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromPath = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrent || currentCache.hasItem(fromPath)))
                {
                    currentCache.setState(fromPath, CacheItem.ItemState.ERROR);
                    // A message from the downloader is sent in the FILE extra of the AudioCache
                    // ERROR broadcast; without one, broadcastError sends an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.ixroren.djygimut.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixroren.djygimut.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixroren.djygimut.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (isCurrent || isPending(fromPath))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater started by startCacheUpdater; KEY is the download's source
     * URI, and PATH is where it was stored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixroren.djygimut.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // audio cache updated
                final String key = intent.getStringExtra("com.ixroren.djygimut.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.ixroren.djygimut.extra.PATH");
                    if (intent.getBooleanExtra("com.ixroren.djygimut.extra.AUTOPLAY", false))
                    {
                        // send autoplay intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixroren.djygimut.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce)
                            { }
                        }
                    }
                    // A key still pending means the downloader receiver skipped its bookkeeping,
                    // because the current map neither matched nor held the URI, so the counter is
                    // lowered here instead. Otherwise only the broadcast goes out, and DOWNLOADED
                    // may be heard twice for the same URI.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.ixroren.djygimut.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.ixroren.djygimut.extra.KEY");
                // Cancel and error only settle the pending set and the counter; no broadcast is
                // sent for them.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixroren.djygimut.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.ixroren.djygimut.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O, a notification must name an existing channel, so the audio_cache channel
        // used by getNotificationBuilder is created first; creating it again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // must create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces null or the shared EMPTY placeholder with a real map before the status listener
        // is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            // need to create actual cache
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here rather than in the field initializer, because statusChangeListener is
        // declared after currentCache and is still null when that initializer runs.
        currentCache.statusListener = statusChangeListener;

        if (downloaderReceiver == null)
        {
            // create file downloader receiver
            IntentFilter filter = new IntentFilter("com.ixroren.djygimut.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixroren.djygimut.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixroren.djygimut.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixroren.djygimut.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixroren.djygimut.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            // create cache saver receiver
            IntentFilter filter = new IntentFilter("com.ixroren.djygimut.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixroren.djygimut.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixroren.djygimut.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile become empty strings only once their receivers are
                // registered, so loadCache and startSaver compare against a live state.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // create cache loader receiver
            IntentFilter filter = new IntentFilter("com.ixroren.djygimut.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixroren.djygimut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixroren.djygimut.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixroren.djygimut.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // create cache updater receiver
            IntentFilter filter = new IntentFilter("com.ixroren.djygimut.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixroren.djygimut.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixroren.djygimut.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no helper result reaches a service being torn down.
        // savingFile is also cleared before saveIfChanged, so a save of the current key already in
        // progress does not block the final one.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache is still set; startSaver registers the map in the static
        // registry, which keeps it reachable after the reference below is dropped.
        saveIfChanged();
        
        if (currentCache != null)
        {
            // Detached so the map, which may live on in the registry, no longer calls back into
            // this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The START and SET_ITEM actions only get the service started and change nothing; unknown
        // actions fall through the same way.
        String command = intent.getAction();
        if (command.equals("com.ixroren.djygimut.AudioCache.action.START"))
        {
            // do nothing
        }
        else if (command.equals("com.ixroren.djygimut.AudioCache.action.SAVE_CACHE"))
        {
            String key = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentCacheKey; if both are empty,
            // saveCache and loadCache return without doing anything.
            if ((key == null || key.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0)
                key = currentCacheKey;
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // completed save.
            boolean onlyIfModified = intent.getBooleanExtra("com.ixroren.djygimut.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfModified || hasPendingChanges())
                saveCache(key);
        }
        else if (command.equals("com.ixroren.djygimut.AudioCache.action.LOAD_CACHE"))
        {
            String key = intent.getStringExtra("com.ixroren.djygimut.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0)
                key = currentCacheKey;
            loadCache(key);
        }
        else if (command.equals("com.ixroren.djygimut.AudioCache.action.SET_ITEM"))
        {
            // do nothing
        }
        else if (command.equals("com.ixroren.djygimut.AudioCache.action.DOWNLOAD"))
        {
            // A missing FROM_URI makes requestDownload return false. Its boolean result is
            // discarded here, so callers learn outcomes only from broadcasts.
            final String path = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
            requestDownload(path,
                    intent.getBooleanExtra("com.ixroren.djygimut.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixroren.djygimut.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixroren.djygimut.extra.AUTOPLAY_INTENT"));
        }
        else if (command.equals("com.ixroren.djygimut.AudioCache.action.DELETE"))
        {
            // The result is discarded, so callers hear of a deletion only through DELETED or ERROR
            // broadcasts, and not at all when the file was already missing.
            final String fromPath = intent.getStringExtra("com.ixroren.djygimut.extra.FROM_URI");
            deleteItem(fromPath);
        }

        // START_NOT_STICKY: after killing the process, the system does not restart the service
        // unless start requests are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    // Implementation methods

    static int defaultCacheSize()
    {
        // Passed to every AudioCacheMap this service constructs.
        return 1024;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and shared. Each caller sets its own content text, but other values set
        // earlier, such as the progress bar from the PROGRESS handler, stay on the builder for
        // later notifications.
        if (notificationBuilder == null)
        {
            // create notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackDownload(final String path)
    {
        // An ArraySet, so tracking the same path twice, once in requestDownload and again on its
        // DOWNLOADING broadcast, keeps one entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(path);
    }

    private boolean mergeCache(final String key)
    {
        // An empty key is refused, and so is merging the current key into itself.
        if (key == null || key.length() == 0 || key.equals(currentCacheKey))
            return false;
        
        // merge current cache into specified cache
        AudioCacheMap cache = AudioCacheService.getCache(key);
        // Nothing happens unless a map is registered under key when the merge result arrives;
        // otherwise the result is false and no file is touched.
        if (cache != null)
        {
            boolean hasCache = false;
            if (cache != null)
            {
                // bind cache
                cache.deleteListener = deleteListener;
                cache.statusListener = statusChangeListener;
                // The merge runs from the current map into the loaded one. The loaded map then
                // becomes current but is registered under currentCacheKey, not under key. Example:
                // with current key "a" and a merge of "b", b's map absorbs a's entries and serves
                // as "a", while file "b" is deleted and flagged not found.
                if (cache != currentCache && currentCache != null)
                    cache.merge(currentCache);
                currentCache = cache;
                hasCache = true;
                registerCache(currentCacheKey, currentCache);
            }
    
            // delete merged cache file
            File cacheFile = getFileStreamPath(key);
            String cachePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists())
            {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                {
                    @Override
                    public final void onResult(boolean deleted) {
                    }
                }).execute(cachePath);
            }
            markNotFound(this, key);
            // The registry entry for key is also dropped, so a later getCache(key) returns null
            // and selectCache would build a new empty map.
            if (key != null && key.length() > 0 && cacheRegistry != null)
                cacheRegistry.remove(key);
            return hasCache;
        }
    
        return false;
    }

    /**
     * Makes the map registered under key current. With no registered map, a new empty one is
     * created, registered and requested from the loader, and the old current map is not merged
     * into it. Otherwise the listeners are rebound and, when merge is true, the old entries are
     * merged in first. currentCacheKey changes in both cases.
     */
    final void selectCache(final String key, boolean merge)
    {
        // merge existing cache with target cache
        AudioCacheMap cache = AudioCacheService.getCache(key);
        if (cache == null)
        {
            // does not exist, create new cache map
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCache(key, currentCache);
            loadCache(key);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            // merge current cache into specified cache
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentCacheKey = key;
    }

    /**
     * A null cache removes the key; an empty or null key is ignored.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        // add cache to registry
        if (key != null && key.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (cache != null)
                    cacheRegistry.put(key, cache);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    public static AudioCacheMap getCache(String key)
    {
        // Null for an empty key or before anything has been registered.
        return (key != null && key.length() > 0 && cacheRegistry != null) ? (cacheRegistry.get(key)) : null;
    }

    final void broadcastStatusChange(final String fileName, final CacheItem.ItemState state) {
        // status changed
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out by its enum name, so receivers must compare against ItemState names.
        intent.putExtra("com.ixroren.djygimut.extra.STATUS", state.name());
        intent.putExtra("com.ixroren.djygimut.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        // loaded
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        // cancelled
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSave(final String fileName) {
        // saved
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fileName, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FROM_URI", fileName);
        intent.putExtra("com.ixroren.djygimut.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromPath, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FROM_URI", fromPath);
        intent.putExtra("com.ixroren.djygimut.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromPath, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FROM_URI", fromPath);
        intent.putExtra("com.ixroren.djygimut.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixroren.djygimut.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        // error
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixroren.djygimut.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixroren.djygimut.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // error
        Intent intent = new Intent();
        intent.setAction("com.ixroren.djygimut.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no message and an empty FILE extra, even where the caller knows which file
        // failed.
        intent.putExtra("com.ixroren.djygimut.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasPendingChanges()
    {
        // Example: a change stamped at 5000 after a save completed at 4000 gives true; once a
        // later save completes at 6000, it is false again.
        return (lastChangeTime > lastSaveTime);
    }

    final void loadCache(final String key)
    {
        // An empty key, or a repeat of the load already in progress, is ignored.
        if (key == null || key.length() == 0 || key.equals(loadingFile))
            return;
        // A load asked for during a save waits for it; the saver receiver starts it.
        if (savingFile != null && savingFile.length() > 0)
        {
            pendingKey = key;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixroren.djygimut.extra.FILENAME", key);
        loadingFile = key;
        startService(intent);
        // If this load was the deferred one, it is no longer pending.
        if (key.equals(pendingKey))
            pendingKey = "";
    }

    /**
     * Saves the current map under key whether or not anything changed; change state is checked
     * only by callers such as the SAVE_CACHE command.
     */
    final void saveCache(final String key)
    {
        // start cache saver
        startSaver(key, currentCache);
    }

    /**
     * Saves under currentCacheKey only when a change is newer than the last completed save; with
     * an empty key, startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            startSaver(currentCacheKey, currentCache);
        }
    }

    /**
     * Static so it can be called with any context; apply writes the preference asynchronously.
     */
    private static void markNotFound(final Context context, final String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(final String key, final AudioCacheMap cacheMap)
    {
        // A second request for the key already being saved is ignored. A request for another key
        // replaces savingFile, so only that later save's result is acted on.
        if (key == null || key.length() == 0 ||
                cacheMap == null ||
                key.equals(savingFile))
            return;
        // start saver service
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // make cache available in static registry for the saver
        registerCache(key, cacheMap);
        // put cache filename in extras
        intent.putExtra("com.ixroren.djygimut.extra.FILENAME", key);
        // set saving file name
        savingFile = key;
        // On Android O and later, this starts AudioCacheSaver as a foreground service, which then
        // has to call startForeground promptly.
        ContextCompat.startForegroundService(this, intent);
    }

    // mark an item of another cache file as downloaded
    private void startCacheUpdater(final String cacheFileName, final String key, final String path, final Intent source)
    {
        // Does nothing unless all three strings are non-empty. All extras of the downloader
        // broadcast, autoplay ones included, are copied first, and then the cache name, key and
        // path are set on top.
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty())
        {
            Intent intent = new Intent("com.ixroren.djygimut.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null)
                intent.putExtras(source.getExtras());
            intent.putExtra("com.ixroren.djygimut.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.ixroren.djygimut.extra.KEY", key);
            intent.putExtra("com.ixroren.djygimut.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void startForegroundNotification(final Notification notification)
    {
        // Counted per call, so each started download needs one matching finish, cancel or error
        // before the service leaves the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Cache item operations

    public final boolean requestDownload(final String fromPath, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent)
    {
        // Returns true when the path is already downloading, its file is already on disk, or a
        // download was started. Returns false for an empty path, no cache or no connection. Only
        // a download that is started moves the service to the foreground.
        if (isPending(fromPath))
            // already downloading
            return true;
        // Stays false when the path is empty, there is no current map, or there is no connection;
        // in those cases nothing is changed.
        boolean pending = false;
        if (currentCache != null && fromPath != null && fromPath.length() > 0)
        {
            // An item marked cached whose file has been removed from disk falls through and is
            // downloaded again.
            if (!overwrite && currentCache.isCached(fromPath))
            {
                // file exists and overwrite not requested
                String path = currentCache.getItemFilePath(fromPath);
                if (new File(path).exists())
                {
                    currentCache.setState(fromPath, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromPath, path);
                    return true;
                }
            }
            // The service enters the foreground before the download starts. The counter is raised
            // here and lowered by the downloader or updater result for this path.
            if (NetworkChecker.isConnected())  {
                // move to foreground service to ensure completion
                startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
                // queue download
                currentCache.setState(fromPath, CacheItem.ItemState.QUEUED);
                // Creates the cache directory if needed; mkdirs just returns false when it already
                // exists.
                new File(currentCache.getDirectory()).mkdirs();
                String tempPath = currentCache.getTempPath(fromPath);
                currentCache.setTempPath(fromPath, tempPath);
                // start file download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixroren.djygimut.extra.FROM_URI", fromPath);
                // TO_PATH is the item's final file path; the temp path computed above is stored on
                // the item but is not sent to the downloader.
                intent.putExtra("com.ixroren.djygimut.extra.TO_PATH", currentCache.getItemFilePath(fromPath));
                intent.putExtra("com.ixroren.djygimut.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixroren.djygimut.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver later tell whether this cache is still current, and
                // which cache file the updater must change if it is not.
                intent.putExtra("com.ixroren.djygimut.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                intent.putExtra("com.ixroren.djygimut.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ixroren.djygimut.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.ixroren.djygimut.extra.OVERWRITE", overwrite);
                // Responses typed text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixroren.djygimut.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // remember we are downloading
                trackDownload(fromPath);
                pending = true;
            }
        }
        return pending;
    }

    /**
     * Returns false when nothing is being followed or when path is null.
     */
    final boolean isPending(final String path)
    {
        return (pendingDownloads != null && path != null && pendingDownloads.contains(path));
    }

    public final boolean downloadItem(final String fromPath)
    {
        // Plain download: no overwrite and no autoplay.
        return requestDownload(fromPath, false, false, null);
    }

    public final boolean deleteItem(final String fromPath)
    {
        // Requires a current map, a non-empty path, a connection reported by NetworkChecker and an
        // item marked cached; otherwise it returns false and changes nothing. True is returned as
        // soon as these hold, before any background deletion finishes.
        if (currentCache != null &&
                fromPath != null && fromPath.length() > 0 &&
                NetworkChecker.isConnected() &&
                currentCache.isCached(fromPath))
        {
            final String path = currentCache.getItemFilePath(fromPath);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // perform background delete
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public final void onResult(boolean deleted) {
                            // On success, the cached flag is cleared and the item is reset to
                            // READY before DELETED is broadcast; on failure, the item is left as
                            // it was.
                            if (deleted)
                            {
                                currentCache.setFlag(fromPath, false);
                                currentCache.setState(fromPath, CacheItem.ItemState.READY);
                                broadcastDeleted(fromPath, path);
                            }
                            else
                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so the item is reset at once and no broadcast is
                    // sent.
                    currentCache.setFlag(fromPath, false);
                    currentCache.setState(fromPath, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(final String fromPath)
    {
        // After onDestroy, currentCache is null, so this and the accessors below fall back to an
        // empty item, false or an empty string.
        if (currentCache != null)
            return currentCache.getItem(fromPath);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(final String fromPath)
    {
        if (currentCache != null)
            return currentCache.hasItem(fromPath);
        else
            return false;
    }

    public final boolean isCached(final String fromPath)
    {
        if (currentCache != null)
            return currentCache.isCached(fromPath);
        else
            return false;
    }

    public final String getItemFilePath(final String fromPath)
    {
        if (currentCache != null)
            return currentCache.getItemFilePath(fromPath);
        else
            return "";
    }

    public final String getItemFileName(final String fromPath)
    {
        if (currentCache != null)
            return currentCache.getItemFileName(fromPath);
        else
            return "";
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }

    public final void setItemState(final String key, final CacheItem.ItemState state)
    {
        // Setters are silently ignored when there is no current map.
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    public final void setItemProgressState(final String key, int progress, final CacheItem.ItemState state)
    {
        if (currentCache != null)
            currentCache.setProgressState(key, progress, state);
    }

    public final void setItemProgress(final String key, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    public final void setItemFlag(final String key, boolean flag)
    {
        if (currentCache != null)
            currentCache.setFlag(key, flag);
    }

}
