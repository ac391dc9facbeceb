package com.solrovio.lagudennycaknanlosdol;

/**
 * One entry of an {@link AudioCacheMap}: where the cached file of a track lives and how far its
 * download has come.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    String fileName = "";
    /**
     * A new entry starts READY with an empty path and name, never null.
     */
    Status status = Status.READY;
    int progress;
    boolean downloaded;
    boolean persistent;

    /**
     * Each call returns a new instance, so callers may change it without touching other entries.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
