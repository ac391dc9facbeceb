package com.solrovio.lagudennycaknanlosdol;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: one {@link CacheItem} per track URL, kept in least recently used
 * order. Past its capacity the least recently used entry that is not persistent is dropped and
 * its downloaded file deleted. The index is saved to and loaded from app-private file storage.
 * <p>
 * The saver, loader and updater use maps on their worker threads, so the methods are synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 each put drops every other non-persistent entry, so this map keeps at most
     * its newest non-persistent entry besides persistent ones.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    Callback statusListener;
    DeleteListener deleteListener;

    /**
     * Persistent entries are never evicted, so the size can stay above this.
     */
    private final int capacity;
    // access order: iteration starts at the least recently used entry
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Writes the index to a temporary file first; only a save that was not cancelled replaces the
     * old index, so a cancelled save leaves the old file as it was.
     */
    synchronized void save(Context context, String fileName, SaveTask task) throws IOException {
        String tempName = fileName + ".tmp";
        boolean complete = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The count is written before the entries, so a save cancelled mid-loop would announce
            // more entries than it holds; that is why such a file is deleted.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
                out.writeBoolean(item.persistent);
            }
            // Checked again after the loop, so a cancel that comes after the last entry still
            // counts.
            complete = !task.isCancelled();
        } finally {
            out.close();
            // Also runs when a write throws, so a partial temporary file is not left behind.
            if (!complete) context.deleteFile(tempName);
        }
        // When the rename fails, the old index stays and the temporary file is left in place.
        if (complete && !context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("unable to replace " + fileName);
        }
    }

    /**
     * Adds the entries saved in fileName, oldest first. A missing file throws
     * FileNotFoundException; a cancelled load stops early.
     */
    synchronized void load(Context context, String fileName, SaveTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)));
        try {
            // The read order must match save: count, then per entry key, filePath, fileName,
            // status name, progress and two booleans. A file shorter than its count ends in
            // EOFException.
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                item.persistent = in.readBoolean();
                // Entries come in least recently used order, so putting them in turn rebuilds the
                // same order; puts past capacity evict as usual.
                put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies every entry of other into this map; where both hold a key, other's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // The copy is taken under other's lock, and that lock is released before this one is
        // taken, so the two locks are never held together.
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The CacheItem objects are shared, not copied, so later changes through either map
            // show in both.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * In access order a get counts as a use and moves the entry to the most recently used end.
     * containsItem does not.
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Never returns null; for an unknown key the returned item is not in the map, so changes to it
     * are not stored. The setters create the entry.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /** Sets the path and, from it, the file name. */
    synchronized void setFilePath(String key, String path) {
        CacheItem item = obtain(key);
        item.filePath = path;
        item.fileName = AudioCacheService.getBaseName(path);
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        // The listener runs on the caller's thread while this map's lock is held.
        statusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setStatusAndProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.status = status;
        statusChanged(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setPersistent(String key, boolean persistent) {
        obtain(key).persistent = persistent;
    }

    /** The app-specific cache folder on external storage. */
    String getDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.solrovio.lagudennycaknanlosdol/files/audio_cache";
    }

    /**
     * A path in the cache folder named after the key's base name; "name-1.ext", "name-2.ext" ...
     * when files of that name are already there.
     */
    String generateFileName(String key) {
        String name = AudioCacheService.getBaseName(key);
        int dot = name.lastIndexOf('.');
        // A leading dot counts as no extension. With "song.mp3" taken, the result is "song-1.mp3",
        // then "song-2.mp3"; "track" becomes "track-1".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Names are only checked, not reserved: no file is created here.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), stem + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private void statusChanged(String key, CacheItem.Status status) {
        Callback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding the entry may evict another one.
            put(key, item);
        }
        return item;
    }

    /**
     * Adds an entry; past the capacity the least recently used entry other than this one that is
     * not persistent is dropped, and its downloaded file deleted.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Repeats until the size is back within capacity or only persistent entries and the new
        // one are left.
        while (items.size() > capacity) {
            String oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The new key is skipped, so an entry is not evicted right after being added.
                if (!entry.getValue().persistent && !entry.getKey().equals(key)) {
                    oldest = entry.getKey();
                    break;
                }
            }
            // Every other entry is persistent, so the map stays over capacity.
            if (oldest == null) return;
            CacheItem dropped = items.remove(oldest);
            // Only downloaded entries with a path have a file, and the listener hears only about
            // those.
            if (dropped.downloaded && dropped.filePath.length() > 0) {
                File file = new File(dropped.filePath);
                // A file that was already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    // Called while this map's lock is held.
                    listener.onDeleted(oldest, dropped.filePath, success);
                }
            }
        }
    }
}
