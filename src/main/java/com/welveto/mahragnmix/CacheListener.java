package com.welveto.mahragnmix;

/**
 * Told of each status change of a cache item
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
