/*
 * Runs FileDownloader's onHandleIntent directly against a loopback HTTP server and checks that a
 * failed download ends in exactly one ERROR local broadcast. The download helper registers a
 * receiver and builds the request with URL, target path and cache filename extras. It then runs
 * the request synchronously and drains the main looper before asserting on what arrived.
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The downloader's error paths: each ends in ERROR with a message and the request's extras. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package prefix shared by the action names and extra keys below.
     */
    static final String P = "com.solrovio.lagudennycaknanlosdol.";
    final Application app = RuntimeEnvironment.getApplication();
    final File to = new File(app.getCacheDir(), "track.mp3");

    Intent download(String url) {
        // Nulling the singleton makes getInstance build a fresh manager for this call, so no
        // receiver from an earlier call is still registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        // Adding CATEGORY_DEFAULT lets broadcasts carrying that category match this filter;
        // otherwise they would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "index");
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // Local broadcasts are delivered through the main looper, so idling it flushes them before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        Intent error = received.get(0);
        assertEquals(P + "FileDownloader.broadcast.ERROR", error.getAction());
        assertEquals("index", error.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        return error;
    }

    @Test
    public void existingTargetOrBrokenTransferEndsInError() throws Exception {
        try (LoopbackServer server = new LoopbackServer(0)) {
            Files.write(to.toPath(), "old".getBytes());
            // The target already holds "old", so even a good 200 response must end in ERROR and
            // leave those bytes untouched.
            download(server.serve("/a.mp3", 200, "audio/mpeg", new byte[5]));
            assertArrayEquals("old".getBytes(), Files.readAllBytes(to.toPath()));

            assertTrue(to.delete());
            // With a null latch the server sends 1000 of 5000 bytes and then cuts the connection,
            // and the partial file must not be left behind.
            download(server.serveInParts("/cut.mp3", "audio/mpeg", new byte[5000], 1000, null));
            assertFalse(to.exists());
        }
    }
}
