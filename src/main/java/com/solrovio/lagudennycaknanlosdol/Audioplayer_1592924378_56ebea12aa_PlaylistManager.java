package com.solrovio.lagudennycaknanlosdol;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.solrovio.lagudennycaknanlosdol.Playlist.PlaylistBuilder;
import com.solrovio.lagudennycaknanlosdol.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands a saved playlist in a separate service thread and broadcasts signals
 * for successful or unsuccessful loading and expansion. Also keeps the playlist status for
 * the entire app, which can be queried through the static status methods.
 *
 * A note about nomenclature. Here, playlist "loading" means loading a saved playlist from
 * storage. To do "expanding" means to rebuild the full playlist from the app's resource
 * arrays. Typically, the unexpanded playlist would be the result of a "load", the full
 * playlist the result of the "expand". This applies to broadcasts and other messaging as well.
 */
public class Audioplayer_1592924378_56ebea12aa_PlaylistManager extends IntentService  {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns this on the worker thread.
	 */
	private volatile PlaylistBuilder playlistExpander; //Object to be cancelled
	private volatile PlaylistStore playlistStore; //Object to be cancelled
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, so cancellation is
	 * seen even before the store or builder exists.
	 */
	private volatile boolean cancelled = false; //Extra fail-safe
	private static final String ACTIONPREFIX = "com.solrovio.lagudennycaknanlosdol.Audioplayer_1592924378_56ebea12aa.PlaylistManager";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the last setStatus value for this instance; other components read the persisted copy
	 * through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_LOAD = ACTIONPREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTIONPREFIX + ".action.CANCEL";
	private static final String ACTION_SAVE = ACTIONPREFIX + ".action.SAVE";
		
	private static final String EXTRA_FILENAME = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTIONPREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.STATUS";
	
