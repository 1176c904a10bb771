package com.jalnobex.boda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the start and the tests: each service the app starts or binds is
 * created once and handed its intents, and the main looper runs while the services' own threads
 * work.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Robolectric lists bind intents among the started ones; these are only ever bound.
     */
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    /**
     * Each test is a new process: the app's statics and the process-wide broadcast manager start
     * afresh, so nothing left by an earlier test reacts to this one's broadcasts.
     */
    Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        Audio472668_PlaylistManager.setCurrentPlaylist(null);
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
        bindOnly.add(bindable(new Intent("com.jalnobex.boda.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent("com.jalnobex.boda.audio.action.PLAY", null, app, AudioService.class));
    }

    private Intent bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) service(cls.getName());
    }

    private Service service(String className) {
        ServiceController<?> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Destroys each service made here, as Android does when the app goes; their receivers go too.
     */
    void close() {
        services.values().forEach(ServiceController::destroy);
    }

    /**
     * Opens the screen that the launcher intent names, as Android does at a start.
     */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        run(() -> false, 300);
        return controller;
    }

    /**
     * Hands started intents to their services and runs the main looper until done holds.
     */
    void until(BooleanSupplier done) {
        if (!run(done, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    boolean run(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly.stream().anyMatch(intent::filterEquals)) {
                    continue;
                }
                service(intent.getComponent().getClassName());
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
