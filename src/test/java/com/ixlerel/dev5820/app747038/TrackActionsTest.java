/*
 * Drives two player screens through ScreenHost by picking items from a row's own context menu. It
 * checks the track info dialog and the ringtone, notification and alarm actions. Stream status
 * comes from loopback HttpServers that count every /7.html request in lookups and can stall on the
 * release latch; tearDown opens the latch before stopping them, so no handler thread stays
 * blocked. AsyncTask bodies run inline unless a test swaps in a worker, and host.settle is called
 * after each action before asserting. The sound tests toggle the WRITE_SETTINGS app-op and look
 * for "SetRingtoneService" in host.actions.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the row context menu of a player screen does with a track: its info and making it a
 * ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    /**
     * File name the saved playlist is written to before the playlist-file screen is opened on it.
     */
    private static final String SAVED_LIST_FILE = "Audioplayer_1589847081_3f26c444ce_playlist.json";

    /**
     * Owns the application and the screens opened in a test; closed last in tearDown.
     */
    private final ScreenHost host = new ScreenHost();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Shared by every stream server in a test, so one count proves whether a stream's status page
     * was requested again.
     */
    private final AtomicInteger lookups = new AtomicInteger();
    /**
     * A single count that slow handlers wait on. It is counted down in tearDown too, so a test
     * that fails before releasing it never leaves a handler waiting its full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask body runs on the thread that executes it, so a lookup has finished by
        // the time choose returns; the cancellation test replaces this with a real worker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports external storage as mounted for the code under test, which the ringtone tests
        // write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        release.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        host.close();
    }

    /**
     * A stream's server on 127.0.0.1 whose status page /7.html is the given page.
     */
    private String stream(final String page, final boolean slow) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served and counted; the URL returned points at /live on the same host
        // and port.
        server.createContext("/7.html", exchange -> {
            lookups.incrementAndGet();
            try {
                if (slow) {
                    // A slow server holds its answer for up to ten seconds, or until release, so
                    // the lookup is still pending when the test cancels it; an interrupt is
                    // re-flagged rather than swallowed.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which can differ from the page's character
            // count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /**
     * Opens the playlist-file screen on a saved list of two streams, the way it opens on any list
     * saved less than a day ago.
     */
    private Audioplayer_1589847081_3f26c444ce openPlaylistFileScreenOn(final String good, final String bad) throws Exception {
        // Two stream entries, in list order: the first URL gets the jazz title and description,
        // the second the night ones.
        final Playlist list = new Playlist.PlaylistExpander("Audioplayer_1589847081_3f26c444ce/playlist_4", "Radio")
                .expand(new String[] {good, bad}, new String[] {"Jazz Radio", "Night Radio"},
                        new String[] {"Jazz around the clock.", "Quiet music."}, new String[] {"stream", "stream"})
                .build();
        // Written just before opening, so the saved list is always fresh when the screen reads it.
        new Playlist.PlaylistLoader(list).save(host.app, SAVED_LIST_FILE);
        return host.open(Audioplayer_1589847081_3f26c444ce.class);
    }

    /**
     * Picks the action from the row's own context menu, as a long press does.
     */
    private void choose(final Activity screen, final int position, final int title) {
        // Fills a real context menu through the listener the row itself registered, then selects
        // every item whose title matches. If no title matches, nothing is selected and the test
        // fails only at a later assertion.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        final View row = host.row(screen, position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
            }
        }
    }

    /**
     * Gives or takes the app's access to the system settings, as the settings screen does.
     */
    private void allowSettings(final boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED is the refused
        // state the permission prompt reacts to.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String shownText(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Null means the view was hidden, not empty. An id missing from the dialog makes
        // findViewById return null and this line throw.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aFileTrackShowsTheTagsReadFromItsFile() throws Exception {
        // Robolectric's retriever knows a file by what the test gives it: the file behind the
        // descriptor, found through /proc, and the offset of the track in it.
        final Field fd = FileDescriptor.class.getDeclaredField("fd");
        // The descriptor's number sits in FileDescriptor's private field "fd". The transform turns
        // both the registered descriptor and the screen's own descriptor for the same asset into
        // the same "path@offset" key, which needs Linux's /proc.
        fd.setAccessible(true);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))) + "@" + offset;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final AssetFileDescriptor noon = host.app.getAssets().openFd("Audioplayer_1589846249_c88643ee22/noon.wav");
        final DataSource file = DataSource.toDataSource(noon.getFileDescriptor(), noon.getStartOffset(), noon.getLength());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Lunch Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The metadata is keyed by that string, so closing this descriptor leaves the screen's
        // lookup with its own descriptor unaffected.
        noon.close();

        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        choose(screen, 1, R.string.audio_context_menu_track_info);
        // Dialog 3 is the one whose cancellation stops the lookup in the cancellation test.
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        host.settle();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Noon Tune", shownText(info, R.id.title_text));
        assertEquals("The Lunch Band", shownText(info, R.id.artist_text));
        assertEquals("2020", shownText(info, R.id.year_text));
        // The album has neither a tag nor a value in the list, so its text and its heading are
        // both hidden.
        assertNull(shownText(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A short tune for lunch time.", shownText(info, R.id.description_text));
    }

    @Test
    public void aStreamShowsItsStatusAndAFailedLookupIsNotTriedAgain() throws Exception {
        // A page with no status line counts as a failed lookup for the second stream.
        final String bad = stream("<html><body>It works!</body></html>", false);
        // The song title, the status line's last field, keeps its own commas.
        final Audioplayer_1589847081_3f26c444ce screen =
                openPlaylistFileScreenOn(stream("<html><body>12,1,40,100,9,128,Take Five, Live, 1961</body></html>", false), bad);
        // The expected text is joined with the platform line separator, as the dialog's text is.
        final String line = System.getProperty("line.separator");
        final String title = "Jazz Radio" + line + line + "Take Five, Live, 1961";
        final String status = "Stream is online" + line + "Listeners: 12 (9 unique)" + line + "Peak listeners: 40"
                + line + "Maximum listeners: 100" + line + "Bitrate: 128 kbps";
        choose(screen, 0, R.string.audio_context_menu_track_info);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, shownText(info, R.id.title_text));
        assertEquals(status, shownText(info, R.id.shoutcast_text));
        info.dismiss();

        choose(screen, 1, R.string.audio_context_menu_track_info);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed stream's URL is remembered, and that is what keeps the next choice from
        // asking again.
        assertEquals(bad, screen.lastBadHtml);
        // One request per stream so far.
        assertEquals(2, lookups.get());

        // A second choice of the failed stream shows only its list info, with the status hidden,
        // and makes no new request.
        choose(screen, 1, R.string.audio_context_menu_track_info);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night Radio", shownText(info, R.id.title_text));
        assertEquals("Quiet music.", shownText(info, R.id.description_text));
        assertNull(shownText(info, R.id.shoutcast_text));
        assertEquals(2, lookups.get());
        info.dismiss();

        // The dialog shown for the other stream is rebuilt with this stream's status.
        choose(screen, 0, R.string.audio_context_menu_track_info);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertEquals(title, shownText(info, R.id.title_text));
        assertEquals(status, shownText(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookupAndShowsNoInfo() throws Exception {
        // A real thread replaces the inline executor, so the slow lookup is still blocked in its
        // handler while the dialog is cancelled.
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        final Audioplayer_1589847081_3f26c444ce screen =
                openPlaylistFileScreenOn(stream("<html><body>12,1,40,100,9,128,Take Five</body></html>", true), "http://127.0.0.1:9/");
        choose(screen, 0, R.string.audio_context_menu_track_info);
        // Captured right after the choice, while the lookup is still waiting on release.
        final TrackInfoTask<?, ?> lookup = screen.pendingTask;
        shadowOf(screen).getDialogById(3).cancel();
        host.settle();
        assertTrue(lookup.isCancelled());
        // The handler answers only now. The worker is drained and the looper settled so that any
        // late delivery would already have opened a dialog; none may appear.
        release.countDown();
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        host.settle();
        assertNull(shadowOf(screen).getDialogById(2));
        assertFalse(shadowOf(screen).getDialogById(3) != null && shadowOf(screen).getDialogById(3).isShowing());
    }

    @Test
    public void aScreenRecreatedBeforeItsListIsBackCannotReadAnAssetsTagsAndSaysSo() {
        // the state Android keeps for a screen whose managed dialog 3 was showing
        final Bundle dialogs = new Bundle();
        // These keys mimic the state an Activity saves for its managed dialogs, so dialog 3 is
        // restored when the screen is created.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        final Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        // The item is restored as pending, but its asset's tags cannot be read before the list is
        // back; the screen drops it and shows the error toast instead.
        state.putParcelable("GettingTrackInfo",
                new AudioItem("welcome.wav", "Welcome", "A word of welcome.", AudioItem.TrackType.ASSET));
        final Audioplayer_1589847081_3f26c444ce screen = host.open(Audioplayer_1589847081_3f26c444ce.class, state);
        assertNull(screen.pendingItem);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() {
        // Settings access and storage permission are both granted up front, so no prompt
        // interrupts the loop.
        allowSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        final int[][] actions = {
                {R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < actions.length; i++) {
            choose(screen, 0, actions[i][0]);
            host.settle();
            // remove consumes the recorded start, so each pass of the loop proves a start of its
            // own.
            assertTrue(host.actions.remove("SetRingtoneService"));
            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, actions[i][1]);
            // The new default is a row of the external audio table in MediaStore.
            assertTrue(uri.toString().startsWith("content://media/external/audio/media/"));
            // Each type has its own shared folder, under Robolectric's storage root.
            try (Cursor entry = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                    null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]),
                        new File(entry.getString(0)).getParentFile());
            }
        }
    }

    @Test
    public void withoutSettingsAccessTheScreenAsksFirstAndARefusalDropsTheRequest() {
        allowSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowSettings(true);
        // Access is granted before the result arrives, so the request that was held back now goes
        // through.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(host.actions.remove("SetRingtoneService"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        allowSettings(false);
        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        allowSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(host.actions.contains("SetRingtoneService"));
    }

    @Test
    public void aLiveStreamIsRefused() {
        allowSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        // Row 3 is a live stream; the toast names the sound type asked for.
        choose(screen, 3, R.string.audio_context_menu_ringtone);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(host.actions.contains("SetRingtoneService"));
    }
}
