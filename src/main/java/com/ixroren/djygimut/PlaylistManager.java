/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static readStatus helpers. The last loaded or expanded playlist lives in a static field
 * shared by every instance; expand builds on it and save writes it out. A cancel intent is handled
 * in onStartCommand on the main thread, where it sets flags that the worker checks between steps.
 */
package com.ixroren.djygimut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds only the "STATUS" key written by saveStatusPref.
     */
    private static final String PREFS_NAME = "com.ixroren.djygimut.Audioplayer_1598067372_4f2bf1840a.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service run; it is replaced after each successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread change its fileState while
     * the worker thread is loading or saving with it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The latest status; it also goes into error broadcasts so receivers can tell why a request
     * failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, it stays true for the rest of this instance's life, so every later load or expand
     * queued to the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Intent extra keys shared by the request intents and the broadcasts.
     */
    static final String filename_extra = "com.ixroren.djygimut.PlaylistManager.extra.FILENAME";
    static final String status_extra = "com.ixroren.djygimut.PlaylistManager.extra.STATUS";
    static final String playlist_id_extra = "com.ixroren.djygimut.PlaylistManager.extra.PLAYLIST_ID";
    static final String files_res_id_extra = "com.ixroren.djygimut.PlaylistManager.extra.FILES_RES_ID";
    static final String titles_res_id_extra = "com.ixroren.djygimut.PlaylistManager.extra.TITLES_RES_ID";
    static final String descriptions_res_id_extra = "com.ixroren.djygimut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String track_types_res_id_extra = "com.ixroren.djygimut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String save_after_expanding_extra = "com.ixroren.djygimut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String max_age_millisecs_extra = "com.ixroren.djygimut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String action_prefix = "com.ixroren.djygimut.Audioplayer_1598067372_4f2bf1840a.PlaylistManager.";
    /**
     * Broadcast actions are built from this longer prefix and the request actions from the same
     * prefix, so the two kinds never share a name.
     */
    private static final String broadcast_prefix = action_prefix + "broadcast.";
    static final String action_load = action_prefix + "action.LOAD";
    static final String action_save = action_prefix + "action.SAVE";
    static final String action_cancel = action_prefix + "action.CANCEL";
    static final String action_expand = action_prefix + "action.EXPAND";
    static final String action_error = broadcast_prefix + "ERROR";
    static final String action_playlist_saved = broadcast_prefix + "PLAYLIST_SAVED";
    static final String action_playlist_loaded = broadcast_prefix + "PLAYLIST_LOADED";
    static final String action_playlist_not_loaded = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    static final String action_playlist_expanded = broadcast_prefix + "PLAYLIST_EXPANDED";

    /**
     * Creates an intent that makes this service perform action LOAD on the given file,
     * accepting a saved file of any age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent();
        intent.setClass(context, PlaylistManager.class);
        intent.setAction(action_load);
        intent.putExtra(filename_extra, filename);
        // Must be put as a long: getLongExtra returns its default, one day, when the stored value
        // has another type, such as an int 0.
        intent.putExtra(max_age_millisecs_extra, 0L);
        return(intent);
    }

    /**
     * Filename and playlist id are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(action_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(status_extra, status.name());
        if (filename != null) {
            intent.putExtra(filename_extra, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(playlist_id_extra, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, after onStartCommand has already
        // seen the same intent.
        if (intent != null) {
            final String action = intent.getAction();

            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(filename_extra);
                // One day is used when the caller gives no limit; 0 or less accepts a file of any
                // age.
                final long max_age = intent.getLongExtra(max_age_millisecs_extra, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, max_age);
                }
                // Check for and handle cancellation
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // We've loaded the playlist unless there was an error
                if (playlist != null) {
                    if (playlist != null) {
                        Intent pl_intent = new Intent();
                        pl_intent.setAction(action_playlist_loaded);
                        pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        pl_intent.putExtra(filename_extra, filename);
                        pl_intent.putExtra(playlist_id_extra, playlist.id);
                        broadcastManager.sendBroadcast(pl_intent);
                    }
                } else {
                    Intent pl_intent = new Intent();
                    pl_intent.setAction(action_playlist_not_loaded);
                    pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader was cancelled or ended FAILED without throwing.
                    pl_intent.putExtra(status_extra, status.name());
                    pl_intent.putExtra(filename_extra, filename);
                    broadcastManager.sendBroadcast(pl_intent);
                }
                return;
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist can't change the playlist
                // partway through the expansion.
                final Playlist current_playlist = currentPlaylist;
                String playlist_id = null;
                if (current_playlist != null) {
                    playlist_id = current_playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // Each resource id defaults to 0 when its extra is absent.
                final int files_res_id = intent.getIntExtra(files_res_id_extra, 0);
                final int titles_res_id = intent.getIntExtra(titles_res_id_extra, 0);
                final int descriptions_res_id = intent.getIntExtra(descriptions_res_id_extra, 0);
                final int track_types_res_id = intent.getIntExtra(track_types_res_id_extra, 0);
                final String filename = intent.getStringExtra(filename_extra);
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it and broadcasts ERROR_SAVING.
                final boolean save_after_expansion = !"".equals(filename) && intent.getBooleanExtra(save_after_expanding_extra, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current_playlist.id);
                    return;
                } else {
                    if (current_playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is seeded with the current playlist's id, source,
                            // tracks, navigator, sectioner and state. addTracks then receives the
                            // four string arrays, read from resources, for files, titles,
                            // descriptions and track types.
                            expander = new Playlist.PlaylistBuilder(current_playlist.id, current_playlist.source);
                            if (expander == null) {
                                playlist = null;
                            }
                            else {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.tracks = current_playlist.tracks;
                                expander.navigator = current_playlist.navigator;
                                expander.sectioner = current_playlist.sectioner;
                                expander.state = current_playlist.state;
                                playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }
                // If cancelled during expansion, don't waste time making and saving playlist, just quit
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                // We've got the playlist expanded...
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (playlist != null) {
                    Intent pl_intent = new Intent();
                    pl_intent.setAction(action_playlist_expanded);
                    pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the current one, so a later save or expand
                    // uses it.
                    currentPlaylist = playlist;
                    pl_intent.putExtra(playlist_id_extra, playlist.id);
                    broadcastManager.sendBroadcast(pl_intent);
                }
                // save the playlist if instructed
                if (save_after_expansion) {
                    // Runs only after the expanded broadcast, so receivers learn of the expansion
                    // before the save finishes.
                    savePlaylist(playlist, filename);
                }
                return;
            } else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current now; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(filename_extra));
                return;
            } else if (action_cancel.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    public static String getActionPrefix() {
        return (action_prefix);
    }

    /**
     * Static access to the shared playlist, usable whether or not the service is running.
     */
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * These read the persisted status rather than the instance field, so they work from any
     * component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    /**
     * UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String status = null;
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            }
        }
        return (status != null ? PlaylistStatus.valueOf(status) : PlaylistStatus.UNKNOWN);
    }
    /**
     * Returns null unless the file loads, isn't cancelled or FAILED, and is young enough. With
     * max_age one day (86,400,000 ms), a file modified 90,000,000 ms before the call is STALE. A
     * future timestamp (negative age) is also STALE. A max_age of 0 or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so time spent loading doesn't count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only use the file if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !(loader.fileState == Playlist.PlaylistFile.FileState.FAILED)) {
                    long age = now - loader.lastModified;
                    if (max_age > 0L && (age < 0L || age > max_age)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                        return (playlist);
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new status as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus the_status) {
        status = the_status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
     * is still busy. The cancel intent is still queued afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.fileState = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent pl_intent = new Intent();
        pl_intent.setAction(action_playlist_saved);
        pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
        pl_intent.putExtra(filename_extra, filename);
        broadcastManager.sendBroadcast(pl_intent);
    }

    @Override
    public void onDestroy() {
        // While saving, the file object is left alone so the write can finish. Otherwise a waiting
        // or running load is marked CANCELLED, and a waiting or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.fileState == Playlist.PlaylistFile.FileState.WAITING
                    || loader.fileState == Playlist.PlaylistFile.FileState.RUNNING)
                    ) {
                loader.fileState = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.buildState == Playlist.PlaylistBuilder.BuilderState.WAITING
                    || expander.buildState == Playlist.PlaylistBuilder.BuilderState.RUNNING
                    ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. On success it sets
     * SAVED and sends the saved broadcast. The save-mode file object replaces loader, so
     * onDestroy's status check is what keeps it from being cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for rejected input and for a caught IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
}
