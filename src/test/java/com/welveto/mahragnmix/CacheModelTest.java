package com.welveto.mahragnmix;

import static com.welveto.mahragnmix.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest {
    private static final String URI = "http://example.com/audio/song.mp3";

    private final ServiceHost host = new ServiceHost();

    private AudioCacheService bind() {
        return ((ServiceBinder) host.service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    @Test
    public void boundClientGetsTheStartedService() {
        assertSame(host.service, bind());
    }

    @Test
    public void itemsSetThroughTheBoundServiceReadBack() {
        AudioCacheService cache = bind();
        cache.setItemSizeAndStatus(URI, 42, CacheStatus.DOWNLOADED);
        cache.setItemPath(URI, "/music/song.mp3");
        cache.setItemFlag(URI, true);

        assertTrue(cache.containsItem(URI));
        assertTrue(cache.isCached(URI));
        CacheItem item = cache.getItem(URI);
        assertEquals(42, item.getSize());
        assertEquals(CacheStatus.DOWNLOADED, item.getStatus());
        assertEquals("/music/song.mp3", cache.getItemPath(URI));
        assertEquals("song.mp3", cache.getItemName(URI));

        String other = "http://example.com/other.mp3";
        assertFalse(cache.containsItem(other));
        assertFalse(cache.isCached(other));
        assertEquals(CacheStatus.NONE, cache.getItemStatus(other));
        assertEquals("", cache.getItemPath(other));

        String first = cache.generateItemPath(URI);
        assertNotEquals(first, cache.generateItemPath(URI));
        assertEquals(cache.getCacheDirPath(), new File(first).getParent());
    }

    @Test
    public void statusChangeIsBroadcastAndReachesTheClientListener() throws Exception {
        AudioCacheService cache = bind();
        List<CacheStatus> heard = new ArrayList<CacheStatus>();
        cache.setListener((uri, status) -> heard.add(status));

        cache.setItemStatus(URI, CacheStatus.QUEUED);

        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(List.of(CacheStatus.QUEUED), heard);
    }

    @Test
    public void cacheKeepsItsItemsThroughAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemSizeAndStatus(URI, 42, CacheStatus.DOWNLOADED);
        map.setItemPath(URI, "/music/song.mp3");
        map.setItemFlag(URI, true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(URI);
        assertEquals("song.mp3", item.getName());
        assertEquals("/music/song.mp3", item.getPath());
        assertEquals(42, item.getSize());
        assertEquals(CacheStatus.DOWNLOADED, item.getStatus());
        assertTrue(item.isCached());
        parcel.recycle();
    }
}
