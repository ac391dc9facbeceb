/*
 * Keeps one current AudioCacheMap, chosen by cache file name, and hands its downloads, saves and
 * loads to helper services started by intent, then reacts to their local broadcasts through four
 * inner receivers. Requests arrive through onStartCommand actions or direct calls on the bound
 * service. A download marks its key as in flight and raises a counter that keeps the service in
 * the foreground; the receivers lower it as downloads end, and at zero a changed cache is saved
 * and the notification removed. Each status change from the map stamps lastChangeTime and is
 * rebroadcast, a finished save stamps lastPersistTime, and maps are kept in a static table keyed
 * by file name, which selectFile and the receivers use to swap or merge the current map.
 */
package com.solrovio.lagudennycaknanlosdol;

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

/**
 * Service that coordinates download/cache across multiple
 * AudioCacheMap instances. It works together with a cache saver,
 * a cache loader, a cache updater and a file downloader.
 */
public class AudioCacheService extends Service implements StatusListener {
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" markers; markNotFound
     * writes them and shouldLoadNext reads them.
     */
    private static final String PREFS_NAME = AudioCacheService.class.getSimpleName();
    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this manager, so the messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file that currentCache belongs to, and empty until selectFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it when they carry no name, and downloads carry it so
     * their replies can be matched to the current file.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. startLoader does not start the same name twice while it is set,
     * and loader replies for any other name are ignored; onCreate, onDestroy and each ending reply
     * reset it to "".
     */
    private String pendingLoadName;
    /**
     * A non-empty name here is loaded once the pending save ends, whether it succeeded, was
     * cancelled or failed. startLoader and the LOADED handler clear it when they start or finish a
     * load of that same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight. startSaver starts no second save for the same name while it is
     * set, and saver replies for other names are ignored.
     */
    private String pendingSaveName;

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Delete listener given to every map this service creates or adopts. It turns the delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built when the instance is constructed, before onCreate, with the default capacity of 1024.
     * onCreate only replaces it when it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Number of download attempts that hold the service in the foreground.
     * showForegroundNotification raises it, and decrementActiveDownloads lowers it and clamps it
     * at zero.
     */
    private int activeDownloads;
    /**
     * Keys whose download is in flight. The set is created on first use and set back to null once
     * emptied, so null means no downloads are in flight.
     */
    private Set<String> downloadingKeys;

