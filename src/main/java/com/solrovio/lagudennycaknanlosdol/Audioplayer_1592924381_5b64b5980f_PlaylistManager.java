/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts carrying the filename, playlist id or
 * status name. Loading reads a stored playlist through a PlaylistStore and checks its age.
 * Expanding rebuilds the current playlist from string-array resources with a PlaylistBuilder and
 * can save the result afterwards. The static currentPlaylist field links these actions, so an
 * expand or save works only on what an earlier load, expand or setCurrentPlaylist left there.
 * Every status change is also written to shared preferences, which the static helpers read back
 * from any context.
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
 * This class handles loading, saving and expanding of playlists.
 */
public class Audioplayer_1592924381_5b64b5980f_PlaylistManager extends IntentService {
	protected static final String PREFIX = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5b64b5980f.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924381_5b64b5980f.PlaylistManager.broadcast.";
	
	protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = PREFIX + "action.SAVE";
    protected static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use their own shorter namespace rather than PREFIX, so senders must use these
	 * constants and not build keys from PREFIX.
	 */
	protected static final String EXTRA_FILENAME = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.STATUS";
	
	/**
	 * Drops the trailing dot of PREFIX; readStatus has to open the same file name to see what
	 * setStatus wrote.
	 */
	protected static final String PREFS_NAME = Audioplayer_1592924381_5b64b5980f_PlaylistManager.PREFIX.substring(0, PREFIX.length() - 1);
	protected static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; error broadcasts include this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for every
	 * intent this instance handles afterwards.
	 */
	private volatile boolean cancelled; 
	
	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate; every broadcast in this class goes through it, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1592924381_5b64b5980f_PlaylistManager() {
		super("Audioplayer_1592924381_5b64b5980f_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we're being destroyed, cancel a running load or save (unless we are saving)
		if (this.status != PlaylistStatus.SAVING) {
             if (this.store != null && (this.store.isLoading() || this.store.isSaving())) {
				this.store.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
				
		// The builder is cancelled whatever the status, so an expansion still running ends when
		// the service is destroyed.
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * CANCEL is handled here on the main thread as the intent arrives, because onHandleIntent
	 * would see it only after the queued work ahead of it had finished. The intent is still passed
	 * to the superclass, so it is queued as well and later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audioplayer_1592924381_5b64b5980f_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
			
				if (this.store != null) {
					this.store.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				
				if (this.builder != null) {
                    this.builder.cancel();
				}
				
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD sets LOADING first; the final status is ERROR_LOADING, CANCELLED_LOADING, or
			// whatever loadPlaylist left.
			if (Audioplayer_1592924381_5b64b5980f_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audioplayer_1592924381_5b64b5980f_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
                // An empty or missing name fails before any store is created; broadcastError omits
                // a null filename from the broadcast.
                if (filename == null || "".equals(filename)) {
					// Require a filename
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					// First try to load the (saved) playlist
					final Playlist playlist = loadPlaylist(
							filename, maxAgeMilliseconds);
					
					// If we, the playlist store or the builder got cancelled, then we bail
					if (this.cancelled || (this.store != null && this.store.isCancelled()) ||
							(this.builder != null && this.builder.isCancelled())) {
						// Cancellation is checked before the result, so a playlist read before the
						// cancel arrived is neither made current nor broadcast.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else  if (playlist != null) {
						if (playlist != null) {
							final Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist, which a later
							// EXPAND or SAVE then uses.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(loadedBroadcast);
						}
					}
					else {
						// Failed to load
						final Intent loadFailedBroadcast = new Intent();
						loadFailedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names why nothing was published, for example STALE when the
						// stored copy is older than the maximum age, or NOT_FOUND when the file is
						// missing.
						loadFailedBroadcast.putExtra(EXTRA_STATUS, status.name());
						loadFailedBroadcast.putExtra(EXTRA_FILENAME, filename);
						
						this.broadcastManager.sendBroadcast(loadFailedBroadcast);
					}
				}
			}
			else if (Audioplayer_1592924381_5b64b5980f_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Needs a current playlist; without one it ends with ERROR_EXPANDING and an error
				// broadcast with neither filename nor id.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Audioplayer_1592924381_5b64b5980f_PlaylistManager.currentPlaylist;
				String playlistId = null;
				
				// Expand the last loaded/expanded playlist
				if (playlist != null) {
					playlistId = playlist.id;
					// All four ids must be supplied: a missing extra becomes 0, which matches no
					// resource, and getStringArray throws Resources.NotFoundException for an
					// unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Filename to save the expanded playlist to
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveNeeded = false;					
					
					// Saving after expansion happens only when SAVE_AFTER_EXPANDING is true;
					// savePlaylist itself rejects a null or empty name with ERROR_SAVING.
					if (!"".equals(filename)) {
						final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
						if (saveAfterExpanding) {
							// Save the playlist after expansion
							saveNeeded = true;
						}
					}					
					
					Playlist newPlaylist = null;
					
					// A cancel seen here skips building entirely; the error broadcast carries the
					// old playlist's id.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;
						
						// Post broadcast
						this.broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// A new builder per expansion, held in the field so onStartCommand and
							// onDestroy can cancel it while addTracks and build run.
							this.builder = new Playlist.PlaylistBuilder(
									playlist.id, playlist.name);
							if (this.builder != null) {
								// Get resources
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy the playlist's settings
                                this.builder.details = playlist.details;
                                // Carries the old playlist's details, settings, extras and options
                                // over to the builder, so only the track list comes from
                                // resources.
                                this.builder.settings = playlist.settings;
                                this.builder.extras = playlist.extras;
								this.builder.options = playlist.options;
								
							    newPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes)
							    		.build();
							}
						}
					}
					
					// Check if we got cancelled
					if (this.builder != null && this.builder.isCancelled()) {
						// Checked after build, so a cancel that arrives during addTracks or build
						// discards whatever build returned.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;
						
						// Post broadcast
						this.broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// The status becomes EXPANDED and AudioService gets the playlist before
						// the broadcast goes out; saving comes last, so listeners may receive a
						// SAVED or error broadcast for the same playlist after EXPANDED.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the playlist to the audio service
                        AudioService.onPlaylistExpanded(newPlaylist);
						
						// Post broadcast
						if (newPlaylist != null) {
							final Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a following SAVE writes
							// the expanded track list.
							currentPlaylist = newPlaylist;
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedBroadcast);
						}
						
						// Save if requested
						if (saveNeeded) {
							// Uses the EXPAND intent's filename; savePlaylist sends its own SAVED
							// or error broadcast and leaves the status at SAVED or ERROR_SAVING.
							this.savePlaylist(newPlaylist, filename);
						}
					}
					else if (!this.cancelled) { // a cancel seen before building was already reported above
						// Reached when resources are unavailable or build returns null without any
						// cancel.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Post broadcast
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Post broadcast
					this.broadcastError(null, null);
				}
			}
			else if (Audioplayer_1592924381_5b64b5980f_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment; with no playlist or
				// no filename, savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audioplayer_1592924381_5b64b5980f_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (Audioplayer_1592924381_5b64b5980f_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
			}
		}
	}	
	
