package com.solrovio.lagudennycaknanlosdol;

import android.content.Context;

import java.io.IOException;

/** SKELETON: to be written. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    Callback statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void save(Context context, String fileName, SaveTask task) throws IOException { }
    void load(Context context, String fileName, SaveTask task) throws IOException { }
    void mergeFrom(AudioCacheMap other) { }
    boolean hasFile(String key) { return false; }
    boolean containsItem(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    String getFilePath(String key) { return ""; }
    void setFilePath(String key, String path) { }
    String getFileName(String key) { return ""; }
    CacheItem.Status getStatus(String key) { return CacheItem.Status.READY; }
    void setStatus(String key, CacheItem.Status status) { }
    void setProgress(String key, int progress) { }
    void setStatusAndProgress(String key, int progress, CacheItem.Status status) { }
    void setDownloaded(String key, boolean downloaded) { }
    void setPersistent(String key, boolean persistent) { }
    String getDirectory() { return ""; }
    String generateFileName(String key) { return ""; }
}