    /**
     * Status listener attached to the current map. Each change stamps lastChangeTime, which keeps
     * hasUnsavedChanges true until a later save starts. It then broadcasts STATUS_CHANGE and
     * finally forwards the change to listener when one is set.
     */
    private Callback cacheListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, status);
        if (AudioCacheService.this.listener != null) {
            AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };

    /**
     * Optional extra status callback. When it is non-null, it is called after each STATUS_CHANGE
     * broadcast.
     */
    private Callback listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Receiver for cache loading service.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * lastChangeTime and lastPersistTime are wall-clock milliseconds. For example: a change at
     * 1000, a save started at 1500, another change at 1700, then SAVED. lastPersistTime becomes
     * 1500, which is below 1700, so the cache still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastPersistTime;
    /**
     * Start time of the current save. The SAVED handler copies it into lastPersistTime.
     */
    private long saveStartTime;
    private static final int CACHE_CAPACITY = 1024;

    /**
     * Create a service.
     */
    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance, so bound clients call
        // the public methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // Runs once per service instance. It sets up the broadcast manager and the notification
        // channel, makes sure a map exists, and registers the four helper receivers. Each receiver
        // is registered only if its field is null, so running this setup again does not register a
        // receiver twice.
        super.onCreate();

        // local broadcasts are used to talk to the helper services and clients
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // create a channel for android os >= 26
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that is hidden on the lock screen and has no badge, lights
            // or vibration, so download progress stays quiet.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            mNotificationManager.createNotificationChannel(chan);
        }

        // create a new map if no map or an empty map is provided
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The fresh map gets mapListener for delete results, and the next line attaches the
            // status listener.
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // Without this, status changes in the map would not stamp lastChangeTime and would not be
        // rebroadcast.
        currentCache.statusListener = cacheListener;

        // register broadcast receiver for file downloader
        if (downloaderReceiver == null) {
            // Matches the five outcomes the downloader reports. The DEFAULT category is added
            // because LocalBroadcastManager only matches an intent whose categories all appear in
            // the filter.
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // register broadcast receiver for AudioCacheService saver
        if (saverReceiver == null) {
            // Matches the saver's three outcomes, which AudioCacheSaverReceiver handles.
            IntentFilter saverFilter = new IntentFilter(
                    "com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared on registration so that a leftover name cannot block the first save.
                pendingSaveName = "";
            }
        }

        // register broadcast receiver for AudioCacheService loader
        if (loaderReceiver == null) {
            // Matches the loader's four outcomes, including FILE_NOT_FOUND, which records a marker
            // for merge loads.
            IntentFilter loaderFilter = new IntentFilter(
                    "com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Cleared on registration so that a leftover name cannot block the first load.
                pendingLoadName = "";
            }
        }

        // register broadcast receiver for AudioCacheService updater
        if (updaterReceiver == null) {
            // Matches the updater's three outcomes. The updater is used for downloads that belong
            // to a cache file other than the current one.
            IntentFilter updaterFilter = new IntentFilter(
                    "com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. For
     * example, "/music/a.mp3" gives "a.mp3", "C:\x\y.ogg" gives "y.ogg", "plain" stays "plain" and
     * null gives "".
     */
    static String getBaseName(String path) {
        if (path == null) return "";
        int p = path.lastIndexOf('/');
        if (p < 0) p = path.lastIndexOf('\\');
        if (p >= 0) return path.substring(p + 1);
        else return path;
    }

    static int getDefaultCapacity() {
        return CACHE_CAPACITY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START only brings the service up, and SET_ITEM is
        // accepted without effect. START_NOT_STICKY means Android does not restart the service by
        // itself after killing it.
        String action = intent.getAction();
        if (action.equals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSaver returns without doing anything.
            String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // start of the last finished save.
            boolean checkIfChanged = intent.getBooleanExtra(
                    "com.solrovio.lagudennycaknanlosdol.extra.ONLY_IF_CHANGED", false);
            if (!checkIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to currentFileName applies. startLoader then drops empty names and
            // names already being loaded.
            String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.SET_ITEM")) {
            // accepted but not handled
        } else if (action.equals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the download key. An AUTOPLAY_INTENT is only forwarded to the downloader
            // when it is non-null.
            String mediaPathUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY_INTENT");
            startDownload(mediaPathUri, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.DELETE")) {
            // Delete requests get no direct reply. The outcome arrives as a DELETED or ERROR
            // broadcast.
            String mediaPathUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
            deleteCached(mediaPathUri);
        }
        return Service.START_NOT_STICKY;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused both for the foreground notification and for
        // progress updates. Text and progress set by one caller stay in the builder until the next
        // caller changes them.
        if (mNotificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading));
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            // Only the first notification alerts, so frequent progress updates do not alert again.
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            mNotificationBuilder = builder;
        }
        return mNotificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Every call raises activeDownloads. decrementActiveDownloads lowers it, when a download
        // ends or startDownload ends without one, and removes the foreground notification once it
        // reaches zero.
        activeDownloads++;
        // Uses the same id as the progress updates in FileDownloaderReceiver, so those updates
        // replace this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void flushIfChanged() {
        // Saves under currentFileName; startSaver ignores an empty name.
        if (hasUnsavedChanges()) {
            // lastPersistTime is only set when the saver reports SAVED.
            startSaver(currentFileName, currentCache);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Returns without action for an empty name or a null map, and does nothing while a save of the
     * same name is pending. Otherwise it registers the map under the name given to the saver,
     * records the start time for the SAVED handler, and starts the saver as a foreground service.
     * ContextCompat uses startForegroundService on API 26 and later.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals(pendingSaveName)) {
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Start a background cache loader.
     *
     * @param fileName cache file name to load
     */
    final void startLoader(String fileName) {
        // Does nothing for an empty name or a name already being loaded. A started load becomes
        // pendingLoadName, and only loader replies for that name are acted on.
        if (fileName == null || fileName.length() <= 0) {
        } else if (fileName.equals(pendingLoadName)) {
        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME", fileName);
            pendingLoadName = fileName;
            startService(intent);
            // The queued name has now been started, so it is cleared and the saver replies will
            // not load it a second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Cache maps registered by cache file name.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Register a cache map under a cache file name. A null map removes
     * the registration.
     *
     * @param key   name of cache file
     * @param value map associated with the name
     */
    public static void registerCache(String key, AudioCacheMap value) {
        // Empty keys are ignored. A non-null value replaces any earlier map for the key, and a
        // null value removes the registration.
        if (key == null || key.length() <= 0) return;
        if (sCacheMaps == null) sCacheMaps = new ConcurrentHashMap<>();
        if (sCacheMaps == null) return;
        if (value != null) sCacheMaps.put(key, value);
        else sCacheMaps.remove(key);
    }

    /**
     * Fetches the cache map registered under a cache file name.
     *
     * @param key name of cache file
     * @return AudioCacheMap registered for the name, or null
     */
    public static AudioCacheMap getCache(String key) {
        // Returns null for an empty key, and also when nothing has been registered yet.
        if (key == null || key.length() <= 0) return null;
        if (sCacheMaps == null) return null;
        return sCacheMaps.get(key);
    }

    /**
     * Returns false when the name carries a not-found marker or is the current file; otherwise
     * returns true. fileName must be non-null.
     */
    private boolean shouldLoadNext(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + fileName;
                notFound = preferences.getBoolean(key, false);
            }
        }
        if (notFound) return false;
        if (fileName.equals(currentFileName)) return false;
        return true;
    }

    /**
     * Load and merge a previously-saved named cache.
     * <p>
     * Nothing is done for the current cache file or for a file that was
     * earlier recorded as not found.
     *
     * @param fileName the name of the cache to load and merge. If the file is
     *                 not found, a marker is recorded in shared preferences.
     * @see AudioCacheLoader
     */
    public final void loadAndMerge(String fileName) {
        // fileName must be non-null. MERGE_AND_DELETE sends the loader's replies to the merge
        // branches of AudioCacheLoaderReceiver. pendingLoadName is not set, so repeated calls each
        // start a load.
        if (fileName.length() > 0 && shouldLoadNext(fileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME", fileName);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Set the active (named) cache.
     *
     * @param fileName    name of the cache file to make current
     * @param mergeOnLoad if true, the current cache is merged into a registered map
     */
    private void setCurrentFile(String fileName, boolean mergeOnLoad) {
        // An unregistered name gets a fresh empty map, or with mergeOnLoad keeps the current one,
        // that is registered at once and filled by a background load. A registered map is reused
        // and has this service's listeners reattached.
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // With mergeOnLoad, the current map is kept and registered under the new name, so its
            // items carry over. Without it, the new file starts from an empty map.
            if (!mergeOnLoad || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            }
            currentCache.statusListener = cacheListener;
            registerCache(fileName, currentCache);
            // When the loader reports LOADED for this name and it is still current, setCurrentFile
            // runs again and takes the else branch, because the name is now registered.
            startLoader(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            if (mergeOnLoad) {
                // Merge the current cache into the registered map and continue
                // to use this map.
                if (currentCache != null && map != currentCache) {
                    // When the map is already the current one, merging is skipped, since merging a
                    // map into itself is not needed.
                    map.mergeFrom(currentCache);
                }
            }
            currentCache = map;
        }
        // Set last, once currentCache points at the map for this name.
        currentFileName = fileName;
    }

    public final void selectFile(String fileName) {
        // fileName must be non-null. Selecting the current file does nothing. The first selection
        // keeps the existing map by merging it. A later switch registers and saves the old map,
        // then moves to the map registered under the new name or to a new empty one.
        if (fileName.length() <= 0) return;
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            } else if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            // Registering the old map lets a later selectFile of the old name reuse it without a
            // load.
            registerCache(currentFileName, currentCache);
            saveCache(currentFileName);
        }
        // Also reached when currentCache is null; setCurrentFile then creates a map.
        setCurrentFile(fileName, false);
    }

    private boolean hasUnsavedChanges() {
        // True when a status change is newer than the start time of the last finished save.
        return (lastChangeTime > lastPersistTime);
    }

    private void markDownloading(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        // A set, so marking the same key twice keeps one entry.
        downloadingKeys.add(key);
    }

    final boolean isDownloading(String key) {
        // Returns false for a null key or when no downloads are tracked.
        if (downloadingKeys == null) return false;
        if (key == null) return false;
        return downloadingKeys.contains(key);
    }

    /**
     * Download an item to the cache.
     * <p>
     * If the item already has a file in the cache that exists on the
     * filesystem, it is marked as ready and no download is started.
     *
     * @param key item to download, stored as its key
     * @return true if the item is cached, downloading or being downloaded
     */
    public final boolean download(String key) {
        // A download with no overwrite and no autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Starts downloading a given key.
     *
     * @param key            item to download
     * @param overWrite      if true, the item is fetched even if the cached file
     *                       already exists
     * @param autoPlay       if true, autoPlayIntent is sent when the download completed
     * @param autoPlayIntent an intent that attempts to play the audio file
     * @return true if the item is cached, downloading or being downloaded
     * @see FileDownloader
     */
    public final boolean startDownload(String key, boolean overWrite, boolean autoPlay,
                                       PendingIntent autoPlayIntent) {
        // A key that is already in flight returns true without raising activeDownloads again.
        if (isDownloading(key)) return true;

        // The service is put in the foreground before any early return below. From here on,
        // activeDownloads is one higher for this call, until a download ends or an early return
        // lowers it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (currentCache != null && key != null && key.length() > 0) {
            // Without overWrite, an entry whose file still exists on disk counts as cached. If the
            // recorded file is missing, the item is downloaded again.
            if (!overWrite && currentCache.hasFile(key)) {
                String cachedPath = currentCache.getFilePath(key);
                File cachedFile = new File(cachedPath);
                if (cachedFile.exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE is broadcast. Because no
                    // download follows, the counter raised above is lowered again.
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, cachedPath);
                    decrementActiveDownloads();
                    return true;
                }
            }

            // When storage is unavailable, no status is set and false is returned.
            if (StorageUtils.isAvailable()) {
                // Setting QUEUED goes through cacheListener, so it also stamps lastChangeTime and
                // broadcasts the status change.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);

                // Create the cache directory and assign the item a file path.
                new File(currentCache.getDirectory()).mkdirs();
                // The path is generated, stored in the map, and then read back from the map, so
                // the downloader receives whatever path the map kept.
                String filePath = currentCache.generateFileName(key);
                currentCache.setFilePath(key, filePath);

                // create intent to download the file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", key);
                filePath = currentCache.getFilePath(key);
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH", filePath);
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the download, so FileDownloaderReceiver can
                // tell whether a reply belongs to the current cache file.
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always gets false here; overWrite only decides above whether an
                // existing file ends the call early.
                intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html"); // never store html pages in the audio cache
                intent.putStringArrayListExtra("com.solrovio.lagudennycaknanlosdol.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(intent);
                // The key is marked only after the downloader is started. The counter stays raised
                // until a DOWNLOADED, CANCELLED or ERROR reply lowers it.
                markDownloading(key);
                return true;
            }
        }
        // Reached for a null map, an empty key or unavailable storage, after the foreground
        // notification was already shown.
        decrementActiveDownloads();
        return false;
    }

    /**
     * Cancels downloading a given key if it is queued or downloading.
     *
     * @param key item to stop downloading
     */
    public final void cancelDownload(String key) {
        // Only QUEUED and DOWNLOADING items are cancelled. The CANCELLED reply from the downloader
        // later sets the status and releases the counter.
        if (currentCache == null
                || key == null
                || key.length() <= 0)
            return;
        CacheItem.Status status = currentCache.getStatus(key);
        if (status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.solrovio.lagudennycaknanlosdol.FileDownloader.action.CANCEL",
                    /* uri= */ null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", key);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Sent on every completed download, whether the current file or another file asked for it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk. TO_PATH
     * carries the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String cachedPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH", cachedPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load finishes for the current file, or when a merge load succeeds.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads. FILENAME tells them apart from other
     * pending work.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error that names the key or path and carries a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI", key);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so state must be non-null.
     */
    final void broadcastStatusChange(String key, CacheItem.Status state) {
        Intent intent = new Intent();
        intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.STATUS", state.name());
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, the key is empty, storage is unavailable or the map
     * records no file for the key. Otherwise it returns true right away, even if the delete later
     * fails; the outcome comes as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(String key) {
        if (currentCache == null
                || key == null
                || key.length() <= 0)
            return false;
        if (!StorageUtils.isAvailable()) return false;
        if (!currentCache.hasFile(key)) return false;
        String path = currentCache.getFilePath(key);
        if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
                // The task deletes on its own schedule. Its callback resets the item to not
                // downloaded and READY, then broadcasts DELETED; a failure broadcasts an error
                // that names the path.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(
                                    R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // Since the file no longer exists, just mark it properly.
                currentCache.setDownloaded(key, false);
                // The file is already gone, so no task runs and nothing is broadcast; only the
                // item's flags are reset.
                currentCache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * This accessor and the ones below delegate to the current map. Without a map, they return "",
     * an empty item or false, or do nothing.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.containsItem(key);
        }
        return false;
    }

    public final boolean hasFile(String key) {
        if (currentCache != null) {
            return currentCache.hasFile(key);
        }
        return false;
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    public final void setStatusAndProgress(String key, int progress, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setStatusAndProgress(key, progress, state);
        }
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so replies that arrive during or after teardown no
            // longer reach this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before flushIfChanged below, so an earlier save of the same name cannot
            // block the final save. Its SAVED reply is no longer received here.
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save of the current file only if a status change came after the start of
        // the last finished save.
        flushIfChanged();

        // remove references in map to avoid leaking ourselves
        if (currentCache != null) {
            // Maps can stay in the static table after the service ends. Detaching the listeners
            // keeps those maps from holding on to this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only calls the superclass; removing the task does not stop downloads here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /* ----------------------------------- Helpers --------------------------------------- */

    private static void markNotFound(Context context, String fileName) {
        // Empty names are ignored. The key "notfound_" plus the name matches the one
        // shouldLoadNext reads, and apply writes it in the background.
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String key = "notfound_" + fileName;
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    private boolean mergeAndDelete(String fileName) {
        // Returns false for an empty name, the current file, or a name with no registered map.
        // Otherwise the current map is merged into the loaded one, which becomes current under
        // currentFileName. The source file is then deleted, marked not found and unregistered.
        if (fileName == null || fileName.length() <= 0) return false;
        if (fileName.equals(currentFileName)) return false;
        AudioCacheMap map = getCache(fileName);
        if (map != null) {
            if (map != null) {
                // merge the current cache into the loaded map
                // and continue using the loaded map
                map.deleteListener = mapListener;
                map.statusListener = cacheListener;
                // When the loaded map is already current, merging is skipped.
                if (map != currentCache) {
                    if (currentCache != null) {
                        map.mergeFrom(currentCache);
                    }
                }
                currentCache = map;
                // The adopted map takes over the current file's registration.
                registerCache(currentFileName, currentCache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory, where
            // the merged cache file is deleted.
            File file = getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // the result is ignored
                    }
                }).execute(path);
            }
            // The marker makes shouldLoadNext refuse this name, so later loadAndMerge calls do not
            // load it again.
            markNotFound(this, fileName);
            if (fileName != null && fileName.length() > 0) {
                if (sCacheMaps != null) {
                    sCacheMaps.remove(fileName);
                }
            }
            return true;
        }
        return false;
    }

    private void removeDownloadingKey(String key) {
        if (downloadingKeys != null) {
            downloadingKeys.remove(key);
            // Set back to null when empty, so isDownloading can stop early with a null check.
            if (downloadingKeys.isEmpty()) {
                downloadingKeys = null;
            }
        }
    }

    private void decrementActiveDownloads() {
        // For example, two downloads raise the count to 2. The first reply brings it to 1 and the
        // service stays in the foreground. The second brings it to 0, which saves a changed cache
        // and removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushIfChanged();
            stopForeground(true);
        }
    }

    private void startUpdater(String fileName, String key, String path, Intent causedBy) {
        // Each of the three values must be non-empty, or no updater is started.
        if (fileName == null || fileName.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent intent = new Intent(
                "com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, // uri
                getApplicationContext(),
                AudioCacheUpdater.class);
        if (causedBy != null) {
            // Copies every extra from the downloader reply, including AUTOPLAY and
            // AUTOPLAY_INTENT. The three puts below then override the file name, key and path.
            intent.putExtras(causedBy.getExtras());
        }
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.KEY", key);
        intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.PATH", path);
        // The updater then replies with SAVED, CANCELLED or ERROR, which AudioCacheUpdaterReceiver
        // handles.
        ContextCompat.startForegroundService(this, intent);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each outcome is handled only when it names pendingSaveName. Each clears that name
            // and then starts any queued load, so a load never overlaps a save.
            String action = intent.getAction();

            if ("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Setting lastPersistTime marks the cache as saved as of the save's start, so
                    // changes made while it ran stay unsaved. hasUnsavedChanges compares it against
                    // lastChangeTime, which cacheListener sets on every status change.
                    lastPersistTime = saveStartTime;
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    // This load starts only after the save ends, so it cannot run over the file
                    // while it is being written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastPersistTime is left unchanged, so the cache still counts as unsaved and a
                // later flushIfChanged tries again.
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // As with a cancel, the cache still counts as unsaved after a failed save.
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        final void broadcastSaved(String fileName) {
            // Sent only for saves that match pendingSaveName.
            Intent intent = new Intent();
            intent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Merge loads, which carry MERGE_AND_DELETE, and plain loads take separate paths.
            // Plain loads are matched against pendingLoadName or currentFileName.
            String action = intent.getAction();
            if ("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.MERGE_AND_DELETE", false)) {
                        // Stamping the change time makes the merged content count as unsaved, so
                        // it is written under the current file. pendingLoadName is left alone
                        // because merge loads never set it.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Finds the map now registered under this name and reattaches this
                        // service's listeners. When that map differs from currentCache,
                        // setCurrentFile merges currentCache into it and adopts it.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The loaded state counts as unsaved until the next save starts.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    } else if (fileName.equals(pendingLoadName)) {
                        // the map stays registered for a later selectFile
                        pendingLoadName = "";
                    }
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                // For a merge load, the missing file is only recorded as not found so it is not
                // tried again. markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadName)) {
                    // A plain load of the pending name reports a generic error and frees the name.
                    broadcastError();
                    pendingLoadName = "";
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                if (intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.MERGE_AND_DELETE", false)) {
                    // errors are not reported when merging
                    return;
                }
                String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles downloads that another cache file asked for, which startUpdater passes on.
            // Autoplay happens here because FileDownloaderReceiver only autoplays downloads for
            // the current file.
            if ("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String extraKey = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.KEY");
                if (extraKey != null && extraKey.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.solrovio.lagudennycaknanlosdol.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra(
                                "com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so autoplay is silently
                                // skipped.
                                pi.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // The counter is lowered only if the key is still marked. If
                    // FileDownloaderReceiver already released it, this just broadcasts DOWNLOADED
                    // again.
                    if (AudioCacheService.this.isDownloading(extraKey)) {
                        removeDownloadingKey(extraKey);
                        broadcastDownloaded(extraKey, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(extraKey, path);
                    }
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String extraKey = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.KEY");
                if (extraKey != null && extraKey.length() > 0) {
                    // Only releases the in-flight mark and the counter. The item's status is left
                    // unchanged.
                    if (AudioCacheService.this.isDownloading(extraKey)) {
                        removeDownloadingKey(extraKey);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String extraKey = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.KEY");
                if (extraKey != null && extraKey.length() > 0) {
                    // Same release as for a cancel; no error is broadcast here.
                    if (AudioCacheService.this.isDownloading(extraKey)) {
                        removeDownloadingKey(extraKey);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch skips an empty key, and also a reply for another cache file whose key is
            // not in the current map.
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME");
            // Compares the file name the download was started with against the current file, which
            // may have changed since.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                } else if (!isCurrentFile && !currentCache.containsItem(fromUri)) {
                } else {
                    String toPath = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH");
                    // The key is marked here too, so a later end reply can release it.
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                } else if (!isCurrentFile && !currentCache.containsItem(fromUri)) {
                } else {
                    String toPath = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH");
                    // The item becomes downloaded with status DOWNLOADED, and the status change is
                    // broadcast through cacheListener.
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // A download for another cache file autoplays once, when the updater reports it.
                    if (isCurrentFile && intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra(
                                "com.solrovio.lagudennycaknanlosdol.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Read before removeDownloadingKey, because after the removal it would always
                    // be false.
                    boolean isDownloading = isDownloading(fromUri);
                    // A reply for the current file always lowers the counter. A reply for another
                    // file lowers it only while its key is still marked, so the updater cannot
                    // lower it a second time.
                    boolean needsDecrement = (isCurrentFile || isDownloading);
                    removeDownloadingKey(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (needsDecrement) {
                        decrementActiveDownloads();
                    }
                }
                // Downloads made for another cache file are handed to the
                // updater service together with that file name.
                if (!isCurrentFile) {
                    // Runs even when the branch above already handled the item. startUpdater
                    // returns without action for an empty key or path.
                    String toPath = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH");
                    startUpdater(fileName, fromUri, toPath, intent);
                }
            }

            if ("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                } else if (!isCurrentFile && !currentCache.containsItem(fromUri)) {
                } else {
                    // The byte counts are narrowed to int for setProgress. Counts up to
                    // Integer.MAX_VALUE pass through unchanged. When the sender omits them, both
                    // default to 0.
                    long progressBytes = intent.getLongExtra(
                            "com.solrovio.lagudennycaknanlosdol.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.solrovio.lagudennycaknanlosdol.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH");
                    String subTitle = "";
                    if (toPath != null) {
                        // Shows only the file's base name; for example, "/data/cache/abc.mp3"
                        // shows "abc.mp3".
                        subTitle = getBaseName(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(subTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the progress replaces that
                    // notification instead of adding a new one.
                    mNotificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                } else if (!isCurrentFile && !currentCache.containsItem(fromUri)) {
                } else {
                    // Marks the item CANCELLED and broadcasts the change. The counter is released
                    // under the same rule as for DOWNLOADED.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isDownloading(fromUri)) {
                        removeDownloadingKey(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }

            if ("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                } else if (!isCurrentFile && !currentCache.containsItem(fromUri)) {
                } else {
                    // Marks the item ERROR, broadcasts the error, and releases the counter under
                    // the same rule as for DOWNLOADED.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // With a message, the error names the key and carries the message. Without
                        // one, the generic broadcastError is used.
                        broadcastErrorMessage(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(fromUri)) {
                        removeDownloadingKey(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }
}
