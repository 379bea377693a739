/*
 * Runs one set of tests against each of the six PlaylistManager services, picked by the parameter
 * list. Each test sends the manager its own prefixed action intents by calling its onHandleIntent
 * directly through reflection. It then collects the local broadcasts on the main looper and checks
 * the last one, together with the status stored in shared preferences. The manager's current list
 * is static and is read and written through reflection as well. A local HttpServer serves m3u
 * files, and serveArrays swaps the service's base context so that resource ids 1 to 4 return the
 * test's own arrays.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Loading, saving, expanding and cancelling, run for each of the six PlaylistManagers through its own
 * intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one fixed prefix for all six managers, while actions and broadcasts carry
     * each screen's own id in prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Each row gives the id that builds the prefix and the manager class; "{0}" names each run
     * after the id so failures show which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"1589845846_270753fdbf", Audioplayer_1589845846_270753fdbf_PlaylistManager.class},
            {"1589846249_c88643ee22", Audioplayer_1589846249_c88643ee22_PlaylistManager.class},
            {"1589846458_c7694b8597", Audioplayer_1589846458_c7694b8597_PlaylistManager.class},
            {"1589846693_167a8b247e", Audioplayer_1589846693_167a8b247e_PlaylistManager.class},
            {"1589847081_3f26c444ce", Audioplayer_1589847081_3f26c444ce_PlaylistManager.class},
            {"1589847352_01b6aee033", Audioplayer_1589847352_01b6aee033_PlaylistManager.class},
        });
    }

    private final String prefix;
    private final Class<? extends IntentService> type;
    /**
     * Filled by the receiver as LocalBroadcastManager delivers on the main looper; handle clears
     * it before each request so only that request's broadcasts remain.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private ServiceController<? extends IntentService> controller;
    private HttpServer server;

    /**
     * For the id 1589845846_270753fdbf the prefix ends in
     * "Audioplayer_1589845846_270753fdbf.PlaylistManager.", and intent() and setUp append
     * "action.X" or "broadcast.X" to it.
     */
    public PlaylistManagerTest(final String id, final Class<? extends IntentService> type) {
        this.prefix = "com.ixlerel.dev5820.app747038.Audioplayer_" + id + ".PlaylistManager.";
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Registers for all five broadcasts a manager can send, so a test can check which one came
        // last.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so listing CATEGORY_DEFAULT lets
        // broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create is run: requests never go through the service's own worker queue, because
        // handle calls onHandleIntent directly.
        controller = Robolectric.buildService(type).create();
        // The current list is static and outlives the service instance, so each run starts without
        // one.
        setCurrent(null);
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // AudioService's list is shared beyond one instance (the expand test sees the manager
        // update the player's list), so a throwaway instance is enough to clear it.
        new AudioService().setPlaylist(null);
    }

    @Test
    public void savesThenLoadsTheSameList() throws Exception {
        final Playlist list = fixedList();
        // Non-default repeat and shuffle modes, a current index and a shuffled order give the
        // round trip fields it could lose.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        setCurrent(list);
        check(handle("SAVE", "FILENAME", "list.json"), "PLAYLIST_SAVED", null);
        assertEquals("SAVED", status());

        setCurrent(null);
        // With a max age of 0 the file just written loads and the status becomes FRESH.
        final Intent loaded = last(handle("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L));
        check(Arrays.asList(loaded), "PLAYLIST_LOADED", null);
        assertEquals(list.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist copy = current();
        // isIdentical depends on track order, so this also proves the shuffled order was stored
        // and restored.
        assertTrue(copy.isIdentical(list));
        // These fields are not part of isIdentical and are compared one by one; index 2 was set
        // before shuffling and still holds.
        assertEquals(Arrays.asList(list.name, list.folder, list.repeatMode, 2, list.ownerClassName),
                Arrays.asList(copy.name, copy.folder, copy.repeatMode, copy.getCurrentIndex(), copy.ownerClassName));
        assertEquals("FRESH", status());
    }

    @Test
    public void loadReportsMissingStaleAndNamelessFiles() throws Exception {
        // A missing file is not an error: the manager answers PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        check(handle("LOAD", "FILENAME", "missing.json", "MAX_AGE_MILLISECS", 0L), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        setCurrent(fixedList());
        handle("SAVE", "FILENAME", "old.json");
        final File file = new File(app.getFilesDir(), "old.json");
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp back two days: now minus 172 800 000 ms is older than the 86
        // 400 000 ms limit passed below, so the load reports STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString().getBytes("UTF-8"));
        check(handle("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED", "STALE");
        assertEquals("STALE", status());

        // An empty file name ends in ERROR with ERROR_LOADING rather than NOT_FOUND.
        check(handle("LOAD", "FILENAME", ""), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandsTheM3uOfTheAssetsAndOverHttpAndSaves() throws Exception {
        // The list starts empty and is set as both the manager's current list and the player's, so
        // expanding must reach the list the player holds.
        final Playlist list = screenList();
        setCurrent(list);
        final AudioService player = new AudioService();
        player.setPlaylist(list);
        final List<Intent> broadcasts = handle("EXPAND",
                "FILES_RES_ID", R.array.Audioplayer_1589847081_3f26c444ce_track_files,
                "TITLES_RES_ID", R.array.Audioplayer_1589847081_3f26c444ce_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589847081_3f26c444ce_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589847081_3f26c444ce_track_types,
                "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true);
        // PLAYLIST_EXPANDED must come first; with SAVE_AFTER_EXPANDING set, the last broadcast is
        // PLAYLIST_SAVED.
        check(broadcasts.subList(0, 1), "PLAYLIST_EXPANDED", null);
        check(broadcasts, "PLAYLIST_SAVED", null);
        assertEquals("[welcome.wav ASSET Welcome, http://radio.example.com:8000/jazz STREAM Jazz Radio, "
                + "news.wav ASSET Morning News, weather.wav ASSET Weather Report, "
                + "http://radio.example.com:8000/night STREAM Night Radio]", tracks(current()));
        // The repeat mode set on the empty list survives expansion.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, current().repeatMode);
        // the service playing the list plays on with the expanded one
        assertSame(current(), player.getPlaylist());
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
        assertEquals("SAVED", status());

        // Of the served entries, the relative one resolves against the list's own URL and becomes
        // a URL track with duration 95, and the one with duration -1 becomes a STREAM.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:95,Talk\nshows/talk.mp3\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\n", null);
        // Ids 1 to 4 now answer with one entry: the list's URL, its title, an empty description
        // and the type "m3u".
        serveArrays(new String[] {url("/list.m3u")}, new String[] {"List"}, new String[] {""}, new String[] {"m3u"});
        check(expandArrays(), "PLAYLIST_EXPANDED", null);
        assertEquals("[" + url("/shows/talk.mp3") + " URL Talk, http://127.0.0.1:1/live STREAM Live]",
                tracks(current()));
        // No context is registered for this path, so the server answers with an error status and
        // expanding fails.
        serveArrays(new String[] {url("/missing.m3u")}, new String[] {"Gone"}, new String[] {""}, new String[] {"m3u"});
        check(expandArrays(), "ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void expandFailsWithoutAListAndStopsWhenCancelled() throws Exception {
        // With no current list (cleared in setUp) and no arrays, EXPAND fails at once with
        // ERROR_EXPANDING.
        check(handle("EXPAND"), "ERROR", "ERROR_EXPANDING");

        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        // The handler signals that the manager's fetch has begun and then blocks until released,
        // so the cancel arrives in the middle of expanding.
        serve("/slow.m3u", "http://127.0.0.1:1/never\n", () -> {
            requested.countDown();
            await(released);
        });
        serveArrays(new String[] {url("/slow.m3u")}, new String[] {"Slow"}, new String[] {""}, new String[] {"m3u"});
        setCurrent(screenList());
        final Intent expand = intent("EXPAND", "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3,
                "TRACK_TYPES_RES_ID", 4);
        final Method handler = onHandleIntent();
        // A separate thread stands in for the IntentService worker, leaving the test thread free
        // to send CANCEL while the request is blocked.
        final Thread worker = new Thread(() -> {
            try {
                handler.invoke(controller.get(), expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // handle is not used here, so the list is cleared before the worker starts.
        received.clear();
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // CANCEL goes in through onStartCommand on the test thread, alongside the request still
        // blocked in onHandleIntent.
        controller.get().onStartCommand(intent("CANCEL"), 0, 2);
        // Releasing the server lets the blocked fetch return, so the worker can notice the cancel
        // and finish.
        released.countDown();
        // The join is bounded, so a worker that never returns leads to failed assertions instead
        // of a hung run.
        worker.join(10000);
        // Broadcasts sent from the worker thread are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        check(received, "ERROR", "CANCELLED_EXPANDING");
        assertEquals("CANCELLED_EXPANDING", status());
    }

    /**
     * A fixed list built from one screen's resource arrays with a set id, name and owner, used for
     * save and load round trips.
     */
    private Playlist fixedList() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audioplayer_1589846249_c88643ee22/playlist_1";
        expander.name = "Tunes";
        expander.ownerClassName = "Audioplayer_1589846249_c88643ee22";
        return expander.fromResources(app, R.array.Audioplayer_1589846249_c88643ee22_track_files,
                R.array.Audioplayer_1589846249_c88643ee22_track_titles,
                R.array.Audioplayer_1589846249_c88643ee22_track_descriptions,
                R.array.Audioplayer_1589846249_c88643ee22_track_types).build();
    }

    /** The empty list that the playlist-file screen's expandPlaylist hands to its manager. */
    private Playlist screenList() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audioplayer_1589847081_3f26c444ce/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return expander.build();
    }

    /**
     * One "uri type title" string per item, joined by List.toString into "[a, b]" so a whole list
     * compares in one assertion.
     */
    private static String tracks(final Playlist list) {
        final List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            tracks.add(list.getItem(i).uri + " " + list.getItem(i).type + " " + list.getItem(i).title);
        }
        return tracks.toString();
    }

    private List<Intent> expandArrays() throws Exception {
        return handle("EXPAND", "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3, "TRACK_TYPES_RES_ID", 4);
    }

    /** Makes the manager's resources answer array ids 1 to 4 with the given arrays. */
    private void serveArrays(final String[]... arrays) throws Exception {
        final Resources real = app.getResources();
        // A Resources built on the real assets, metrics and configuration: id n up to
        // arrays.length returns arrays[n - 1] (id 1 gives the first), and any other id falls
        // through to the real resources.
        final Resources patched = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(final int id) {
                return id <= arrays.length ? arrays[id - 1] : real.getStringArray(id);
            }
        };
        // The service's base context is replaced through ContextWrapper's private mBase field, so
        // the manager's getResources returns the patched arrays.
        final Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        final Context original = (Context) base.get(controller.get());
        base.set(controller.get(), new ContextWrapper(original) {
            @Override
            public Resources getResources() {
                return patched;
            }
        });
    }

    private void serve(final String path, final String body, final Runnable before) {
        server.createContext(path, exchange -> {
            // before runs ahead of the response, so a test can hold the client waiting.
            if (before != null) {
                before.run();
            }
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            } catch (java.io.IOException e) {
                // the client hung up
            }
        });
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits at most 10 s and keeps the interrupt flag set if interrupted, so a handler thread
     * cannot hang the server forever.
     */
    private static void await(final CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Extras come as alternating key and value; the value's runtime type picks the putExtra
     * overload the manager reads back, and any other type is cast to String.
     */
    private Intent intent(final String action, final Object... extras) {
        final Intent intent = new Intent(prefix + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            final String key = EXTRA + extras[i];
            final Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    private Method onHandleIntent() throws Exception {
        // getDeclaredMethod searches only the manager class itself, so each manager must declare
        // its own onHandleIntent.
        final Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        return method;
    }

    /** Runs the request as the manager's worker does and gives the broadcasts it sent. */
    private List<Intent> handle(final String action, final Object... extras) throws Exception {
        received.clear();
        // Runs on the test thread, so the request has finished before the looper is idled to
        // deliver its broadcasts.
        onHandleIntent().invoke(controller.get(), intent(action, extras));
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so later clears of received do not change the list a test is holding.
        return new ArrayList<Intent>(received);
    }

    private static Intent last(final List<Intent> broadcasts) {
        // An empty list throws here, so a request that broadcast nothing fails the test.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Only the last broadcast is checked; its status extra is compared only when a status is
     * given.
     */
    private void check(final List<Intent> broadcasts, final String broadcast, final String status) {
        final Intent intent = last(broadcasts);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot, ending in
        // ".PlaylistManager".
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private Playlist current() throws Exception {
        final Method method = type.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        // The getter is static, so it is invoked with a null receiver.
        return (Playlist) method.invoke(null);
    }

    private void setCurrent(final Playlist playlist) throws Exception {
        final Method method = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        method.invoke(null, playlist);
    }
}
