package com.welveto.mahragnmix;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items keyed by uri. A setter on an unknown uri adds the item. It travels between
 * the services as a Parcelable, its items go to its file serialized; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(uri).getLastPathSegment();
            item.name = name != null ? name : "";
            items.put(uri, item);
        }
        return item;
    }

    private void changeStatus(String uri, CacheItem item, CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheItem getItem(String uri) {
        return containsItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public CacheStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getItemName(String uri) {
        return getItem(uri).name;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * On Android java.io.tmpdir is the app's cache directory, so no Context is needed.
     */
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new file path in the cache directory on every call.
     */
    @Override
    public String generateItemPath(String uri) {
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    @Override
    public void setItemStatus(String uri, CacheStatus status) {
        changeStatus(uri, item(uri), status);
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, CacheStatus status) {
        CacheItem item = item(uri);
        item.size = size;
        changeStatus(uri, item, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        item(uri).cached = flag;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    ///////////////////////////////////Parcelable///////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.name);
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                map.items.put(source.readString(), item);
                item.name = source.readString();
                item.path = source.readString();
                item.size = source.readInt();
                item.status = CacheStatus.valueOf(source.readString());
                item.cached = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
