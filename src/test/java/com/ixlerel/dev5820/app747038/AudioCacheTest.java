/*
 * Robolectric tests of the audio cache's services against a local HTTP server. AudioCacheService
 * starts worker IntentServices, and runStartedServices takes those starts from the shadow
 * application and runs each worker's onHandleIntent on the test thread. It idles the main looper
 * between workers, so posted work and local broadcasts are delivered. One receiver records every
 * cache broadcast in got. The tests then check the order of statuses, the files left on disk and
 * the request headers the server saw.
 */
package com.ixlerel.dev5820.app747038;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; tests append the rest, as in P +
     * "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.ixlerel.dev5820.app747038.";
    /**
     * The ten bytes that every audio response carries.
     */
    private static final byte[] SONG = "0123456789".getBytes();

    private Application app;
    private HttpServer server;
    /**
     * Synchronized because server handler threads add to it while the test thread reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down once a slow response has sent its first three bytes.
     */
    private final CountDownLatch firstPart = new CountDownLatch(1);
    /**
     * Holds a slow response until the test counts it down, or for at most 10 seconds.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final List<Intent> got = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets a thread of its own, so a held slow response does not block other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Paths starting with /page answer as an HTML page whatever their extension; all other
            // paths answer as audio/mpeg.
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
            // Content length 10, so the client knows the full size before the body arrives.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            // A slow response sends 3 bytes, flushes, signals firstPart and waits on rest before
            // sending the other 7.
            if (path.startsWith("/slow")) {
                out.write(SONG, 0, 3);
                out.flush();
                firstPart.countDown();
                try {
                    rest.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(SONG, 3, SONG.length - 3);
            } else {
                out.write(SONG);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every cache, saver and updater broadcast the tests look at goes to one receiver that
        // appends it to got.
        for (String action : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheUpdater.broadcast.ERROR", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        listen(filter, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        });
    }

    /**
     * LocalBroadcastManager is one instance for the whole run, so all that registers with it
     * goes again after each test.
     */
    @After
    public void tearDown() {
        // Frees a slow handler that is still waiting, so its thread does not hang on after the
        // test.
        rest.countDown();
        server.stop(0);
        // Destroys every AudioCacheService that cache() made.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    private void listen(IntentFilter filter, BroadcastReceiver receiver) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The recorded broadcasts with action P + action, in the order they came.
     */
    private List<Intent> got(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(P + action)) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Runs every service intent the app started, as the system would, each IntentService's work
     * on this thread; returns the intents meant for anything else.
     */
    private List<Intent> runStartedServices() throws Exception {
        List<Intent> others = new ArrayList<>();
        // Only these four worker services are run here. Any other start, such as the autoplay
        // intent, is handed back.
        List<String> workers = Arrays.asList(FileDownloader.class.getName(), AudioCacheSaver.class.getName(),
                AudioCacheLoader.class.getName(), AudioCacheUpdater.class.getName());
        // Lets posted work run first, so services started from the main looper are queued before
        // the loop reads them.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // Takes started services one by one until none are left, including those that workers
        // start while running.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (workers.contains(intent.getComponent().getClassName())) {
                Class<? extends IntentService> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
                // onHandleIntent is protected, so reflection runs it directly on this thread
                // instead of on the IntentService's worker thread.
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(controller.get(), intent);
                // Destroyed right after its one intent, as a system-run IntentService would be
                // once its queue is empty.
                controller.destroy();
            } else {
                others.add(intent);
            }
            // Delivers the broadcasts and posted work the worker left, which may start more
            // services for the next round.
            shadowOf(getMainLooper()).idle();
        }
        return others;
    }

    /**
     * Each controller is recorded so that tearDown destroys it.
     */
    private ServiceController<AudioCacheService> cache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    /**
     * An explicit intent to AudioCacheService with action P + "AudioCache.action." + action and
     * the source URI as FROM_URI.
     */
    private Intent cacheIntent(String action, String fromUri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.FROM_URI, fromUri);
    }

    private List<Intent> download(AudioCacheService service, Intent intent) throws Exception {
        // Uses start id 1, runs the started workers at once and hands back the intents meant for
        // other components.
        service.onStartCommand(intent, 0, 1);
        return runStartedServices();
    }

    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in order.
     */
    private List<String> statuses() {
        List<String> result = new ArrayList<>();
        for (Intent intent : got("AudioCache.broadcast.STATUS_CHANGE")) {
            result.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return result;
    }

    @Test
    public void downloadFetchesIntoTheCacheShowsProgressAndAutoplays() throws Exception {
        AudioCacheService service = cache().get();
        // A one-element array lets the anonymous receiver hand back the notification it saw.
        final Notification[] progress = new Notification[1];
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        listen(progressFilter, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Read at each progress broadcast, so after the download it holds the last
                // progress notification.
                progress[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        });
        // The service intent the cache should start when the download ends. It goes to
        // AudioService, which runStartedServices does not run and hands back.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        String uri = url("/song.mp3");
        List<Intent> others = download(service, cacheIntent("DOWNLOAD", uri).putExtra(AudioCacheService.AUTOPLAY, true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));

        // Exactly three status changes, in this order: queued, downloading, downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        String path = got("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(AudioCacheService.TO_PATH);
        // The file lies directly in the service's cache directory and holds the ten bytes the
        // server sent.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertTrue(service.isCached(uri));
        // Max and progress are both 10, so the last notification shows the download complete.
        assertEquals(SONG.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(SONG.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay pending intent was sent: its AudioService start comes first among the
        // intents that were not run.
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        // The cache left the foreground once the work was done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedItemIsNotFetchedAgainAndAWebPageEndsInError() throws Exception {
        AudioCacheService service = cache().get();
        String uri = url("/song.mp3");
        download(service, cacheIntent("DOWNLOAD", uri));
        download(service, cacheIntent("DOWNLOAD", uri));
        // Only one request reached the server, so the second DOWNLOAD was answered from the cache.
        assertEquals(1, accepts.size());
        // ALREADY_IN_CACHE carries the same path that getFilePath gives for the URI.
        assertEquals(service.getFilePath(uri),
                got("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(AudioCacheService.TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = url("/page.mp3");
        // Served as text/html, so the download must fail with status ERROR and leave no file.
        download(service, cacheIntent("DOWNLOAD", page));
        assertEquals(1, got("AudioCache.broadcast.ERROR").size());
        assertEndedWithoutFile(service, page, CacheItem.CacheStatus.ERROR);
    }

    /**
     * Checks the final status and that neither the final file nor the temporary one remains.
     */
    private void assertEndedWithoutFile(AudioCacheService service, String uri, CacheItem.CacheStatus status) {
        assertEquals(status, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = cache().get();
        String uri = url("/slow.mp3");
        // true means the download was accepted and a FileDownloader start was queued.
        assertTrue(service.download(uri));
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1);
        // Waits until the worker is mid-download, with three of the ten bytes read.
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        // Queues a cancel for this URI as another FileDownloader start, which the next line
        // delivers by hand.
        service.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // a cancel without extras stops whatever runs
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 3);
        // The system destroys the service that stopped itself; the worker finishes its download.
        downloader.destroy();
        // Lets the server send the last bytes, so the worker's blocked read returns and the worker
        // can see the cancel.
        rest.countDown();
        // Polls up to 200 times at 20 ms, about 4 seconds, until the temporary file is gone.
        for (int i = 0; i < 200 && new File(service.getTempPath(uri)).exists(); i++) {
            Thread.sleep(20);
        }
        // Gives the worker time to post its last messages before the main looper is idled.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        // The cancelled download must end as CANCELLED with nothing left on disk.
        assertEndedWithoutFile(service, uri, CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = cache().get();
        String uri = url("/song.mp3");
        download(service, cacheIntent("DOWNLOAD", uri));
        String path = service.getFilePath(uri);
        // A DELETE for the same URI with start id 2; idling the looper then delivers the DELETED
        // broadcast.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(path, got("AudioCache.broadcast.DELETED").get(0).getStringExtra(AudioCacheService.TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripThroughTheirServices() throws Exception {
        ServiceController<AudioCacheService> first = cache();
        AudioCacheService service = first.get();
        // Naming the cache file starts a loader for it.
        service.setCurrentFile("round.dat");
        runStartedServices();
        // round.dat is not there yet: its loader finds no file and nothing is loaded
        assertTrue(got("AudioCache.broadcast.LOADED").isEmpty());
        // Entry "a" is set to progress 42, paused and cached; entry "b" is queued.
        service.setProgress("a", 42, CacheItem.CacheStatus.PAUSED);
        service.setAvailable("a", true);
        service.setStatus("b", CacheItem.CacheStatus.QUEUED);
        Intent save = cacheIntent("SAVE_CACHE", null);
        // SAVE_CACHE without extras always starts a saver.
        service.onStartCommand(save, 0, 1);
        runStartedServices();
        // SAVED names the file that was written.
        assertEquals("round.dat", got("AudioCache.broadcast.SAVED").get(0).getStringExtra(AudioCacheService.FILENAME));

        // From here on, a save should happen only when the cache has changed since the last save.
        save.putExtra(AudioCacheService.ONLY_IF_CHANGED, true);
        service.onStartCommand(save, 0, 2);
        // Nothing changed since the save, so no saver was started.
        assertNull(shadowOf(app).getNextStartedService());
        // Moves the main looper's clock on by a second, so delayed work runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the cache stamps saves and changes with the wall clock, which Robolectric leaves running
        Thread.sleep(2);
        // A change made after the save, whose time stamp is later than the save's thanks to the
        // sleep.
        service.setStatus("b", CacheItem.CacheStatus.ERROR);
        service.onStartCommand(save, 0, 3);
        runStartedServices();
        // Only the two saves that had something new wrote the file.
        assertEquals(2, got("AudioCache.broadcast.SAVED").size());
        first.destroy();

        AudioCacheService.registerCacheMap("round.dat", null);
        service = cache().get();
        service.setCurrentFile("round.dat");
        // This loader reads the file written above.
        runStartedServices();
        service.onStartCommand(cacheIntent("LOAD_CACHE", null), 0, 1);
        runStartedServices();
        // The loader started by setCurrentFile and the one started by LOAD_CACHE each sent LOADED.
        assertEquals(2, got("AudioCache.broadcast.LOADED").size());
        CacheItem a = service.getItem("a");
        // All of a's fields and b's last status came back from the file.
        assertEquals(42, a.progress);
        assertEquals(CacheItem.CacheStatus.PAUSED, a.status);
        assertTrue(a.cached);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem("b").status);
    }

    @Test
    public void updaterRecordsADownloadInItsCacheFileAndNeedsFilenameKeyAndPath() throws Exception {
        // The three extras the updater needs; each in turn is left blank below.
        String[] extras = {AudioCacheService.AUDIO_CACHE_FILENAME, P + "extra.KEY", P + "extra.PATH"};
        String[] values = {"updated.dat", "http://host/a.mp3", "/sdcard/a.mp3"};
        // missing = -1 blanks none, then 0, 1 and 2 blank one extra each, which makes one full
        // request and three incomplete ones.
        for (int missing = -1; missing < extras.length; missing++) {
            Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
            for (int i = 0; i < extras.length; i++) {
                // A blank value stands for the missing extra, and the test expects the updater to
                // treat it as missing.
                intent.putExtra(extras[i], i == missing ? "" : values[i]);
            }
            // Started straight through the app, not through AudioCacheService.
            app.startService(intent);
            runStartedServices();
        }
        assertEquals(1, got("AudioCacheUpdater.broadcast.SAVED").size());
        // Each of the three requests with a blank extra ends in ERROR; the full one ends in SAVED.
        assertEquals(3, got("AudioCacheUpdater.broadcast.ERROR").size());
        // Reads the updater's file directly to check what it wrote.
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, "updated.dat", new CancelSignal());
        CacheItem item = map.getItem(values[1]);
        assertEquals(values[2], item.filePath);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
    }

    /**
     * Runs the intent on its service and sends the service CANCEL, which stops and destroys it,
     * while the service opens its cache file for the given time.
     */
    private <T extends IntentService> void cancelWhileOpening(Class<T> type, Intent intent, int opening)
            throws Exception {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // Swaps the service's base context through reflection, so every getFileStreamPath call can
        // be counted.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        AtomicInteger openings = new AtomicInteger();
        base.set(controller.get(), new ContextWrapper((Context) base.get(controller.get())) {
            @Override
            public File getFileStreamPath(String name) {
                // On the given opening, the service gets its CANCEL and is destroyed while its
                // work is still running.
                if (openings.incrementAndGet() == opening) {
                    // The action is built from the service's simple name, as in P +
                    // "AudioCacheSaver.action.CANCEL".
                    controller.get().onStartCommand(new Intent(P + type.getSimpleName() + ".action.CANCEL"), 0, 2);
                    controller.destroy();
                }
                return super.getFileStreamPath(name);
            }
        });
        // Runs the work on the test thread, so the cancel lands in the middle of onHandleIntent.
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(controller.get(), intent);
        // Delivers the broadcasts the service sent.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aCancelDuringALoadOrSaveEndsInCancelled() throws Exception {
        // Writes an empty map to cancel.dat, so the file exists before the saver runs.
        new AudioCacheMap().save(app, "cancel.dat", new CancelSignal());
        AudioCacheService.registerCacheMap("cancel.dat", new AudioCacheMap());
        // Cancels at the first opening, which for the saver is its save.
        cancelWhileOpening(AudioCacheSaver.class,
                new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.FILENAME, "cancel.dat"), 1);
        assertEquals(1, got("AudioCacheSaver.broadcast.CANCELLED").size());

        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, "cancel.dat")
                .putExtra(P + "extra.KEY", "http://host/a.mp3").putExtra(P + "extra.PATH", "/sdcard/a.mp3");
        // the updater opens its file to load it, then to save it
        cancelWhileOpening(AudioCacheUpdater.class, update, 1);
        cancelWhileOpening(AudioCacheUpdater.class, update, 2);
        // Both updater runs, one cancelled at the load and one at the save, report CANCELLED.
        assertEquals(2, got("AudioCacheUpdater.broadcast.CANCELLED").size());
        // Neither run got as far as a finished save.
        assertTrue(got("AudioCacheUpdater.broadcast.SAVED").isEmpty());
    }

    @Test
    public void loadAndMergeTakesInAnOlderFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap older = new AudioCacheMap();
        older.setStatus("old", CacheItem.CacheStatus.QUEUED);
        // Written as a separate file that holds only "old".
        older.save(app, "older.dat", new CancelSignal());
        AudioCacheService service = cache().get();
        // The service's own file is merged.dat, and its loader runs below.
        service.setCurrentFile("merged.dat");
        runStartedServices();
        service.setStatus("new", CacheItem.CacheStatus.PAUSED);

        // Merges older.dat into the current cache through a started service.
        service.loadAndMerge("older.dat");
        runStartedServices();
        assertEquals("older.dat", got("AudioCache.broadcast.LOADED").get(0).getStringExtra(AudioCacheService.FILENAME));
        // The merge adds "old" and keeps "new" as it was.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("old").status);
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getItem("new").status);
        // The merged file is deleted afterwards.
        assertFalse(app.getFileStreamPath("older.dat").exists());
        older.save(app, "older.dat", new CancelSignal());
        // The same name again starts no service even with the file back, so a file is merged only
        // once.
        service.loadAndMerge("older.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Reads four bytes at a time and records what DownloadTask reports; stops at once if asked to.
     */
    private static final class Recorder implements DownloadTask.DownloadCallback {
        final List<Long> progress = new ArrayList<>();
        final boolean stop;

        Recorder(boolean stop) {
            this.stop = stop;
        }

        public void setTotalBytes(long totalBytes) {
        }

        public int getBufferSize() {
            // A four-byte buffer, so the ten-byte song needs three reads.
            return 4;
        }

        public boolean onProgress(long progressBytes) {
            progress.add(progressBytes);
            // The value returned here decides whether the download goes on: true stops it.
            return stop;
        }
    }

    @Test
    public void downloadTaskLeavesNoFileWhenRefusedOrStopped() throws Exception {
        File file = new File(app.getCacheDir(), "song.mp3");
        Recorder stop = new Recorder(true);
        try {
            // The list names content types to refuse: the HTML page is refused with IOException,
            // and the audio/mpeg song below is taken.
            DownloadTask.download(url("/page.mp3"), file, null, Arrays.asList("text/html"), stop);
            fail("a web page was taken for audio");
        } catch (IOException expected) {
        }
        // A refused download leaves no file.
        assertFalse(file.exists());
        DownloadTask.download(url("/song.mp3"), file, null, Arrays.asList("text/html"), stop);
        // One progress report of 4 bytes, after which the Recorder stopped the download.
        assertEquals(Arrays.asList(4L), stop.progress);
        assertFalse(file.exists());
        // A stopped download leaves neither the file nor its partial file, which is named with
        // PART_SUFFIX.
        assertFalse(new File(file.getPath() + DownloadTask.PART_SUFFIX).exists());
    }
}
