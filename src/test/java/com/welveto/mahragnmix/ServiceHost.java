/*
 * Runs AudioCacheService under Robolectric and lets tests drive it and observe it. The constructor
 * registers a receiver that appends each cache broadcast to the broadcasts list, then creates the
 * service with a START intent. start sends later intents to that same instance, and deliver runs
 * whichever service the app started next. Receivers only run while the main looper is idled, so
 * tests read broadcasts through await, which idles it.
 */
package com.welveto.mahragnmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Hosts AudioCacheService as Android would: starts it, hands the services it starts their intents,
 * and records the AudioCache broadcasts it sends.
 */
final class ServiceHost {
    static final String ACTION = "com.welveto.mahragnmix.AudioCache.action.";
    static final String BROADCAST = "com.welveto.mahragnmix.AudioCache.broadcast.";
    static final String EXTRA = "com.welveto.mahragnmix.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Start ids begin at 1 for the first command and are pre-incremented by start and deliver, so
     * they count 2, 3, … across all services built here.
     */
    private int startId = 1;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(BROADCAST + name);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"));
        service = controller.create().startCommand(0, startId).get();
    }

    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the next service that was started, which must be of the given class. */
    <T extends Service> ServiceController<T> deliver(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the next started intent targets some other class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so a broadcast already queued is seen without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // The deadline is ten seconds after entry, checked every 10 ms between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Takes the first broadcast of that name out of those received, waiting for it if need be. */
    Intent await(String name) throws InterruptedException {
        // The lambda can only capture effectively final locals, so the match is handed out through
        // a one-element array.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : broadcasts) {
                if ((BROADCAST + name).equals(intent.getAction())) {
                    found[0] = intent;
                    // Removing the match lets a second await for the same name return the next
                    // such broadcast. The method returns at once after removing, so the loop never
                    // iterates the changed list.
                    return broadcasts.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }
}
