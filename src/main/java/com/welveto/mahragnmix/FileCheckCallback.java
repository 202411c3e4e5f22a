package com.welveto.mahragnmix;

import java.io.File;

/**
 * Deletes a checked cache file, keeps its item unflagged with status READY and tells the service's
 * clients of the deletion
 */
public class FileCheckCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public FileCheckCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileChecked(boolean exists) {
        boolean deleted = exists && new File(path).delete();
        service.setItemFlag(uri, false);
        service.setItemStatus(uri, CacheStatus.READY);
        if (deleted) {
            service.notifyDeleted(uri, path);
        }
    }
}
