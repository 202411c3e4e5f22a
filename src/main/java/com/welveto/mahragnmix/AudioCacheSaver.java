package com.welveto.mahragnmix;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the AUDIO_CACHE map to the app's file FILENAME off the main thread, then broadcasts SAVED or ERROR
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.welveto.mahragnmix.extra.AUDIO_CACHE");
        Intent result = new Intent("com.welveto.mahragnmix.AudioCacheSaver.broadcast.SAVED");
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            result.setAction("com.welveto.mahragnmix.AudioCacheSaver.broadcast.ERROR");
        }
        result.putExtra("com.welveto.mahragnmix.extra.FILENAME", file);
        sendBroadcast(result);
    }
}
