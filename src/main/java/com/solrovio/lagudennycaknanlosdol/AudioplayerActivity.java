/*
 * Loading the playlist is a chain of round trips. onCreate asks the manager to load,
 * playlistReceiver answers a loaded or missing playlist by asking it to expand, and the expanded
 * broadcast fills the list. Selecting a track resets the per-track fields, which the static
 * helpers and the loader callbacks later read and update on the main thread. AudioCacheService is
 * bound only from onStart to onStop, so cacheService is null outside that window and before the
 * connection arrives. Every use of it checks for null or sits behind a control that is enabled
 * only while it is set.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A player screen. It loads its playlist through its PlaylistManager, expands it from its
 * resource arrays and lists the tracks; a tap selects a track and shows its title and cover art.
 * Play and Stop go to AudioService, Info shows the track's tags (dialog 2, with dialog 3 as the
 * progress while they are read), and one control downloads, cancels or deletes the track's copy
 * in AudioCacheService.
 * <p>
 * This is the screen of Audioplayer_1592924378_56ebea12aa_PlaylistManager; the other screens
 * subclass it and override the methods that name their manager, arrays, files and helpers.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Per-track fields for the info dialog; getTrackInfoText reads them in this order against
     * R.array.track_info_labels, so that array needs at least six labels in the same order.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    /**
     * Reset to false by selectTrack; while it is true, showTrackInfo shows dialog 2 straight away
     * instead of reading the tags again.
     */
    boolean infoLoaded;
    /**
     * selectTrack compares it with the track's URL and skips the picture request when they match.
     */
    String failedThumbnailKey;

    /** What the download control does for the selected track. */
    private static final int DOWNLOAD = 0;
    private static final int CANCEL = 1;
    private static final int DELETE = 2;
    /**
     * Indexed by the action codes above, so its order must stay DOWNLOAD, CANCEL, DELETE.
     */
    private static final int[] DOWNLOAD_LABELS = {
            R.string.button_download, R.string.button_cancel, R.string.button_delete};

    ListView trackList;
    ProgressBar progressBar;
    ImageView coverView;
    TextView titleView;
    Button playButton;
    Button stopButton;
    Button infoButton;
    Button downloadButton;
    /**
     * Null until dialog 2 is first created; kept so updateTrackInfo can change its text
     * afterwards.
     */
    AlertDialog infoDialog;

    /**
     * Replaced by showTracks; list positions index straight into it, so it must keep the order of
     * the adapter rows.
     */
    List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the first tap; Play and Info stay disabled while it is null.
     */
    AudioItem selectedItem;
    AudioCacheService cacheService;
    /**
     * AudioLoader runs every request on one static single-thread executor, so requests from any
     * screen are handled one after another.
     */
    final AudioLoader audioLoader = new AudioLoader();
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered from onCreate to onDestroy rather than with the start/stop pair, so a load or
     * expansion that finishes while the screen is stopped still reaches it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Built with the same prefix as the filter in onCreate, so each subclass reacts only
            // to its own manager's broadcasts.
            String prefix = getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                // A playlist that loaded is still expanded from the resource arrays before it is
                // shown.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing saved yet: an empty playlist is made current and expanded.
                setCurrentPlaylist(new Playlist.PlaylistBuilder(getPlaylistFileName(),
                        getTitle().toString()).build());
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // The expanded playlist is read from the manager's current playlist, not from the
                // intent.
                showTracks(getCurrentPlaylist());
            } else if ((prefix + "ERROR").equals(action)) {
                // Without this the progress bar would stay up after a failure; the list stays as
                // it was.
                hideProgress(AudioplayerActivity.this);
                Toast.makeText(AudioplayerActivity.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Every cache broadcast (status change, downloaded, deleted, error...) may change what the
     * download control does for the selected track.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateControls(AudioplayerActivity.this);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked; AudioCacheService must return a ServiceBinder from
            // onBind.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The screen's cache file name is handed over before updateControls queries the
            // service about the selected track.
            cacheService.selectFile(getCacheFileName());
            // The download control can only be enabled from here on, now that cacheService is set.
            updateControls(AudioplayerActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /* ------------------- what the subclasses name for themselves ------------------- */

    Intent createPlaylistLoadIntent(String filename) {
        // These hooks name this screen's manager, resources and helpers; a subclass overrides all
        // of them together so that intents, broadcasts and files stay consistent.
        return Audioplayer_1592924378_56ebea12aa_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Used as the target class of the EXPAND intent.
     */
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1592924378_56ebea12aa_PlaylistManager.class;
    }

    /**
     * Prefix for both the actions sent to the manager and the broadcasts heard back from it.
     */
    String getActionPrefix() {
        return Audioplayer_1592924378_56ebea12aa_PlaylistManager.getActionPrefix();
    }

    /**
     * The current playlist lives in the manager's static state, not in the activity, so it
     * outlives this screen instance.
     */
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592924378_56ebea12aa_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592924378_56ebea12aa_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** @return the ids of the files, titles, descriptions and track types arrays */
    int[] getPlaylistArrays() {
        // expandPlaylist reads indexes 0 to 3 in this order, so the order must not change.
        return new int[] {R.array.audioplayer_1592924378_56ebea12aa_files,
                R.array.audioplayer_1592924378_56ebea12aa_titles,
                R.array.audioplayer_1592924378_56ebea12aa_descriptions,
                R.array.audioplayer_1592924378_56ebea12aa_track_types};
    }

    /**
     * Also the FILENAME extra of EXPAND, and the file name given to the empty playlist built when
     * nothing was saved.
     */
    String getPlaylistFileName() {
        return "audioplayer_1592924378_56ebea12aa.playlist";
    }

    /**
     * Passed to selectFile and put into every play intent, so AudioService looks up the same map
     * through AudioCacheService.getCache.
     */
    String getCacheFileName() {
        return "audioplayer_1592924378_56ebea12aa.cache";
    }

    /**
     * Each factory gets the activity and the item, so a late answer can be checked against the
     * track selected at that time.
     */
    AudioLoader.LoadListener createLoadListener(AudioItem item) {
        return new AudioplayerLoadListener(this, item);
    }

    InfoCallback createInfoCallback(AudioItem item) {
        return new AudioplayerInfoCallback(this, item);
    }

    Runnable createTrackRunnable(AudioItem item) {
        return new AudioplayerTrackRunnable(this, item);
    }

    Runnable createErrorRunnable() {
        return new AudioplayerErrorRunnable(this);
    }

    /* ------------------------------------ life cycle ------------------------------------ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackList = (ListView) findViewById(R.id.track_list);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        coverView = (ImageView) findViewById(R.id.cover);
        titleView = (TextView) findViewById(R.id.track_title);
        playButton = (Button) findViewById(R.id.play);
        stopButton = (Button) findViewById(R.id.stop);
        infoButton = (Button) findViewById(R.id.info);
        downloadButton = (Button) findViewById(R.id.download);

        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes tracks, which holds the rows in the adapter's order.
                selectTrack(tracks.get(position));
            }
        });
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == playButton) {
                    // Play is enabled only while a track is selected, so selectedItem is not null
                    // here.
                    startService(createPlayIntent(selectedItem));
                } else if (view == stopButton) {
                    // Stop needs no selection, and updateControls never disables it.
                    startService(new Intent(AudioService.ACTION_STOP, null, AudioplayerActivity.this,
                            AudioService.class));
                } else if (view == infoButton) {
                    showTrackInfo();
                } else if (view == downloadButton) {
                    onDownloadClicked();
                }
            }
        };
        playButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // The four answers the playlist manager may broadcast, under this screen's prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists each of its categories, and the
        // broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // With no track selected yet, Play, Info and the download control start out disabled.
        updateControls(this);
        // The progress bar shows until the playlist is expanded.
        startService(createPlaylistLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "ALREADY_IN_CACHE", "LOADED"}) {
            // Any of these cache broadcasts causes only a refresh of the controls.
            filter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);
        // cacheService stays null until onServiceConnected runs, which happens later on the main
        // thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The cache index is saved, when it changed, before the service may go away.
        Intent intent = new Intent("com.solrovio.lagudennycaknanlosdol.AudioCache.action.SAVE_CACHE",
                null, this, AudioCacheService.class);
        // Asks the service to skip the write when the index has not changed.
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.ONLY_IF_CHANGED", true);
        startService(intent);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        // Cleared by hand because onServiceDisconnected runs only when the connection is lost, not
        // on unbindService.
        cacheService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, which is why updateTrackInfo
        // rewrites dialog 2's message afterwards.
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /* -------------------------------------- actions -------------------------------------- */

    private void expandPlaylist() {
        int[] arrays = getPlaylistArrays();
        // The explicit component sends the action to this screen's manager; the four array ids and
        // the file name go as extras.
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManagerClass());
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILES_RES_ID", arrays[0]);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // tracks becomes the playlist's own list, and one row is built per track in the same
        // order.
        tracks = playlist.tracks;
        List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem item : tracks) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        // In simple_list_item_2 the title goes to text1 and the description to text2.
        trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
        // Hidden only here or on a playlist error, so it covers the whole load-and-expand chain.
        hideProgress(this);
    }

    private void selectTrack(AudioItem item) {
        selectedItem = item;
        trackTitle = item.title;
        // Tags of the previous track are cleared; with infoLoaded false, Info reads them again for
        // this track.
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackUrl = item.url;
        infoLoaded = false;
        // Also refreshes dialog 2's text if it was created for the previous track.
        updateTrackInfo(this);
        // The placeholder stays when the track has no picture or the picture cannot be read.
        coverView.setImageResource(R.drawable.cover_placeholder);
        // A track whose picture could not be had is not asked for again.
        if (!item.url.equals(failedThumbnailKey)) {
            // getSource prefers the downloaded copy, so a cached track is read from disk instead
            // of streamed.
            audioLoader.loadPicture(item.url, getSource(item), createLoadListener(item));
        }
        // The new track's cache state decides the download label.
        updateControls(this);
    }

    private void showTrackInfo() {
        // The tags of the selected track were read already.
        if (infoLoaded) {
            showDialog(2);
            return;
        }
        // The progress dialog is shown before reading starts; the reader then runs exactly one of
        // the three answers on the main thread.
        showDialog(3);
        // The item is captured now, so the answer stays tied to this track even if another one is
        // selected meanwhile.
        AudioItem item = selectedItem;
        audioLoader.loadInfo(getSource(item), createInfoCallback(item), createTrackRunnable(item),
                createErrorRunnable());
    }

    private void onDownloadClicked() {
        String key = selectedItem.url;
        // Recomputed on the click rather than taken from the label, since the cache state may have
        // changed in between.
        int action = getDownloadAction();
        if (action == DELETE) {
            Intent intent = new Intent("com.solrovio.lagudennycaknanlosdol.AudioCache.action.DELETE",
                    null, this, AudioCacheService.class);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", key);
            startService(intent);
        } else if (action == CANCEL) {
            // Cancelling goes through the bound service directly; the control is enabled only
            // while cacheService is set.
            cacheService.cancelDownload(key);
        } else {
            Intent intent = new Intent("com.solrovio.lagudennycaknanlosdol.AudioCache.action.DOWNLOAD",
                    null, this, AudioCacheService.class);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", key);
            // With AUTOPLAY the download request carries a play intent for this track as a
            // PendingIntent.
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY", true);
            // One request code per track, so the play intents of two downloads stay apart.
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY_INTENT",
                    PendingIntent.getService(this, key.hashCode(), createPlayIntent(selectedItem),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so a repeated download carries the current play intent.
            startService(intent);
        }
    }

    private Intent createPlayIntent(AudioItem item) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_URL, item.url);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        // The player finds the downloaded copy through this name; without it the track is streamed
        // from its URL.
        intent.putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, getCacheFileName());
        return intent;
    }

    /** @return the cached copy of a track when there is one, else its URL */
    private String getSource(AudioItem item) {
        // With no bound service the URL is used, so the track is streamed.
        if (cacheService != null && cacheService.hasFile(item.url)) {
            return cacheService.getFilePath(item.url);
        }
        return item.url;
    }

    private int getDownloadAction() {
        // Without a selection or a bound service the label falls back to DOWNLOAD; the button is
        // disabled then anyway.
        if (selectedItem == null || cacheService == null) return DOWNLOAD;
        String key = selectedItem.url;
        // A downloaded copy wins over any status: a finished track offers DELETE.
        if (cacheService.hasFile(key)) return DELETE;
        CacheItem.Status status = cacheService.getItem(key).status;
        // A track with no file but status QUEUED or DOWNLOADING gives CANCEL, and the button reads
        // R.string.button_cancel; otherwise it gives DOWNLOAD.
        if (cacheService.isDownloading(key)
                || status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING) {
            return CANCEL;
        }
        return DOWNLOAD;
    }

    /** @return the fields of the track info that are not empty, one "label: value" a line */
    private String getTrackInfoText() {
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Empty fields are skipped. With only the title "Song" and a URL set, the text is
            // labels[0] + ": Song", a newline, then labels[5] + ": " + the URL.
            if (values[i] != null && values[i].length() > 0) {
                if (text.length() > 0) text.append('\n');
                text.append(labels[i]).append(": ").append(values[i]);
            }
        }
        return text.toString();
    }

    /* ------------------------- static helpers the callbacks call ------------------------- */

    static void hideProgress(AudioplayerActivity activity) {
        // Static so that callbacks holding only the activity can call it.
        activity.progressBar.setVisibility(View.GONE);
    }

    static void updateTrackInfo(AudioplayerActivity activity) {
        activity.titleView.setText(activity.trackTitle);
        // Dialog 2 is created once; its text follows the track fields.
        if (activity.infoDialog != null) {
            activity.infoDialog.setMessage(activity.getTrackInfoText());
        }
    }

    static void updateControls(AudioplayerActivity activity) {
        boolean selected = activity.selectedItem != null;
        activity.playButton.setEnabled(selected);
        activity.infoButton.setEnabled(selected);
        activity.downloadButton.setEnabled(selected && activity.cacheService != null);
        // The label follows getDownloadAction even while the button is disabled.
        activity.downloadButton.setText(DOWNLOAD_LABELS[activity.getDownloadAction()]);
    }

    static void handleLoadResult(AudioplayerActivity activity, AudioItem item, LoadResult result) {
        // A picture that comes after another track was selected is not shown.
        if (item == activity.selectedItem && result.bitmap != null) {
            activity.coverView.setImageBitmap(result.bitmap);
        }
    }
}
