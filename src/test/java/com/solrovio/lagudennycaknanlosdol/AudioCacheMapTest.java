/*
 * Exercises AudioCacheMap on its own, without the service: eviction once a capacity is passed,
 * with a callback for each removal; merging another map's entries; saving to and loading from a
 * named index file through the application context, with a CancelSignal; and choosing file names
 * that avoid files already on disk. Each test builds fresh maps, and the save/load test writes a
 * real index file named "index".
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache index's own rules: capacity, merging, saving and loading. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates a real temp file under the cache directory and records it as the key's downloaded
     * file, so eviction has a file to delete and the test can check that it is gone.
     */
    File downloaded(AudioCacheMap map, String key) throws Exception {
        File file = File.createTempFile("track", ".mp3", context.getCacheDir());
        map.setFilePath(key, file.getPath());
        map.setDownloaded(key, true);
        return file;
    }

    @Test
    public void pastCapacityDropsLeastRecentlyUsedEntryThatIsNotPersistent() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 3. The listener appends the key and its third argument, so the expected "ctrue"
        // means key c was removed with true.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + success));
        downloaded(map, "a");
        // a is persistent, so eviction has to pass over it even though it is the oldest entry.
        map.setPersistent("a", true);
        File b = downloaded(map, "b");
        File c = downloaded(map, "c");
        // Reading b's path counts as a use, which leaves c as the least recently used
        // non-persistent entry when d arrives as the fourth.
        map.getFilePath("b");
        downloaded(map, "d");
        assertEquals(Arrays.asList("ctrue"), deleted);
        assertFalse(c.exists());
        assertFalse(map.containsItem("c"));
        assertTrue(b.exists() && map.containsItem("a") && map.containsItem("b") && map.containsItem("d"));
    }

    @Test
    public void mergeFromKeepsOwnEntriesAndTakesTheOthers() {
        AudioCacheMap map = new AudioCacheMap(), other = new AudioCacheMap();
        map.setFilePath("both", "/mine.mp3");
        map.setFilePath("mine", "/only.mp3");
        other.setFilePath("both", "/theirs.mp3");
        other.setDownloaded("both", true);
        map.mergeFrom(other);
        // Where both maps hold a key, the expected result is the other map's path and downloaded
        // flag, while keys held only by this map stay as they were.
        assertEquals("/theirs.mp3", map.getFilePath("both"));
        assertTrue(map.hasFile("both"));
        assertEquals("/only.mp3", map.getFilePath("mine"));
    }

    @Test
    public void saveLoadRoundTripAndCancelledSaveKeepsOldFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("k", "/dir/k.mp3");
        // Progress 40 and status ERROR are set in one call; both have to survive the round trip
        // along with the other fields.
        map.setStatusAndProgress("k", 40, CacheItem.Status.ERROR);
        map.setDownloaded("k", true);
        map.setPersistent("k", true);
        map.save(context, "index", new CancelSignal());

        AudioCacheMap other = new AudioCacheMap();
        other.setFilePath("new", "/new.mp3");
        // A save whose signal is already cancelled has to leave the earlier "index" file
        // untouched, which the load below confirms by not finding "new".
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        other.save(context, "index", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "index", new CancelSignal());
        CacheItem item = loaded.getItem("k");
        // fileName is expected to be the last path segment of filePath, so "/dir/k.mp3" gives
        // "k.mp3".
        assertEquals(Arrays.asList("/dir/k.mp3", "k.mp3", CacheItem.Status.ERROR, 40, true, true),
                Arrays.asList(item.filePath, item.fileName, item.status, item.progress, item.downloaded, item.persistent));
        assertFalse(loaded.containsItem("new"));
        // Loading a name that was never saved throws FileNotFoundException rather than producing
        // an empty map.
        assertThrows(FileNotFoundException.class, () -> loaded.load(context, "none", new CancelSignal()));
    }

    @Test
    public void generateFileNameAvoidsFilesAlreadyThere() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // With no file present, the name is the URL's last segment placed inside the map's
        // directory.
        String first = map.generateFileName("http://localhost/a/song.mp3");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        // Once song.mp3 exists, another URL with the same last segment gets "-1" inserted before
        // the extension.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(first).createNewFile());
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(),
                map.generateFileName("http://localhost/b/song.mp3"));
    }
}
