/*
 * Test harness that stands in for Android's service plumbing under Robolectric. The constructor
 * clears the LocalBroadcastManager singleton, makes every media source last 3000 ms and routes
 * bindService for AudioService to the binder of the instance that service() creates. service()
 * keeps one controller per service class and rebuilds an IntentService once it has stopped itself
 * for the last start id it got. pump() alternates idling the main looper with delivering queued
 * startService intents, and await() repeats pump() against a wall-clock limit. Create the host
 * before building an activity, so the binder is registered before the screen binds.
 */
package com.fenmevia.suraharrahmanmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Joins the app's parts as Android does: intents passed to startService reach the real service
 * classes, bindService reaches the player's binder (the one service the screens bind), and an
 * IntentService that stopped itself after its last intent is destroyed and made anew for the next
 * one. Every media source plays for 3 s. Each host starts with a new LocalBroadcastManager, so
 * screens and services of earlier tests no longer receive.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated service() calls return the same instance until
     * it is destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last handed to each class, compared with the id the service passed to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * A single counter shared by all services, so start ids keep rising across the whole host; the
     * first is 1.
     */
    private int startId;

    AppHost() {
        try {
            // Nulling the static instance by reflection makes the next getInstance build a new
            // manager, dropping receivers registered by earlier tests.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // MediaInfo(3000, 0) gives every source a duration of 3000 ms and no preparation delay;
        // the tests' "0:03" and seek bar maximum of 3000 rest on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // service() runs here, so the binder the screens receive and the instance the tests
        // inspect belong to the same AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** The running instance of the service, created when there is none. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        // Only IntentServices are recycled; any other service lives until the host is discarded.
        if (controller != null && controller.get() instanceof IntentService) {
            ShadowService shadow = shadowOf(controller.get());
            // The service is destroyed only when stopSelf named the latest start id: with ids 4
            // and 5 delivered, stopSelf(4) keeps it running because intent 5 is still pending.
            if (shadow.isStoppedBySelf() && lastStartId.containsKey(type)
                    && shadow.getStopSelfId() == lastStartId.get(type)) {
                controller.destroy();
                controller = null;
            }
        }
        if (controller == null) {
            // create() runs onCreate only; onStartCommand is called later by deliver().
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** Hands every started intent to its service and runs the main looper, until nothing is left. */
    void pump() {
        Intent intent;
        do {
            // The looper is idled first so posted main-thread work can start services; the loop
            // ends only after a pass finds no intent, because a delivered intent may start further
            // ones.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    void deliver(Intent intent) {
        try {
            // Intents are expected to name their component explicitly; its class name picks the
            // service class.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            // The id is recorded before onStartCommand runs, so a stopSelf made inside it can
            // already match.
            lastStartId.put(type, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the condition holds (services' worker threads run meanwhile); false after 10 s. */
    boolean await(BooleanSupplier condition) {
        // Wall-clock time is used because the services' worker threads run in real time, not in
        // the looper's simulated time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 20 ms sleep gives worker threads time to progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
