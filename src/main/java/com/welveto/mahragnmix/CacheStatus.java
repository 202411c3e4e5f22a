package com.welveto.mahragnmix;

/**
 * State of one cached audio item; sent by name in the STATUS_CHANGE broadcast
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
