/*
 * Runs the same scenarios against each of three PlaylistManager service classes supplied by the
 * parameterized runner. Their methods are reached by reflection on the method name, and static
 * ones are invoked without a receiver. Each request is fed straight to onHandleIntent, and the
 * main looper is then drained. The test compares the local broadcasts received, each shortened to
 * its action suffix plus an optional status, and also checks the current playlist and the status
 * kept in shared preferences.
 */
package com.solrovio.lagudennycaknanlosdol;

import static com.solrovio.lagudennycaknanlosdol.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovio.lagudennycaknanlosdol.Playlist.PlaylistBuilder;
import com.solrovio.lagudennycaknanlosdol.Playlist.PlaylistStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The three PlaylistManagers, started by intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra keys; the action prefix comes from each manager at setup.
     */
    private static final String EXTRA = "com.solrovio.lagudennycaknanlosdol.PlaylistManager.extra.";
    // The first screen's four arrays.
    private static final int[] ARRAYS = {R.array.audioplayer_1592924378_56ebea12aa_files,
            R.array.audioplayer_1592924378_56ebea12aa_titles, R.array.audioplayer_1592924378_56ebea12aa_descriptions,
            R.array.audioplayer_1592924378_56ebea12aa_track_types};

    /**
     * The name pattern labels each run with its manager class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return asList(new Object[][]{{Audioplayer_1592924378_56ebea12aa_PlaylistManager.class},
                {Audioplayer_1592924381_5998b29b32_PlaylistManager.class},
                {Audioplayer_1592924381_5b64b5980f_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private IntentService service;
    private String prefix;

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // Both calls run before the service exists, and call passes a null receiver only to static
        // methods, so these two must be static. Clearing the current playlist stops one left by an
        // earlier test from leaking in.
        prefix = (String) call("getActionPrefix");
        call("setCurrentPlaylist", (Playlist) null);
        service = Robolectric.buildService(manager).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for all five broadcast kinds under this manager's own prefix.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The cut skips the prefix plus 10 characters, the length of "broadcast.". So
                // action prefix+"broadcast.ERROR" with status ERROR_LOADING is recorded as
                // "ERROR:ERROR_LOADING", and a broadcast without a status as the bare suffix.
                got.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            // Matching is by name only: the first declared method found is invoked, so the
            // arguments must fit it. A getStatus request also matches a method named readStatus.
            if (m.getName().equals(name) || (name.equals("getStatus") && m.getName().equals("readStatus"))) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the request as the service's worker would; returns the broadcasts, with their status. */
    private List<String> run(Intent intent) throws Exception {
        // got is cleared first so the result holds only this request's broadcasts. It is copied
        // out because the receiver keeps appending to the same list.
        got.clear();
        call("onHandleIntent", intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(got);
    }

    private Intent load(String filename) throws Exception {
        return (Intent) call("createLoadIntent", app, filename);
    }

    private Intent request(String action, String filename) {
        // The action is the manager's prefix plus "action." and the verb, sent explicitly to the
        // manager class.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Whichever manager runs, the four arrays are the first screen's, and the expanded
        // playlist is saved under filename.
        return request("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", ARRAYS[0])
                .putExtra(EXTRA + "TITLES_RES_ID", ARRAYS[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAYS[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAYS[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /**
     * Every optional field gets a distinct value, so describe shows whether each survives saving
     * or expanding.
     */
    private static PlaylistBuilder builder() {
        PlaylistBuilder b = new PlaylistBuilder("id7", "Mix");
        b.details = "d";
        b.settings = "s";
        b.extras = "e";
        b.options = "o";
        return b;
    }

    private static Playlist playlist() {
        return builder().addTracks(new String[]{"http://h/a.mp3"}, new String[]{"A"}, new String[]{"x"}, new String[]{"mp3"}).build();
    }

    @Test
    public void loadGivesFreshStaleNotFoundOrError() throws Exception {
        Playlist p = playlist();
        new PlaylistStore(p).save(app, "p");
        assertEquals(asList("PLAYLIST_LOADED"), run(load("p")));
        assertEquals(PlaylistStoreTest.describe(p), PlaylistStoreTest.describe(current()));
        // A successful load leaves FRESH as the stored status.
        assertEquals(FRESH, call("getStatus", app));
        // Sleeping 5 ms makes the saved file older than the 2 ms limit below but far younger than
        // 60000 ms. The same file therefore reads as STALE first and then loads.
        Thread.sleep(5);
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(load("p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L)));
        assertEquals(asList("PLAYLIST_LOADED"), run(load("p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        // An unknown name is reported as NOT_FOUND, while an empty filename ends as an error
        // instead.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load("none")));
        assertEquals(asList("ERROR:ERROR_LOADING"), run(load("")));
    }

    @Test
    public void expandBuildsEveryTrackKeepsFieldsAndSaves() throws Exception {
        // Expanding with no current playlist fails rather than starting an empty one.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand("x")));
        call("setCurrentPlaylist", playlist());
        // With SAVE_AFTER_EXPANDING set, expansion reports EXPANDED and then SAVED, in that order.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("full")));
        Playlist p = current();
        String[][] a = new String[4][];
        for (int i = 0; i < 4; i++) a[i] = app.getResources().getStringArray(ARRAYS[i]);
        // The expected playlist keeps the current one's id, name and extra fields but takes its
        // tracks from the four resource arrays. Checking for more than one track shows that the
        // arrays replaced the single original track.
        assertEquals(PlaylistStoreTest.describe(builder().addTracks(a[0], a[1], a[2], a[3]).build()),
                PlaylistStoreTest.describe(p));
        assertTrue(p.tracks.size() > 1);
        // Clearing the current playlist before loading proves the loaded copy comes from the file
        // saved by the expand.
        call("setCurrentPlaylist", (Playlist) null);
        assertEquals(asList("PLAYLIST_LOADED"), run(load("full")));
        assertEquals(PlaylistStoreTest.describe(p), PlaylistStoreTest.describe(current()));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // Saving with no current playlist is an error.
        assertEquals(asList("ERROR:ERROR_SAVING"), run(request("SAVE", "s")));
        call("setCurrentPlaylist", playlist());
        assertEquals(asList("PLAYLIST_SAVED"), run(request("SAVE", "s")));
        PlaylistStore store = new PlaylistStore();
        store.load(app, "s");
        assertEquals(PlaylistStoreTest.describe(playlist()), PlaylistStoreTest.describe(store.toPlaylist(app)));
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        new PlaylistStore(playlist()).save(app, "p");
        call("setCurrentPlaylist", playlist());
        // CANCEL goes through onStartCommand instead of onHandleIntent, so it takes effect before
        // the following requests run. Both requests then end as cancelled, and the expand writes
        // no file.
        service.onStartCommand(request("CANCEL", null), 0, 1);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), run(load("p")));
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), run(expand("full")));
        // The cancelled expand leaves CANCELLED_EXPANDING as the stored status.
        assertEquals(CANCELLED_EXPANDING, call("getStatus", app));
        assertFalse(app.getFileStreamPath("full").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(UNKNOWN, call("getStatus", app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // The preferences file is named by the prefix without its last character, and the
            // status is kept under key STATUS as the enum name. commit writes it before the read
            // that follows.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", s.name()).commit();
            assertEquals(s, call("getStatus", app));
            assertEquals(s == EXPANDING, call("isExpanding", app));
            assertEquals(s == LOADING || s == EXPANDING, call("isLoadingOrExpanding", app));
            assertEquals(s == SAVING || s == EXPANDING, call("isSavingOrExpanding", app));
        }
    }
}
