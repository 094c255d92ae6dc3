/*
 * Runs one shared set of tests against eight section-specific PlaylistManager IntentServices. Each
 * service is described by a Manager record holding method references to its static playlist setter
 * and getter, its load-intent factory and its three status queries. Before each test, a local
 * receiver is registered for every broadcast the section can send, the shared playlist is cleared
 * and a service instance is created. handle() then calls the service's onHandleIntent directly and
 * drains the main looper, so the broadcasts it sent are collected in order. The tests cover an
 * expand-save-load round trip, the load outcomes, expand and save errors, cancellation, and the
 * status queries backed by SharedPreferences.
 */
package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Each section's PlaylistManager, driven by the intents and followed by the broadcasts the screens use. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package name, used as the root of every action, broadcast, extra and preferences name built
     * below.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    /**
     * Every extra key the managers read or write is built from this prefix, for example EXTRA +
     * "FILENAME" or EXTRA + "STATUS".
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    /**
     * Bundles one section's method references so the same test body can drive classes whose
     * methods have different names, such as setLoadedPlaylist versus setCurrentPlaylist or
     * createLoadIntent versus buildLoadIntent.
     */
    static final class Manager {
        final String section;
        final Class<? extends IntentService> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Always holds three queries in the order loading, expanding, saving;
         * statusQueriesReadThePersistedStatus reads them by index 0 to 2.
         */
        final List<Predicate<ContextWrapper>> queries;

        @SafeVarargs
        Manager(String section, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
                BiFunction<Context, String, Intent> loadIntent, Predicate<ContextWrapper>... loadingExpandingSaving) {
            this.section = section;
            this.type = type;
            this.set = set;
            this.get = get;
            this.loadIntent = loadIntent;
            // Arrays.asList keeps the varargs order, which is what gives each index its meaning.
            this.queries = Arrays.asList(loadingExpandingSaving);
        }

        /**
         * The "{0}" run name uses this, so each parameterized run is labelled with its section
         * name.
         */
        @Override
        public String toString() {
            return section;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Audio552413 passes isLoadingOrExpanding and isSavingOrExpanding as its loading and
        // saving queries; the answer table still fits, because its rows with EXPANDING expect true
        // from all three queries.
        return Arrays.asList(new Object[][]{
                {new Manager("Audio552381", Audio552381_PlaylistManager.class, Audio552381_PlaylistManager::setLoadedPlaylist, Audio552381_PlaylistManager::getLoadedPlaylist,
                        Audio552381_PlaylistManager::createLoadIntent, Audio552381_PlaylistManager::isLoading, Audio552381_PlaylistManager::isExpanding, Audio552381_PlaylistManager::isSaving)},
                {new Manager("Audio552397", Audio552397_PlaylistManager.class, Audio552397_PlaylistManager::setLoadedPlaylist, Audio552397_PlaylistManager::getLoadedPlaylist,
                        Audio552397_PlaylistManager::createLoadIntent, Audio552397_PlaylistManager::isLoading, Audio552397_PlaylistManager::isExpanding, Audio552397_PlaylistManager::isSaving)},
                {new Manager("Audio552405", Audio552405_PlaylistManager.class, Audio552405_PlaylistManager::setCurrentPlaylist, Audio552405_PlaylistManager::getCurrentPlaylist,
                        Audio552405_PlaylistManager::buildLoadIntent, Audio552405_PlaylistManager::isLoading, Audio552405_PlaylistManager::isExpanding, Audio552405_PlaylistManager::isSaving)},
                {new Manager("Audio552408", Audio552408_PlaylistManager.class, Audio552408_PlaylistManager::setCurrentPlaylist, Audio552408_PlaylistManager::getCurrentPlaylist,
                        Audio552408_PlaylistManager::newLoadIntent, Audio552408_PlaylistManager::isLoading, Audio552408_PlaylistManager::isExpanding, Audio552408_PlaylistManager::isSaving)},
                {new Manager("Audio552413", Audio552413_PlaylistManager.class, Audio552413_PlaylistManager::setCurrentPlaylist, Audio552413_PlaylistManager::getCurrentPlaylist,
                        Audio552413_PlaylistManager::createLoadIntent, Audio552413_PlaylistManager::isLoadingOrExpanding, Audio552413_PlaylistManager::isExpanding, Audio552413_PlaylistManager::isSavingOrExpanding)},
                {new Manager("Audio552415", Audio552415_PlaylistManager.class, Audio552415_PlaylistManager::setCurrentPlaylist, Audio552415_PlaylistManager::getCurrentPlaylist,
                        Audio552415_PlaylistManager::buildLoadIntent, Audio552415_PlaylistManager::isLoading, Audio552415_PlaylistManager::isExpanding, Audio552415_PlaylistManager::isSaving)},
                {new Manager("Audio552417", Audio552417_PlaylistManager.class, Audio552417_PlaylistManager::setPlaylist, Audio552417_PlaylistManager::getPlaylist,
                        Audio552417_PlaylistManager::createLoadIntent, Audio552417_PlaylistManager::isLoading, Audio552417_PlaylistManager::isExpanding, Audio552417_PlaylistManager::isSaving)},
                {new Manager("Audio552419", Audio552419_PlaylistManager.class, Audio552419_PlaylistManager::setLoadedPlaylist, Audio552419_PlaylistManager::getLoadedPlaylist,
                        Audio552419_PlaylistManager::createLoadIntent, Audio552419_PlaylistManager::isLoading, Audio552419_PlaylistManager::isExpanding, Audio552419_PlaylistManager::isSaving)},
        });
    }

    private final Manager manager;
    /**
     * The Robolectric application context, shared by the receiver, the preferences, the files
     * directory and the resource lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in startManager, and cleared by handle() before each
     * intent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * A new service instance is created for each test, so cancel state set in one test does not
     * carry into the next.
     */
    private IntentService service;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void startManager() {
        // The filter matches the five broadcasts under this section's prefix only, so broadcasts
        // from other sections' managers are not collected.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent filter accepts an intent only if it lists every category the intent carries,
        // so this lets broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The playlist is held in static state, so it is cleared to keep a playlist left by an
        // earlier test or section from leaking into this one.
        manager.set.accept(null);
        // The service is only created, never started, so nothing runs on its worker thread; the
        // tests feed it intents through handle().
        service = Robolectric.buildIntentService(manager.type).create().get();
    }

    /**
     * For example, for Audio552381 this gives
     * "com.mivorio.dev842139.app994893.Audio552381.PlaylistManager.", so a LOAD action ends in
     * "action.LOAD" and a broadcast name ends in "broadcast.PLAYLIST_LOADED".
     */
    private String prefix() {
        return PREFIX + manager.section + ".PlaylistManager.";
    }

    private Intent action(String name, String filename) {
        // The FILENAME extra is always put, even when it is null, as it is for CANCEL.
        return new Intent(prefix() + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    // Runs one intent as the manager's worker thread does, and returns what it broadcast.
    private List<Intent> handle(Intent intent) throws Exception {
        // Clearing first means the returned list holds only what this one intent caused.
        broadcasts.clear();
        // getDeclaredMethod finds only methods declared in that class itself, so each manager type
        // must declare its own onHandleIntent.
        Method onHandleIntent = manager.type.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so it has to be made accessible to be called from here.
        onHandleIntent.setAccessible(true);
        // Runs synchronously on the test thread; an exception thrown inside arrives wrapped in
        // InvocationTargetException and fails the test.
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler, so
        // they reach the list only once the looper is idled.
        ShadowLooper.idleMainLooper();
        // Returns a copy so the next call's clear() cannot change a list a test is still checking.
        return new ArrayList<Intent>(broadcasts);
    }

    /**
     * Requires exactly one broadcast whose action ends with the given name and whose STATUS extra
     * equals status; a null status passes only when the extra is absent or null.
     */
    private static void assertBroadcast(List<Intent> sent, String name, String status) {
        // The list's toString becomes the failure message, so an unexpected broadcast shows up in
        // the report.
        assertEquals(sent.toString(), 1, sent.size());
        assertTrue(sent.get(0).getAction(), sent.get(0).getAction().endsWith("broadcast." + name));
        assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expand(String filename) {
        // Resource ids are looked up by name, for example "Audio552381_track_files",
        // "Audio552381_track_titles", "Audio552381_track_descriptions" and
        // "Audio552381_track_types".
        int[] ids = context.getResources().getIdentifier(manager.section + "_track_files", "array", context.getPackageName()) == 0
                ? null : new int[]{
                context.getResources().getIdentifier(manager.section + "_track_files", "array", context.getPackageName()),
                context.getResources().getIdentifier(manager.section + "_track_titles", "array", context.getPackageName()),
                context.getResources().getIdentifier(manager.section + "_track_descriptions", "array", context.getPackageName()),
                context.getResources().getIdentifier(manager.section + "_track_types", "array", context.getPackageName())};
        // SAVE_AFTER_EXPANDING is true, so a successful expand is followed by a save and yields
        // two broadcasts.
        return action("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", ids[0]).putExtra(EXTRA + "TITLES_RES_ID", ids[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ids[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ids[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist template(String section) {
        // As a screen does before it sends EXPAND: the M3U tracks are read from the app's assets.
        new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The first argument becomes the playlist id, which the manager reports back as
        // PLAYLIST_ID.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(section, section + "/playlist_0");
        return expander.build();
    }

    /**
     * Expanding the template must broadcast EXPANDED and then SAVED. Loading the saved file into
     * an empty slot must then rebuild an identical playlist and publish it to AudioService.
     */
    @Test
    public void expandsSavesAndLoadsTheSectionsTracks() throws Exception {
        String file = manager.section + "_playlist.json";
        manager.set.accept(template(manager.section));
        List<Intent> sent = handle(expand(file));
        // The broadcasts must arrive in this order: EXPANDED from the expand step, then SAVED from
        // the save that SAVE_AFTER_EXPANDING triggers.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getAction().endsWith("broadcast.PLAYLIST_EXPANDED"));
        assertEquals(manager.section, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(sent.get(1).getAction().endsWith("broadcast.PLAYLIST_SAVED"));
        Playlist expanded = manager.get.get();
        // The section's track arrays expand into three items, the first being the section's
        // tone1.wav asset path.
        assertEquals(3, expanded.size());
        assertEquals(manager.section + "/tone1.wav", expanded.getItem(0).uri);

        // Clearing the playlist ensures that what LOAD produces comes from the file and not from
        // what the expand step left behind.
        manager.set.accept(null);
        sent = handle(action("LOAD", file));
        assertBroadcast(sent, "PLAYLIST_LOADED", null);
        assertEquals(manager.section, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = manager.get.get();
        // isIdentical is used here instead of assertSame, because loading builds a new object from
        // the JSON file.
        assertTrue(loaded.isIdentical(expanded));
        assertEquals("High Bell", loaded.getItem(2).title);
        // The loaded object must be the very instance AudioService holds, not an equal copy.
        assertSame(loaded, AudioService.loadedPlaylist);
    }

    /**
     * Writes files into the files directory and checks which broadcast and status each LOAD case
     * produces.
     */
    @Test
    public void loadTellsStaleMissingBrokenAndNamelessFilesApart() throws Exception {
        // A timestamp of 0 makes the file as old as possible, so a plain LOAD reports it as STALE.
        write("old.json", "{\"id\":\"x\",\"tracks\":[],\"timestamp\":0}");
        assertBroadcast(handle(action("LOAD", "old.json")), "PLAYLIST_NOT_LOADED", "STALE");
        // The load intent's factory asks for any age.
        assertBroadcast(handle(manager.loadIntent.apply(context, "old.json")), "PLAYLIST_LOADED", null);
        // A file that does not exist gives NOT_FOUND, still under PLAYLIST_NOT_LOADED.
        assertBroadcast(handle(action("LOAD", "missing.json")), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // The JSON is cut off, so it cannot be parsed.
        write("broken.json", "{\"tracks\": [");
        assertBroadcast(handle(action("LOAD", "broken.json")), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // An empty filename produces the general ERROR broadcast instead of PLAYLIST_NOT_LOADED,
        // though its status is still ERROR_LOADING.
        assertBroadcast(handle(action("LOAD", "")), "ERROR", "ERROR_LOADING");
    }

    /**
     * Writes UTF-8 text into the app's internal files directory, which is where the managers look
     * for the names passed in FILENAME.
     */
    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveAndExpandReportTheirErrors() throws Exception {
        // No playlist is set yet, because startManager cleared it, so the expand has nothing to
        // work on and reports ERROR_EXPANDING.
        assertBroadcast(handle(expand("x.json")), "ERROR", "ERROR_EXPANDING");
        manager.set.accept(template(manager.section));
        // The target folder does not exist, so the save fails with ERROR_SAVING.
        assertBroadcast(handle(action("SAVE", "no_such_folder/x.json")), "ERROR", "ERROR_SAVING");
        // The failed save must not create the missing folder.
        assertFalse(new File(context.getFilesDir(), "no_such_folder").exists());
    }

    @Test
    public void cancelStopsExpandAndLoadWithOneError() throws Exception {
        write("any.json", "{\"id\":\"x\",\"tracks\":[],\"timestamp\":0}");
        manager.set.accept(template(manager.section));
        // CANCEL goes through onStartCommand rather than handle(), so it takes effect before the
        // queued intents run; the flags are 0 and the start id is 1.
        service.onStartCommand(action("CANCEL", null), 0, 1);
        // A valid playlist is set and the file exists, so the only reason for these errors is the
        // earlier CANCEL.
        assertBroadcast(handle(expand("x.json")), "ERROR", "CANCELLED_EXPANDING");
        assertBroadcast(handle(manager.loadIntent.apply(context, "any.json")), "ERROR", "CANCELLED_LOADING");
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // Each row holds a stored STATUS followed by the expected loading, expanding and saving
        // answers. For example, SAVING must answer false, false, true, and SAVED must answer false
        // to all three.
        String[][] answers = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "true", "false", "false"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] answer : answers) {
            // The preferences file is named PREFIX + section + ".PlaylistManager" and the key is
            // "STATUS"; commit() writes synchronously, so the queries see the value at once.
            context.getSharedPreferences(PREFIX + manager.section + ".PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", answer[0]).commit();
            for (int i = 0; i < 3; i++) {
                assertEquals(answer[0] + " " + i, Boolean.parseBoolean(answer[i + 1]),
                        manager.queries.get(i).test((ContextWrapper) context));
            }
        }
        // With the stored status removed, the loading query must report false.
        context.getSharedPreferences(PREFIX + manager.section + ".PlaylistManager", Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(manager.queries.get(0).test((ContextWrapper) context));
        // Answering the status queries must not have loaded a playlist into the slot that
        // startManager cleared.
        assertNull(manager.get.get());
    }
}
