package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs an audio section as the app does under Robolectric: opens it from the home screen, lets
 * its bindService reach a real AudioService and hands every service it starts to that service.
 */
final class AudioScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audioService;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    AudioScreenDriver() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Taps the section on the home screen and starts the screen it opens. */
    <T extends Activity> T open(Class<T> section) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.sections);
        int position = java.util.Arrays.asList(HomeActivity.SECTIONS).indexOf(section);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        T screen = Robolectric.buildActivity(section, opened).setup().get();
        pump();
        return screen;
    }

    /** Delivers the services started so far, and what they start in turn, then idles the main thread. */
    void pump() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                Service service = services.get(type);
                if (service == null) {
                    service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    services.put(type, service);
                }
                if (service instanceof IntentService) {
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                } else {
                    service.onStartCommand(started, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits, up to five seconds, for work on other threads to show on the main thread. */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    static View find(Activity screen, int id) {
        return screen.findViewById(id);
    }
}
