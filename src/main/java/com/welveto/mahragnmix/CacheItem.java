package com.welveto.mahragnmix;

import java.io.Serializable;

/**
 * One audio of the cache, kept in AudioCacheMap under its uri
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    String name = "";
    String path = "";
    int size;
    CacheStatus status = CacheStatus.NONE;
    boolean cached;

    /**
     * The item returned for an uri that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }
}
