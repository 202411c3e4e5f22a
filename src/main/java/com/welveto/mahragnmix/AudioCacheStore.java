package com.welveto.mahragnmix;

/**
 * The audio cache as its clients see it: items keyed by uri
 */
public interface AudioCacheStore {
    boolean containsItem(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    CacheStatus getItemStatus(String uri);

    String getItemName(String uri);

    String getItemPath(String uri);

    String getCacheDirPath();

    String generateItemPath(String uri);

    void setItemSize(String uri, int size);

    void setItemStatus(String uri, CacheStatus status);

    void setItemSizeAndStatus(String uri, int size, CacheStatus status);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean flag);

    void setListener(CacheListener listener);
}
