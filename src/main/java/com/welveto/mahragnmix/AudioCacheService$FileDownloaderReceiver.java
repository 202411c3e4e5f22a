package com.welveto.mahragnmix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the cache items on the broadcasts of FileDownloader and forwards them to other components
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // cache is used without a null check here. onDestroy unregisters this receiver before it
        // sets cache to null.
        String action = intent.getAction();
        if ("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
            // URIs the cache does not contain are ignored, including downloads started for a map
            // that a later load has replaced.
            if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
                String to = intent.getStringExtra("com.welveto.mahragnmix.extra.TO_PATH");
                this.service.cache.setItemStatus(from, CacheStatus.DOWNLOADING);
                this.service.notifyDownloading(from, to);
            }
        }
        // A plain if rather than else-if; the actions are distinct, so at most one branch runs.
        if ("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
            if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
                String to = intent.getStringExtra("com.welveto.mahragnmix.extra.TO_PATH");
                // The item is flagged as cached before its status becomes DOWNLOADED. While the
                // file exists, downloadAudio then returns it without downloading again.
                this.service.cache.setItemFlag(from, true);
                this.service.cache.setItemStatus(from, CacheStatus.DOWNLOADED);
                this.service.notifyDownloaded(from, to, intent.getBooleanExtra("com.welveto.mahragnmix.extra.AUTOPLAY", false));
            }
        } else if ("com.welveto.mahragnmix.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
            if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
                // Only the item status changes; no broadcast is sent for a cancelled download.
                this.service.cache.setItemStatus(from, CacheStatus.CANCELLED);
            }
        } else if ("com.welveto.mahragnmix.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
            if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
                this.service.cache.setItemStatus(from, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.welveto.mahragnmix.extra.ERROR_MESSAGE");
                // A non-empty message goes out through notifyErrorFile; otherwise the generic
                // ERROR is sent without details.
                if (message != null && message.length() > 0) {
                    this.service.notifyErrorFile(message);
                } else {
                    this.service.notifyError();
                }
            }
        }
    }
}
