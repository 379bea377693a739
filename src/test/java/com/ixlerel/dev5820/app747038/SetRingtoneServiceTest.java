/*
 * Runs SetRingtoneService directly and checks two things: which answer it broadcasts for each
 * request, and which default sound URI it leaves set. A loopback HttpServer serves one URL track.
 * The receiver registered in setUp records the action of every RINGTONE_SET or ERROR broadcast, in
 * arrival order. start builds the intent extras, runs onHandleIntent on the test thread and then
 * drains the main looper, so each broadcast is counted before the next request.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started with the intent the player screens build.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action names and extra keys; the trailing dot lets a suffix
     * such as "ERROR" be appended directly.
     */
    private static final String SERVICE = "com.ixlerel.dev5820.app747038.SetRingtoneService.";

    /**
     * The final assertion compares this list's toString, so both the count and the order of
     * answers matter.
     */
    private final List<String> answers = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            answers.add(intent.getAction());
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An IntentFilter matches when it holds every category the intent carries, so adding
        // CATEGORY_DEFAULT lets the answers match whether or not they carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void fetchesAUrlTrackAndAnswersErrorForAMissingOne() throws Exception {
        // Port 0 lets the system pick a free port, read back below. Only /tunes/song.mp3 has a
        // context, so /tunes/gone.mp3 finds no handler and the server answers 404.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tunes/song.mp3", exchange -> {
            // The declared length of 4 matches the four bytes written, the same array the alarm
            // check reads back.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tunes/";
        try {
            start(new AudioItem(url + "song.mp3", "Song", "", AudioItem.TrackType.URL), "", RingtoneManager.TYPE_ALARM);
            // Reads whatever the alarm default now points to through the content resolver, so the
            // check covers both the download and the new default.
            assertArrayEquals(new byte[] {1, 2, 3, 4}, read(app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))));

            // A missing URL track and a missing asset must each answer ERROR and leave their
            // type's default unset; both are checked after the server stops.
            start(new AudioItem(url + "gone.mp3", "Gone", "", AudioItem.TrackType.URL), "", RingtoneManager.TYPE_RINGTONE);
            start(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                    "Audioplayer_1589846249_c88643ee22", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }
        // Exactly one success followed by two errors, in the order the requests were made.
        assertEquals("[" + SERVICE + "RINGTONE_SET, " + SERVICE + "ERROR, " + SERVICE + "ERROR]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Starts the service with the intent the player screens' setRingtoneOrSound and setRingtone build. */
    private void start(final AudioItem item, final String folder, final int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", folder);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // Calls onHandleIntent synchronously on the test thread, so the work has finished when it
        // returns; the service is created but never started through onStartCommand.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so the broadcasts only
        // reach the receiver once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(final InputStream in) throws Exception {
        // Try-with-resources closes the stream it is given, including on failure.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
