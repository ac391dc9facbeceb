package com.solrovio.lagudennycaknanlosdol;

/**
 * Marks a listener of cache status changes.
 */
public interface StatusListener {
}