	/**
	 * Load a playlist with the specified filename. If the playlist
	 * is not available, too stale or cannot be read, this method
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// A new store per load, published in the field before reading so a CANCEL arriving
		// mid-read marks this store.
		this.store = new Playlist.PlaylistStore();
		
		if (this.store != null) {
			try {
				// The time is taken before the read, so age is measured from when the load
				// started, not when it finished.
				final long now = System.currentTimeMillis();
                this.store.load(this, filename);
				
				// When the store reports cancelled or failed without throwing, the status is left
				// as it was and null is returned.
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					// Is the current playlist stale ?
					final long age = now - this.store.timestampMillisecs;

					// A maximum of 0 or less accepts any age, and createLoadIntent sends 0.
					// Otherwise the timestamp must not lie in the future and must be within the
					// limit: with the one-day default of 86,400,000 ms, a copy saved 3,600,000 ms
					// ago is FRESH, one saved 90,000,000 ms ago is STALE, and a timestamp after
					// now gives a negative age, which is also STALE.
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {						
						// Fresh enough
						playlist = this.store.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Too stale
						this.setStatus(PlaylistStatus.STALE);						
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error; this catch must
				// come before IOException, its superclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	/**
	 * Save the provided playlist to the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips straight to the error path at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so CANCEL can mark this store; onDestroy leaves stores alone
			// while the status is SAVING.
			this.store = new Playlist.PlaylistStore(playlist);			

			if (this.store != null) {
				try {
					this.store.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					
					
					// This return is what keeps a successful save out of the error path below; an
					// IOException falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	

	/**
	 * Every change is persisted at once, so readStatus in another component sees it without a
	 * reference to this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(PREFS_STATUS_KEY, this.status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored value is current
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * These checks read the persisted value, so they report the last status written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Create a load action Intent, using the provided Context, and with the
	 * specified filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Names this service class explicitly, so startService delivers the intent here.
		Intent loadIntent = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1592924381_5b64b5980f_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Allow stale playlists (i.e. ignore age)
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
        final Intent playbackBroadcast = new Intent();
        playbackBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        playbackBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playbackBroadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(playbackBroadcast);
		
	}
	
	/**
	 * Every error broadcast carries the current status name, which tells receivers which stage
	 * failed, such as ERROR_SAVING or CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent playbackBroadcast = new Intent();
        playbackBroadcast.setAction(BROADCAST_ERROR);
        playbackBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playbackBroadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			playbackBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			playbackBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(playbackBroadcast);
	}	
	
	/**
	 * Get the action prefix for this class.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

}
