package com.welveto.mahragnmix;

import static com.welveto.mahragnmix.ServiceHost.ACTION;
import static com.welveto.mahragnmix.ServiceHost.BROADCAST;
import static com.welveto.mahragnmix.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    private static final String URI = "http://example.com/song.mp3";

    private final ServiceHost host = new ServiceHost();

    private void cache(String path) {
        host.service.setItemPath(URI, path);
        host.service.setItemFlag(URI, true);
        host.service.setItemStatus(URI, CacheStatus.DOWNLOADED);
        host.start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URI));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        cache(file.getPath());

        Intent deleted = host.await("DELETED");
        assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertTrue(host.service.containsItem(URI));
        assertFalse(host.service.isCached(URI));
        assertEquals(CacheStatus.READY, host.service.getItemStatus(URI));
    }

    @Test
    public void itemWhoseFileIsGoneIsUnflaggedAtOnce() {
        cache(new File(host.app.getCacheDir(), "gone.mp3").getPath());

        assertFalse(host.service.isCached(URI));
        assertEquals(CacheStatus.READY, host.service.getItemStatus(URI));
        assertFalse(host.service.deleteAudio("http://example.com/other.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.broadcasts.stream().anyMatch(intent -> (BROADCAST + "DELETED").equals(intent.getAction())));
    }
}
