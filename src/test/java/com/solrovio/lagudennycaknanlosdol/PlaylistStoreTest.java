/*
 * Tests saving a Playlist to an app-private file through PlaylistStore and loading it back, with
 * its save time. It also covers the failure and cancellation paths of the store and of
 * PlaylistBuilder. Playlists are compared through describe, which PlaylistManagerTest reuses.
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.*;

import android.content.Context;

import com.solrovio.lagudennycaknanlosdol.Playlist.PlaylistBuilder;
import com.solrovio.lagudennycaknanlosdol.Playlist.PlaylistStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The playlist's fields and tracks as one string, to compare playlists. */
    static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.details + "|" + p.settings
                + "|" + p.extras + "|" + p.options);
        for (AudioItem t : p.tracks) s.append(";").append(t.url).append(",").append(t.title)
                .append(",").append(t.description).append(",").append(t.type);
        return s.toString();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimeAndNulls() throws IOException {
        PlaylistBuilder b = new PlaylistBuilder("id", null);
        b.details = "d";
        b.options = "";
        Playlist p = b.addTracks(new String[]{"http://h/a.mp3", "b.ogg"}, new String[]{"A", ""},
                new String[]{null, "x"}, new String[]{"mp3", "ogg"}).build();
        long before = System.currentTimeMillis();
        PlaylistStore saver = new PlaylistStore(p);
        saver.save(app, "p");
        // The save time is taken during save, so it must lie between the two clock readings around
        // it.
        assertTrue(saver.timestampMillisecs >= before && saver.timestampMillisecs <= System.currentTimeMillis());

        PlaylistStore loader = new PlaylistStore();
        loader.load(app, "p");
        // The age check rests on the time of saving, read back as saved.
        assertEquals(saver.timestampMillisecs, loader.timestampMillisecs);
        assertEquals(describe(p), describe(loader.toPlaylist(app)));
        // The null name and description stay null, while the empty option and title stay empty,
        // kept distinct from null.
        assertEquals("id|null|d|null|null|;http://h/a.mp3,A,null,mp3;b.ogg,,x,ogg", describe(p));
        // A builder with no tracks added yields an empty track list.
        assertEquals(0, new PlaylistBuilder("e", "E").build().tracks.size());
    }

    @Test
    public void missingOrBrokenFileFails() throws IOException {
        try {
            // A missing file surfaces as FileNotFoundException.
            new PlaylistStore().load(app, "none");
            fail();
        } catch (FileNotFoundException expected) { }
        // Three arbitrary bytes are not a saved playlist, so load throws and leaves the store
        // marked failed.
        try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write(new byte[]{1, 2, 3});
        }
        PlaylistStore store = new PlaylistStore();
        try {
            store.load(app, "bad");
            fail();
        } catch (IOException expected) {
            assertTrue(store.isFailed());
        }
    }

    @Test
    public void cancelledBuilderOrStoreGivesNoPlaylist() throws IOException {
        PlaylistBuilder b = new PlaylistBuilder("id", "n");
        // After cancel, build returns null even though tracks were added.
        b.cancel();
        assertNull(b.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{"d"}, new String[]{"t"}).build());
        new PlaylistStore(new PlaylistBuilder("id", "n").build()).save(app, "p");
        PlaylistStore store = new PlaylistStore();
        // A store set to CANCELLED still loads without throwing, but toPlaylist then gives null.
        store.state = PlaylistStore.State.CANCELLED;
        store.load(app, "p");
        assertNull(store.toPlaylist(app));
    }
}
