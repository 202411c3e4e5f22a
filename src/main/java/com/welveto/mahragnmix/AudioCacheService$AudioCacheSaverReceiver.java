package com.welveto.mahragnmix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the broadcasts of AudioCacheSaver and starts a pending load once saving has ended
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welveto.mahragnmix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
            // Broadcasts for any file other than the one being saved are ignored.
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.notifySaved(filename);
                // Saved, cancelled and failed saves all end the same way: the save slot is freed
                // and any load queued by loadAudio starts. A failed save therefore never holds
                // back that load.
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                    // loadCache itself ignores the file if that file is already loading.
                    this.service.loadCache(this.service.pendingLoadFile);
                    this.service.pendingLoadFile = "";
                }
            }
        } else if ("com.welveto.mahragnmix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.notifyCancelled(filename);
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFile);
                    this.service.pendingLoadFile = "";
                }
            }
        } else if ("com.welveto.mahragnmix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.notifyError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFile);
                    this.service.pendingLoadFile = "";
                }
            }
        }
    }
}
