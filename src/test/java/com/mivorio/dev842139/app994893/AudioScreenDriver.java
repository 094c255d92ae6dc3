package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs an audio section as the app does under Robolectric: opens it from the home screen, lets
 * its bindService reach a real AudioService and AudioCacheService and hands every service it
 * starts to that service.
 */
final class AudioScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    AudioScreenDriver() {
        // Each test is a new process: no cache index held in memory yet, and no receivers left
        // registered by the services and screens of an earlier test.
        AudioCacheService.putCache("audio_cache.dat", null);
        try {
            // The field is looked up by name; if it is absent, the constructor fails with an
            // AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every source reports 3000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        // Bindings from the screens receive this instance's binder, so the driver and the screens
        // see one AudioService.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cacheService);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    /** Taps the section on the home screen and starts the screen it opens. */
    <T extends Activity> T open(Class<T> section) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.sections);
        // The section must be listed in HomeActivity.SECTIONS, since its index there is the row
        // clicked.
        int position = java.util.Arrays.asList(HomeActivity.SECTIONS).indexOf(section);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Started with the intent the click produced, so its extras reach the screen.
        T screen = Robolectric.buildActivity(section, opened).setup().get();
        pump();
        return screen;
    }

    /** Delivers the services started so far, and what they start in turn, then idles the main thread. */
    void pump() {
        ShadowLooper.idleMainLooper();
        // Drains the queue, including services started by the ones handled here.
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                // Robolectric lists the screens' bindService intents with the started ones.
                if (AudioService.ACTION_START.equals(started.getAction())
                        || ((type == AudioCacheService.class) && (started.getAction() == null))) {
                    // Both services were created and bound in the constructor, so these intents
                    // are not delivered again.
                    continue;
                }
                Service service = services.get(type);
                // Any other service is created on first use and reused by later intents.
                if (service == null) {
                    service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    services.put(type, service);
                }
                // onHandleIntent runs here on the test thread, so its work is done when the call
                // returns.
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
            // Lets broadcasts and posts from the handled service land before the next intent.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits, up to ten seconds, for work on other threads to show on the main thread. */
    static void await(Callable<Boolean> done) throws Exception {
        await(done, () -> "");
    }

    static void await(Callable<Boolean> done, Callable<String> state) throws Exception {
        // Polls every 20 ms for up to 10000 ms, idling the main looper each round so work posted
        // from other threads runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
        }
        throw new AssertionError("timed out " + state.call());
    }

    /** The row's context-menu item with that title, as a long press on the row offers it. */
    static MenuItem contextItem(Activity screen, int row, int titleRes) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row that is not laid out has no view holder, so it is scrolled into view first.
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        View rowView = list.findViewHolderForAdapterPosition(row).itemView;
        RoboMenu menu = new RoboMenu(screen);
        // RoboMenu is not a ContextMenu; the proxy forwards each call to RoboMenu's method of the
        // same signature, and a ContextMenu-only method returns the proxy so chained calls
        // continue.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(AudioScreenDriver.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    try {
                        return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args);
                    } catch (NoSuchMethodException e) {
                        return proxy;
                    }
                });
        // Calls the row's listener as a long press would, with no menu info.
        shadowOf(rowView).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, rowView, null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        // Null when no item has that title; choose turns this into a failed assertion.
        return null;
    }
}
