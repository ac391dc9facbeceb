/*
 * Drives AudioCacheService end to end under Robolectric. Intents go to onStartCommand, and pump
 * then runs the IntentServices the service started (downloader, saver, loader, updater) one at a
 * time on the test thread, while a LoopbackServer serves the audio bytes. Every local broadcast
 * under the cache's action names is collected in received, and actions() reduces each one to its
 * last segment, or to the status extra for status changes, so tests can compare whole sequences.
 * setUp resets LocalBroadcastManager and the service's static sCacheMaps so that state does not
 * leak between tests, and it makes AsyncTasks run inline. The tests that need real concurrency
 * (cancelling, stopping the saver) use worker threads and await instead.
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The download cache jobs, driven through AudioCacheService as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name the service uses; the extra keys
     * below are built on it.
     */
    static final String P = "com.solrovio.lagudennycaknanlosdol.";
    static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    final List<String> started = new ArrayList<>();
    LoopbackServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // StorageUtils.isAvailable reads this state, so downloads are tested with external storage
        // reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's background work on the calling thread, so pump and idle see its
        // results at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // both are process-wide singletons that would otherwise outlive the test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        IntentFilter filter = new IntentFilter();
        // Listens for each cache broadcast the tests assert on, plus one each from the loader, the
        // updater and the saver. The DEFAULT category is added so that broadcasts carrying it
        // still match.
        for (String a : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.ERROR");
        filter.addAction(P + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Each test gets its own server, and serve returns the URL that the server answers on.
        server = new LoopbackServer(0);
        newService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    void newService() {
        // Destroys the previous instance first, so only one service is live, as when the system
        // recreates it.
        if (controller != null) controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    void start(String action, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        start(intent);
    }

    void start(Intent intent) {
        // Every command is expected to return START_NOT_STICKY; pump then runs whatever that
        // command queued.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        pump();
    }

    /** Runs the cache's IntentServices started so far, in order, as the system would. */
    void pump() {
        idle();
        // The main looper is idled after each job, so the broadcasts and follow-up starts from one
        // job are in place before the next job is taken. started records short class names, which
        // gives the job order that tests compare.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getShortClassName();
            started.add(name);
            // Only these four services are run. Any other started service, such as AudioService
            // for autoplay, is recorded in started but not run.
            if (name.endsWith("FileDownloader")) create(FileDownloader.class).onHandleIntent(i);
            if (name.endsWith("AudioCacheSaver")) create(AudioCacheSaver.class).onHandleIntent(i);
            if (name.endsWith("AudioCacheLoader")) create(AudioCacheLoader.class).onHandleIntent(i);
            if (name.endsWith("AudioCacheUpdater")) create(AudioCacheUpdater.class).onHandleIntent(i);
        }
    }

    static <T extends Service> T create(Class<T> cls) {
        return Robolectric.buildService(cls).create().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls with the main looper drained on each round and fails after about ten seconds; used
     * where work runs on another thread.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Keeps the text after the last dot, so an action reduces to a word such as
            // DOWNLOADED; status changes become their STATUS extra instead, such as QUEUED.
            String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            actions.add(a.equals("STATUS_CHANGE") ? i.getStringExtra(P + "extra.STATUS") : a);
        }
        return actions;
    }

    /**
     * Returns the most recent broadcast whose action ends with the given text, or null if there is
     * none.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent i : received) if (i.getAction().endsWith(action)) found = i;
        return found;
    }

    /**
     * Starts a download, runs it to completion through pump, and returns the path the service
     * assigned.
     */
    String download(String url) {
        start("DOWNLOAD", FROM_URI, url);
        return service.getFilePath(url);
    }

    @Test
    public void downloadStoresServedBytesAutoplaysAndAnswersAlreadyInCache() throws Exception {
        byte[] body = "ID3 fake audio".getBytes();
        String url = server.serve("/music/song.mp3", 200, "audio/mpeg", body);
        // An immutable PendingIntent to AudioService. The service is expected to fire it once the
        // download ends, which is why AudioService appears in started.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

        // DOWNLOADED appears twice: once as a status change and once as the DOWNLOADED broadcast
        // itself.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), actions());
        String path = service.getFilePath(url);
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(url, last("DOWNLOADED").getStringExtra(FROM_URI));
        assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));
        // The service must have left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList(".FileDownloader", ".AudioService"), started);

        // A second request for the same URL expects status READY and then ALREADY_IN_CACHE, with
        // no downloader started.
        received.clear();
        started.clear();
        download(url);
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), actions());
        assertTrue(started.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlEndsInErrorWithoutFile() {
        // Two failure cases: a 404, and a 200 whose content type is text/html. Each must end in
        // ERROR, name the code or the type in the message, and leave no file behind.
        for (String[] c : new String[][]{{"/gone.mp3", "404", "audio/mpeg"}, {"/page.mp3", "200", "text/html"}}) {
            String url = server.serve(c[0], Integer.parseInt(c[1]), c[2], "<html>".getBytes());
            String path = download(url);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1].equals("404") ? "404" : "text/html"));
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void cancelDownloadStopsDownloaderAndRemovesPartialFile() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // Serves 20000 bytes in 1000-byte parts; the latch go is released only after the cancel is
        // sent, so the download is still running when the cancel arrives.
        String url = server.serveInParts("/slow.mp3", "audio/mpeg", new byte[20000], 1000, go);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        String path = service.getFilePath(url);
        // the downloader runs on its own worker thread, as an IntentService does
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until bytes have reached the file and the item reads DOWNLOADING, so that the
        // cancel hits a transfer that is in progress.
        await(() -> new File(path).length() > 0 && service.getItem(url).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        // The intent that cancelDownload started is delivered to the same running downloader
        // instance, which is expected to stop the transfer and leave the item CANCELLED.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        go.countDown();
        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        downloader.destroy();
    }

    @Test
    public void deleteRemovesCachedFileAndIgnoresUnknownKey() {
        String url = server.serve("/del.mp3", 200, "audio/mpeg", new byte[10]);
        String path = download(url);
        received.clear();
        // Deleting a downloaded key removes the file, broadcasts DELETED with the key, and resets
        // the item to READY and not downloaded.
        start("DELETE", FROM_URI, url);
        assertFalse(new File(path).exists());
        assertEquals(url, last("DELETED").getStringExtra(FROM_URI));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).downloaded);

        received.clear();
        // An unknown key produces no broadcast and creates no item.
        start("DELETE", FROM_URI, "http://localhost/unknown.mp3");
        assertTrue(received.isEmpty());
        assertFalse(service.containsItem("http://localhost/unknown.mp3"));
    }

    @Test
    public void saveCacheThenLoadCacheInNewInstance() throws Exception {
        String url = server.serve("/kept.mp3", 200, "audio/mpeg", new byte[10]);
        String path = download(url);
        // With ONLY_IF_CHANGED set, the first save writes because the download changed the map,
        // and the repeat sends nothing because nothing has changed since.
        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "index4")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        start(onlyIfChanged);
        assertEquals("index4", last("SAVED").getStringExtra(FILENAME));
        received.clear();
        start(onlyIfChanged);
        assertTrue(received.isEmpty());
        // Without the flag, a save happens even when nothing changed.
        start("SAVE_CACHE", FILENAME, "index4");
        assertEquals(Arrays.asList("SAVED"), actions());

        // A new instance with sCacheMaps cleared holds no maps in memory, so the entry can only
        // come back from the saved file.
        newService();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        start("LOAD_CACHE", FILENAME, "index4");
        assertNotNull(last("AudioCacheLoader.broadcast.LOADED"));
        // Selecting the loaded name makes the service answer hasFile and getFilePath from that
        // map.
        service.selectFile("index4");
        assertTrue(service.hasFile(url));
        assertEquals(path, service.getFilePath(url));

        received.clear();
        // A missing index yields a single ERROR broadcast.
        start("LOAD_CACHE", FILENAME, "missing");
        assertEquals(Arrays.asList("ERROR"), actions());
    }

    @Test
    public void downloadFinishingAfterSelectFileIsWrittenIntoItsOwnIndex() throws Exception {
        String url = server.serve("/late.mp3", 200, "audio/mpeg", new byte[10]);
        service.selectFile("first");
        pump();
        // The download is queued while "first" is selected, and "second" is selected before pump
        // runs it.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        service.selectFile("second");
        pump();
        // The order shows the downloader finishing after the switch to "second", with an updater
        // job after it. The checks below show that the file landed in first's saved index and not
        // in second's map.
        assertEquals(Arrays.asList(".AudioCacheLoader", ".FileDownloader", ".AudioCacheSaver",
                ".AudioCacheLoader", ".AudioCacheUpdater"), started);
        assertEquals(url, last("DOWNLOADED").getStringExtra(FROM_URI));
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first", new CancelSignal());
        assertTrue(first.hasFile(url));
        assertFalse(service.containsItem(url));

        // An updater request whose path first does not hold, and one with no extras at all, each
        // broadcast the updater's ERROR.
        create(AudioCacheUpdater.class).onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "first").putExtra(P + "extra.PATH", "/x.mp3"));
        idle();
        assertNotNull(last("AudioCacheUpdater.broadcast.ERROR"));
        received.clear();
        create(AudioCacheUpdater.class).onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED"));
        idle();
        assertNotNull(last("AudioCacheUpdater.broadcast.ERROR"));
    }

    @Test
    public void firstSelectedFileKeepsEntriesCollectedBefore() {
        String url = server.serve("/early.mp3", 200, "audio/mpeg", new byte[10]);
        download(url);
        // Entries gathered before any file was selected stay visible after the first selectFile.
        service.selectFile("named");
        pump();
        assertTrue(service.hasFile(url));
    }

    @Test
    public void saverStoppedMidSaveReportsCancelledAndWritesNothing() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("http://localhost/a.mp3", "/a.mp3");
        // Registering the map under "busy" is how the saver finds it. Holding the map's monitor
        // here keeps the save waiting.
        AudioCacheService.registerCache("busy", map);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        Thread worker = new Thread(() -> saver.get().onHandleIntent(new Intent().putExtra(FILENAME, "busy")));
        synchronized (map) { // the save waits for the map until the saver is stopped
            worker.start();
            // BLOCKED shows that the worker is stuck on the map's monitor before destroy is
            // called.
            await(() -> worker.getState() == Thread.State.BLOCKED);
            saver.destroy();
        }
        worker.join();
        idle();
        assertEquals("busy", last("AudioCacheSaver.broadcast.CANCELLED").getStringExtra(FILENAME));
        // A cancelled save leaves no file under its name.
        assertFalse(app.getFileStreamPath("busy").exists());
    }

    @Test
    public void loadAndMergeFoldsSavedCacheInOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setFilePath("http://localhost/old.mp3", "/old.mp3");
        old.setDownloaded("http://localhost/old.mp3", true);
        old.save(app, "old", new CancelSignal());
        service.selectFile("current");
        pump();
        received.clear();
        // Merging pulls old's entry into the current map, deletes the old index file, and
        // broadcasts LOADED naming it.
        service.loadAndMerge("old");
        pump();
        assertTrue(service.hasFile("http://localhost/old.mp3"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertEquals("old", last("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));

        // A second merge of the same name starts no service at all.
        service.loadAndMerge("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startAndSetItemOnlyStartTheService() {
        // START and SET_ITEM here cause no broadcast and no job, and SET_ITEM creates no item.
        start("START");
        start("SET_ITEM", FROM_URI, "http://localhost/a.mp3");
        assertTrue(received.isEmpty());
        assertTrue(started.isEmpty());
        assertFalse(service.containsItem("http://localhost/a.mp3"));
    }
}
