package com.solrovio.lagudennycaknanlosdol;

/**
 * Told of every status change of an {@link AudioCacheMap} entry.
 */
public interface Callback {
    /**
     * key is the map key of the entry whose status changed.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
