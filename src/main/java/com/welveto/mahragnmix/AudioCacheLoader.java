package com.welveto.mahragnmix;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map from the app's file FILENAME off the main thread, then broadcasts LOADED with it, or ERROR
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
        Intent result = new Intent("com.welveto.mahragnmix.AudioCacheLoader.broadcast.ERROR");
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(file))) {
            AudioCacheMap cache = new AudioCacheMap();
            cache.items.putAll((Map<String, CacheItem>) in.readObject());
            result.putExtra("com.welveto.mahragnmix.extra.AUDIO_CACHE", cache);
            result.setAction("com.welveto.mahragnmix.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | ClassNotFoundException e) {
            // a missing or unreadable file is an error
        }
        result.putExtra("com.welveto.mahragnmix.extra.FILENAME", file);
        sendBroadcast(result);
    }
}
