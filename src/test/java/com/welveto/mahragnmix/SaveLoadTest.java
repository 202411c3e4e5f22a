package com.welveto.mahragnmix;

import static com.welveto.mahragnmix.ServiceHost.ACTION;
import static com.welveto.mahragnmix.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private static final String SONG = "http://example.com/song.mp3";
    private static final String TUNE = "http://example.com/tune.ogg";

    private final ServiceHost host = new ServiceHost();

    private void save(String file) throws Exception {
        host.start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", file));
        host.deliver(AudioCacheSaver.class);
        assertEquals(file, host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    private void load(String file) throws Exception {
        host.start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", file));
        host.deliver(AudioCacheLoader.class);
    }

    @Test
    public void saveWithoutFileNameWritesTheDefaultFile() throws Exception {
        host.service.setItemStatus(SONG, CacheStatus.READY);
        host.start(new Intent(ACTION + "SAVE_CACHE"));
        host.deliver(AudioCacheSaver.class);

        String file = host.await("SAVED").getStringExtra(EXTRA + "FILENAME");
        assertEquals("com.welveto.mahragnmix_cache.dat", file);
        assertTrue(host.app.getFileStreamPath(file).length() > 0);
    }

    @Test
    public void loadBringsBackTheSavedItems() throws Exception {
        host.service.setItemSizeAndStatus(SONG, 42, CacheStatus.DOWNLOADED);
        host.service.setItemPath(SONG, "/music/song.mp3");
        host.service.setItemFlag(SONG, true);
        save("a.dat");
        host.service.setItemStatus(TUNE, CacheStatus.QUEUED);

        load("a.dat");

        assertEquals("a.dat", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(host.service.containsItem(TUNE));
        assertTrue(host.service.isCached(SONG));
        CacheItem item = host.service.getItem(SONG);
        assertEquals(42, item.getSize());
        assertEquals(CacheStatus.DOWNLOADED, item.getStatus());
        assertEquals("/music/song.mp3", item.getPath());
        // the loaded map still reports its status changes
        host.broadcasts.clear();
        host.service.setItemStatus(SONG, CacheStatus.READY);
        assertEquals("READY", host.await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMissingFileIsAnErrorAndKeepsTheCache() throws Exception {
        host.service.setItemStatus(SONG, CacheStatus.READY);

        load("missing.dat");

        host.await("ERROR");
        assertTrue(host.service.containsItem(SONG));
    }

    @Test
    public void loadAudioSavesTheCurrentFileBeforeLoadingAnother() throws Exception {
        String added = "http://example.com/added.mp3";
        host.service.setItemStatus(TUNE, CacheStatus.READY);
        save("c.dat");
        host.service.setItemStatus(SONG, CacheStatus.READY);
        save("b.dat");
        load("b.dat");
        host.await("LOADED");
        host.service.setItemStatus(added, CacheStatus.READY);

        host.service.loadAudio("c.dat");
        host.deliver(AudioCacheSaver.class);
        assertEquals("b.dat", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.deliver(AudioCacheLoader.class);
        assertEquals("c.dat", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.containsItem(TUNE));
        assertFalse(host.service.containsItem(SONG));

        host.controller.destroy();
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("c.dat", save.getStringExtra(EXTRA + "FILENAME"));

        ServiceHost again = new ServiceHost();
        again.start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "b.dat"));
        again.deliver(AudioCacheLoader.class);
        again.await("LOADED");
        assertTrue(again.service.containsItem(added));
    }
}
