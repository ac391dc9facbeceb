/*
 * Runs playlist work one request at a time on the IntentService worker thread. A load reads a
 * stored playlist and checks its age, an expand rebuilds the current playlist with tracks taken
 * from string-array resources, and a save writes a playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static getStatus helpers. Results go out as local broadcasts, and a
 * loaded or expanded playlist is stored in a static field just before its broadcast is sent.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running store
 * or builder so the worker stops and reports the cancellation.
 */
package com.solrovio.lagudennycaknanlosdol;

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
 * Loads, expands and saves playlists on a background thread and reports the outcome through
 * local broadcasts. The last status is kept in shared preferences.
 */
public class Audioplayer_1592924381_5998b29b32_PlaylistManager extends IntentService {

    // Actions the service can handle
    private static final String ACTION_LOAD = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.action.CANCEL";

    // Actions that the service sends out
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.broadcast.ERROR";

    // Extra keys
    private static final String EXTRA_FILENAME = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preference file that holds onto the status
    private final static String PREFERENCE_STATS = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager";
    private final static String PREF_KEY_STATUS = "STATUS";

    /**
     * Shared by every caller in the process; the broadcast helpers write it just before a loaded
     * or expanded playlist is announced, and ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this service instance, so any later load or expand in the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in memory as well as in preferences so onDestroy and the broadcast helpers can read the
     * last status without touching disk.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel reaches whichever store operation is
     * current.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Created anew for each expand; onDestroy and cancel requests call cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1592924381_5998b29b32_PlaylistManager() {
        super("Audioplayer_1592924381_5998b29b32_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone so the write can finish; otherwise an
        // unfinished load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        // Only a builder that is still running or queued needs cancelling.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * We override onStartCommand() to react to cancellation requests, in case a running operation
     * is interrupted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
            // still be busy with an earlier request, so the flags are set here instead of waiting
            // in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Called when a new Intent is handed to this service. This method is
     * invoked on the background thread (not the UI thread).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a one-day limit applies; createLoadIntent passes 0, which
                // turns the age check off.
                final long
                        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing name is reported as ERROR_LOADING without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag wins over the load result: even a playlist that was read
                // successfully is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means stale, missing or failed; the not-loaded broadcast carries
                // whatever status loadPlaylist left behind, such as STALE or NOT_FOUND.
                if (playlist != null) {
                    broadcastPlaylist(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the current playlist, so a load or an earlier expand must
                // have set it first.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before building so error broadcasts can name the playlist even when no
                // new one is produced.
                final String playlistId = currentPlaylist.id;
                // Each extra is a string-array resource id, and a missing extra defaults to 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; only an empty filename turns saving off.
                final boolean
                        saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descs = res.getStringArray(descsResourceId);
                            final String[] types = res.getStringArray(typesResourceId);
                            // The builder starts from the id and name only, so the other playlist
                            // parts are copied over before the tracks are added.
                            playlistExpander.details = currentPlaylist.details;
                            playlistExpander.settings = currentPlaylist.settings;
                            playlistExpander.extras = currentPlaylist.extras;
                            playlistExpander.options = currentPlaylist.options;
                            playlist = playlistExpander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }

                // A builder cancelled while building overrides the built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the expanded playlist, which becomes current only
                    // inside broadcastExpandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    broadcastExpandedPlaylist(playlist);
                    // Saving comes after the broadcast, so listeners hear of the expansion first;
                    // the status then moves through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else if (!cancelled) { // a cancel seen before building was already reported above
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the store and converts it to a Playlist only when it is fresh enough. Otherwise it
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or returns null with
     * no new status when the store ends cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before the read so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return null;

                // Example: with the default one-day limit of 86,400,000 ms, a playlist stored two
                // days ago has age 172,800,000 and is STALE; a future timestamp gives a negative
                // age and is STALE too; with maxAgeMillis 0 any age passes.
                final long age = now - playlistLoader.timestampMillisecs;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service hears of the playlist here, before the loaded broadcast makes it
                    // current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store and then broadcasts either a saved event or an
     * error; a null playlist or a null or empty filename fails without writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // Reached only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved)
            broadcastPlaylistSaved(filename);
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is written through to preferences so it outlives this service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCE_STATS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a receiver that reads the
                // preference after a broadcast sees the status that went with it.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running, and returns UNKNOWN when nothing is stored yet; the stored string must name a
     * PlaylistStatus constant, because valueOf rejects any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCE_STATS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_KEY_STATUS))
                status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, so a status left behind by a service that stopped
     * mid-operation still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return an Intent that can be passed to {@link Context#startService(Intent)} to instruct
     * PlaylistManager to load a playlist from the specified filename, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592924381_5998b29b32_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(Audioplayer_1592924381_5998b29b32_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as in broadcastExpandedPlaylist: set current, then send.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent when loading ends without a playlist, and the status extra tells receivers why.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for every failure and cancellation; the filename and playlist id are added only when
     * known, and the status extra carries the reason.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1592924381_5998b29b32_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The prefix shared by the action and broadcast strings, though not by the extra keys, so
     * receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5998b29b32.PlaylistManager.";
    }
}
