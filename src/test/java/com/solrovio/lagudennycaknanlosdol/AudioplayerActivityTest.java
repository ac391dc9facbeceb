/*
 * Runs the player screens under Robolectric with the cache service bound in-process. setUp binds
 * AudioCacheService's binder, and pump stands in for the system by delivering started intents: to
 * that same cache service, to an IntentService built on the spot, or, for AudioService, only
 * recording them in played. PictureShadow adds embedded pictures to the metadata shadow and counts
 * requests, so tests can tell whether a cover was asked for again. On each screen, track 1 has a
 * picture and tags, track 2 has neither, and reading track 3 throws. checkCover and checkInfo hold
 * the checks shared by the three screen classes, and waitFor polls with pump because cover and tag
 * results only arrive after later pumps.
 */
package com.solrovio.lagudennycaknanlosdol;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The three player screens, run as the app joins them; Robolectric stands in for the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioplayerActivityTest.PictureShadow.class)
public class AudioplayerActivityTest {
    /** ShadowMediaMetadataRetriever with the embedded pictures it lacks. */
    @Implements(MediaMetadataRetriever.class)
    public static class PictureShadow extends ShadowMediaMetadataRetriever {
        /**
         * Pictures keyed by data source. The map is static so setUp can fill it before any
         * retriever exists, and setUp clears it for each test.
         */
        static final Map<DataSource, byte[]> pictures = new HashMap<>();
        /**
         * Counts getEmbeddedPicture calls across all instances; checkCover uses it to show that a
         * failed cover is not read again.
         */
        static int asked;
        private DataSource source;

        @Override
        public void setDataSource(DataSource dataSource) {
            // Calls the base shadow first so its metadata and registered exceptions still apply,
            // then keeps the source for the picture lookup.
            super.setDataSource(dataSource);
            source = dataSource;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            asked++;
            // Returns null for a source with no picture, as for track 2.
            return pictures.get(source);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> played = new ArrayList<>();
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The bound instance is the same one pump starts, so the activity's binder calls and the
        // started commands share one cache.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 5x5 PNG: a cover width of 5 later proves that the embedded picture, not the 48-wide
        // placeholder, is shown.
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        PictureShadow.pictures.clear();
        // On each screen track 1 has a picture and tags, track 2 neither, track 3 can't be read.
        for (String p : new String[] {"p1", "p2", "p3"}) {
            String url = "http://localhost:8000/" + p + "/track";
            PictureShadow.pictures.put(DataSource.toDataSource(url + "1.mp3"), png.toByteArray());
            ShadowMediaMetadataRetriever.addMetadata(url + "1.mp3", METADATA_KEY_ARTIST, "Ana");
            ShadowMediaMetadataRetriever.addMetadata(url + "1.mp3", METADATA_KEY_ALBUM, "Tides");
            ShadowMediaMetadataRetriever.addMetadata(url + "1.mp3", METADATA_KEY_GENRE, "Folk");
            // Reading track 3 throws, which the info check expects to end in a toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "3.mp3"),
                    new IllegalArgumentException());
        }
    }

    /** Runs the services the app started, as the system would, until none is left. */
    void pump() throws Exception {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Dispatches on the class named in the intent's component.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioCacheService.class) {
                // Robolectric lists the bind intent (no action) with the started ones.
                if (intent.getAction() != null) cache.onStartCommand(intent, 0, 1);
            } else if (cls == AudioService.class) {
                played.add(intent);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // onHandleIntent is looked up and invoked reflectively because the class is only
                // known at run time.
                Object service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 tries, 10 ms apart with a pump each time (about five seconds), then asserts
        // the condition.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    AudioplayerActivity open(Class<? extends AudioplayerActivity> cls) throws Exception {
        // setup takes the activity through create, start and resume; pump then runs the jobs it
        // started.
        AudioplayerActivity activity = Robolectric.buildActivity(cls).setup().get();
        pump();
        return activity;
    }

