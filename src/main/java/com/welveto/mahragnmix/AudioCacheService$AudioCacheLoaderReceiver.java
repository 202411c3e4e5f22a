package com.welveto.mahragnmix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Loads AudioCacheMap on the case of receiving broadcasted load message from AudioCacheLoader
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welveto.mahragnmix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
            // Only the result for the file currently loading is taken. Results of a superseded or
            // finished load are ignored.
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.defaultSaveFile = filename;
                // The whole map is replaced by the parcelled one. defaultSaveFile switches to this
                // file, so the next save writes back to it.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.welveto.mahragnmix.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingLoadFile)) {
                    this.service.pendingLoadFile = "";
                }
                // The new map gets a LoaderCacheListener, not the ServiceCacheListener set in
                // onCreate.
                this.service.cache.setListener(new LoaderCacheListener(this));
                this.service.notifyLoaded(filename);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if ("com.welveto.mahragnmix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.notifyCancelled(filename);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if ("com.welveto.mahragnmix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.notifyError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