	private static final String SHARED_PREFS = "com.solrovio.lagudennycaknanlosdol" + ".Audioplayer_1592924378_56ebea12aa" + ".PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	public Audioplayer_1592924378_56ebea12aa_PlaylistManager() {
		super("Audioplayer_1592924378_56ebea12aa_PlaylistManager");
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a reference to the app's current playlist.
	 * DO NOT MODIFY the returned Playlist in any way. This includes adding or removing tracks. You may
	 * read track data as well as any playlist level data.
	 *
	 * @return the current playlist or null if no current available
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this); //Broadcasts are local within this application's process
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left running so the file is not left half written; only loads and
    	// other store work are cancelled.
    	if ((status != PlaylistStatus.SAVING) && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
    		playlistStore.state = PlaylistStore.State.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }    

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// The intent is null when the system restarts the service after killing it, so that case
    	// is passed straight to the superclass.
    	if (intent != null) {
	        final String action = intent.getAction();
	        // Cancel is handled here, on the main thread, because onHandleIntent runs requests one
	        // at a time and would only see this after the current work ends.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true; //Just to be doubly safe...
	        	if (playlistStore != null) {
	        		//If loading hasn't started yet (playlistStore is null) nothing happens here
	        		playlistStore.state = PlaylistStore.State.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	
	        	stopSelf();
	        }
    	}
    	// Non-cancel intents, and cancel too, are still queued for onHandleIntent by the
    	// superclass.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     * 
     * @param intent the incoming request
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one day limit; createLoadIntent
				// sends 0 instead, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							broadcastLoaded(filename, loadedPlaylist);
						} else {
							// Not-found and stale results both end here; the listener tells them
							// apart by the status extra.
							broadcastNotLoaded(filename);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistToExpandIdentifier = playlistToExpand.id;

					Playlist expandedPlaylist = null;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives true here; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveToFileAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id); 
					} else if (playlistToExpand != null) {
						final Resources resources = this.getResources();

						if (resources != null) {
							playlistExpander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null) {
								// Each extra defaults to 0 when absent, and getStringArray throws
								// for resource id 0, so all four ids must be sent with an expand
								// request.
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.details = playlistToExpand.details;
								playlistExpander.settings = playlistToExpand.settings;
								playlistExpander.extras = playlistToExpand.extras;
								playlistExpander.options = playlistToExpand.options;
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder is checked after building, so a cancel during addTracks or build
					// wins over a non-null result.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandIdentifier);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service is told about the expanded playlist, the one the
							// broadcast below carries.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								// broadcastExpanded also makes the expanded playlist the current
								// one, so a save requested after expanding writes the same
								// playlist.
								broadcastExpanded(expandedPlaylist);
							}
							if (saveToFileAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelled) { //A cancel seen before building was already reported above
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandIdentifier);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current right now, which may be null; savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here, cancelling is handled in onStartCommand()
			}
		}

	}
    
    /**
     * Simple wrapper to load the playlist in a try-catch in order to catch exceptions
     * and keep the PlaylistStore reachable in case it needs to be cancelled.
     * 
     * @param filename filename to load
     * @param maxAgeMillisecs maximum age of the saved playlist, or 0 to skip the age check
     * 
     * @return playlist loaded 
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist loadedPlaylist = null;
    	playlistStore = new PlaylistStore();
    	if (playlistStore != null) {
    		try {
    			final long now = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
    				final long ageMillisecs = now - playlistStore.timestampMillisecs;
    				// A negative age means the saved timestamp is later than now, so the file is
    				// treated as stale. Example: max 86400000, saved 90000000 ms ago, so STALE and
    				// null is returned.
    				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					loadedPlaylist = playlistStore.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH); 
    					
    					AudioService.onPlaylistLoaded(loadedPlaylist);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			// Caught before IOException because FileNotFoundException is its subclass; the
    			// order keeps NOT_FOUND separate from other read errors.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// Starts as true so that a null playlist, or a null or empty filename, falls through to
    	// the error broadcast.
    	boolean errorSaving = true;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		errorSaving = false;
    		setStatus(PlaylistStatus.SAVING);
    		playlistStore = new PlaylistStore(playlist);
    		if (playlistStore != null) {
    			try {
    				playlistStore.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    				errorSaving = true;
    			}
    		}
    	} 
    	if (errorSaving) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null); 
    	}
    }
    
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	// Persisted on every change so getStatus works from any context, not only from this
    	// service instance.
    	storeStatus(KEY_STATUS, newStatus); //Make it external to the application process
    }
   
    private void storeStatus(final String key, final PlaylistStatus value) {
    	final SharedPreferences playlistManagerPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    	if (playlistManagerPreferences != null) {
    		final SharedPreferences.Editor playlistManagerPreferencesEditor = playlistManagerPreferences.edit();
    		if (playlistManagerPreferencesEditor != null) {
    			playlistManagerPreferencesEditor.putString(key, value.name());
    			// commit writes synchronously, so a getStatus right after setStatus sees the new
    			// value; apply would not promise that.
    			playlistManagerPreferencesEditor.commit();
    		}
    	}
    }
    
    /**
     * Gets the status for this entire application. Cache it somewhere if you're making
     * lots of queries!
     * 
     * @param contextWrapper the context used to read the shared preferences
     * 
     * @return the "global" status 
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistManagerPreferences;
    	playlistManagerPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    	if (playlistManagerPreferences != null && playlistManagerPreferences.contains(KEY_STATUS)) {
    		final String statusString = playlistManagerPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws if the stored name is no longer a PlaylistStatus constant, for
    		// instance after an enum rename.
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    
    /**
     * Broadcasts that a playlist was expanded and makes it the current playlist.
     * 
     * @param playlist the fully reconstituted playlist 
     */
    private void broadcastExpanded(final Playlist playlist) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Set before the broadcast so receivers that call getCurrentPlaylist see the new playlist;
    	// it is set even when playlist is null.
    	currentPlaylist = playlist; //Stored before broadcasting it
    	if (playlist != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(intent);
    	}
    }
    
    /**
     * Broadcasts that a playlist was loaded and makes it the current playlist.
     * 
     * @param filename filename loaded
     * @param playlist the loaded playlist
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
    	if (playlist != null) {
    		final Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		currentPlaylist = playlist; //Stored before broadcasting it
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void broadcastNotLoaded(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status from loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, which
    	// explains why nothing was loaded.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename); 
    	localBroadcastManager.sendBroadcast(intent);
	}
    
    private void broadcastSaved(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename); 
    	localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String filename, final String playlistIdentifier) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Receivers use the status to tell cancellation from failure, since both send the same
    	// action.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistIdentifier != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
    	}
    	localBroadcastManager.sendBroadcast(intent);
    }
 
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592924378_56ebea12aa_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the stale check in loadPlaylist, so any saved playlist is accepted whatever
		// its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //Do not check for stale!
		
		return loadIntent;
	}
	
	/**
	 * @return the prefix of this service's action and broadcast names, ending with a dot
	 */
	public static String getActionPrefix() {
		return ACTIONPREFIX + ".";
	}
}