    static void select(AudioplayerActivity activity, int position) {
        // Clicks the list row at position as a user would; no view is passed.
        activity.trackList.performItemClick(null, position, position);
    }

    static int coverWidth(AudioplayerActivity activity) {
        return activity.coverView.getDrawable().getIntrinsicWidth();
    }

    static String label(AudioplayerActivity activity) {
        return activity.downloadButton.getText().toString();
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndListsItsOwnTracks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView screens = main.findViewById(R.id.screens);
        // One resource array per screen, each listing that screen's track titles in order, matched
        // to launcher rows 0 to 2.
        int[] titles = {R.array.audioplayer_1592924378_56ebea12aa_titles,
                R.array.audioplayer_1592924381_5998b29b32_titles, R.array.audioplayer_1592924381_5b64b5980f_titles};
        for (int i = 0; i < 3; i++) {
            screens.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            AudioplayerActivity activity = (AudioplayerActivity) screen.get();
            // The progress bar stays visible until the load jobs have been pumped, and then hides.
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
            pump();

            assertEquals(View.GONE, activity.progressBar.getVisibility());
            List<String> shown = new ArrayList<>();
            for (int row = 0; row < activity.trackList.getCount(); row++) {
                shown.add((String) ((Map<?, ?>) activity.trackList.getItemAtPosition(row)).get("title"));
            }
            assertEquals(Arrays.asList(app.getResources().getStringArray(titles[i])), shown);
            // After loading, the screen's playlist file exists in app storage.
            assertTrue(app.getFileStreamPath(activity.getPlaylistFileName()).exists());
            // Stopping the screen starts SAVE_CACHE with ONLY_IF_CHANGED set.
            screen.stop();
            Intent save = shadowOf(app).getNextStartedService();
            assertEquals("com.solrovio.lagudennycaknanlosdol.AudioCache.action.SAVE_CACHE", save.getAction());
            assertTrue(save.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.ONLY_IF_CHANGED", false));
        }
    }

    /** Track 1 shows its title and picture; track 2 keeps the placeholder and is not asked again. */
    void checkCover(Class<? extends AudioplayerActivity> cls) throws Exception {
        AudioplayerActivity activity = open(cls);
        select(activity, 0);
        // The title shows at once on selection; the cover only arrives after later pumps.
        assertEquals(activity.tracks.get(0).title, activity.titleView.getText().toString());
        waitFor(() -> coverWidth(activity) == 5);

        select(activity, 1);
        // Track 2 has no picture, so the screen records its URL in failedThumbnailKey and keeps
        // the 48-wide placeholder.
        waitFor(() -> activity.tracks.get(1).url.equals(activity.failedThumbnailKey));
        assertEquals(48, coverWidth(activity));
        // Reselecting track 2 must not ask for its picture again, while switching back to track 1
        // asks once more, so the counter grows by exactly one.
        int asked = PictureShadow.asked;
        select(activity, 1);
        select(activity, 0);
        waitFor(() -> coverWidth(activity) == 5);
        assertEquals(asked + 1, PictureShadow.asked);
    }

    /** Info: dialog 3 while the tags are read, then dialog 2 with them; no tags; unreadable. */
    void checkInfo(Class<? extends AudioplayerActivity> cls) throws Exception {
        AudioplayerActivity activity = open(cls);
        List<AudioItem> tracks = activity.tracks;
        // Track 1's text lists its tags between the title and the URL; track 2 has no tags, so it
        // shows only title and URL.
        String[] expected = {"Title: " + tracks.get(0).title + "\nArtist: Ana\nAlbum: Tides\nGenre: Folk\nURL: "
                + tracks.get(0).url, "Title: " + tracks.get(1).title + "\nURL: " + tracks.get(1).url};
        for (int i = 0; i < 2; i++) {
            select(activity, i);
            activity.infoButton.performClick();
            // A ProgressDialog is shown while the tags are read, before the alert that holds the
            // result.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            waitFor(() -> activity.infoLoaded);
            assertEquals(expected[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Reading track 3 throws, so a toast with unable_to_get_track_info takes the place of the
        // dialog.
        select(activity, 2);
        activity.infoButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectingATrackShowsItsTitleAndCoverArt() throws Exception {
        checkCover(AudioplayerActivity.class);
    }

    @Test
    public void infoShowsTheTagsOrTitleAndUrlOrSaysTheTrackCannotBeRead() throws Exception {
        checkInfo(AudioplayerActivity.class);
    }

    @Test
    public void secondScreenRunsThroughItsOwnManagerAndHelpers() throws Exception {
        checkCover(Audioplayer_1592924381_5998b29b32.class);
        checkInfo(Audioplayer_1592924381_5998b29b32.class);
    }

    @Test
    public void thirdScreenRunsThroughItsOwnManagerAndHelpers() throws Exception {
        checkCover(Audioplayer_1592924381_5b64b5980f.class);
        checkInfo(Audioplayer_1592924381_5b64b5980f.class);
    }

    @Test
    public void playThenStopDriveAudioService() throws Exception {
        AudioplayerActivity activity = open(AudioplayerActivity.class);
        // Play and stop reach AudioService only as intents, which pump records rather than runs.
        select(activity, 2);
        activity.playButton.performClick();
        activity.stopButton.performClick();
        pump();

        assertEquals(2, played.size());
        Intent play = played.get(0);
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(activity.tracks.get(2).url, play.getStringExtra(AudioService.EXTRA_URL));
        assertEquals(activity.tracks.get(2).title, play.getStringExtra(AudioService.EXTRA_TITLE));
        // The first screen's cache file name is passed so that AudioService can look up a cached
        // copy of the track.
        assertEquals("audioplayer_1592924378_56ebea12aa.cache",
                play.getStringExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME));
        assertEquals(AudioService.ACTION_STOP, played.get(1).getAction());
    }

    @Test
    public void downloadCachesAndAutoplaysThenDeletesAndCancelsWhileDownloading() throws Exception {
        // Downloads need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 8000 matches the host used for the track URLs in setUp; only p1's track1 is served.
        try (LoopbackServer server = new LoopbackServer(8000)) {
            server.serve("/p1/track1.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
            AudioplayerActivity activity = open(AudioplayerActivity.class);
            String key = activity.tracks.get(0).url;
            select(activity, 0);
            assertEquals("Download", label(activity));
            // One pump runs the download to the end. The button then reads Delete, and autoplay
            // sends a PLAY intent for the same URL.
            activity.downloadButton.performClick();
            pump();

            File copy = new File(cache.getFilePath(key));
            assertEquals(3, copy.length());
            assertEquals("Delete", label(activity));
            assertEquals(AudioService.ACTION_PLAY, played.get(0).getAction());
            assertEquals(key, played.get(0).getStringExtra(AudioService.EXTRA_URL));

            // Pressing the button again deletes the copy; the label returns to Download once the
            // delete's result arrives.
            activity.downloadButton.performClick();
            waitFor(() -> "Download".equals(label(activity)));
            assertFalse(copy.exists());

            // Track 2: its download is queued but not run, so the control cancels it.
            select(activity, 1);
            activity.downloadButton.performClick();
            // Only the DOWNLOAD command is delivered to the cache, so its downloader job stays
            // queued and the item shows Cancel.
            cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            shadowOf(getMainLooper()).idle();
            assertEquals("Cancel", label(activity));
            activity.downloadButton.performClick();
            // Skips the queued downloader start; the next started intent is the CANCEL to
            // FileDownloader carrying track 2's URL.
            shadowOf(app).getNextStartedService();
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals("com.solrovio.lagudennycaknanlosdol.FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(activity.tracks.get(1).url,
                    cancel.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI"));
        }
    }
}
