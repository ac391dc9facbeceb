/*
 * Checks AudioService playback against Robolectric's ShadowMediaPlayer. A PLAY intent carrying
 * URL, title and cache file name makes the service's player start on the URL, or on the file's
 * path when the map registered under that cache name holds a downloaded copy. The foreground
 * notification names the track and the playlist last passed to onPlaylistExpanded. STOP ends the
 * player, leaves the foreground and stops the service.
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Serves both as a cache key and as the shadow player's data source; media info is registered
     * for it before each play.
     */
    private static final String URL = "http://127.0.0.1:1/a.mp3";

    /**
     * An explicit intent to AudioService carrying the fixed URL and title plus the cache file
     * name, which may be null.
     */
    private static Intent intent(String action, String cacheFileName) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_URL, URL).putExtra(AudioService.EXTRA_TITLE, "Song A")
                .putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
    }

    /** Plays URL with the given cache; checks the player plays source and returns it. */
    private static MediaPlayer play(ServiceController<AudioService> controller, String cache, String source) {
        // ShadowMediaPlayer needs media info registered for a source before it can play it: here a
        // 60000 ms duration and no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(60000, 0));
        controller.withIntent(intent(AudioService.ACTION_PLAY, cache)).startCommand(0, 1);
        MediaPlayer player = controller.get().player;
        // Idling lets any posted prepare or start callbacks run before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        return player;
    }

    @Test
    public void playsUrlInForegroundNamingTrackAndPlaylistThenStops() {
        // Sets the playlist title "Road Mix", which the notification text is expected to show.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("id", "Road Mix").build());
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // No map is registered under uncached.idx, so the URL itself is played.
        MediaPlayer player = play(controller, "uncached.idx", URL);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Song A", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Road Mix", n.extras.getString(Notification.EXTRA_TEXT));

        controller.withIntent(intent(AudioService.ACTION_STOP, null)).startCommand(0, 2);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void playsTheCachedFileWhenTheScreensCacheHoldsIt() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(URL, "/cache/a.mp3");
        map.setDownloaded(URL, true);
        // Registering the map under cache.idx makes the service play the downloaded path in place
        // of the URL.
        AudioCacheService.registerCache("cache.idx", map);
        play(Robolectric.buildService(AudioService.class).create(), "cache.idx", "/cache/a.mp3");
    }
}
