package com.welveto.mahragnmix;

/**
 * The ServiceCacheListener of a freshly loaded cache, reaching the service through the loader receiver
 */
public class LoaderCacheListener extends ServiceCacheListener {

    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
