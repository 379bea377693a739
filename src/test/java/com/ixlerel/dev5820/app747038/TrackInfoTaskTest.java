/*
 * Runs Lookup and UrlTrackInfoTask directly as AsyncTasks and records every callback in heard, in
 * delivery order. finish blocks on get() for the background result, ignoring a cancellation, and
 * then idles the main looper so the main-thread callbacks run before any assertion. A lookup
 * failure reports only the stream URI and a code. The tag task delivers on the main looper: null
 * for a track it cannot read, and nothing at all once it is cancelled.
 */
package com.ixlerel.dev5820.app747038;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds LookupResult objects, "uri code" error strings and TrackInfo values or nulls, in the
     * order they arrive.
     */
    private final List<Object> heard = new ArrayList<>();

    private final Lookup.PlaylistListener lookupListener = new Lookup.PlaylistListener() {
        @Override
        public void onResult(LookupResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            heard.add(uri + " " + code);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            // Fails the test if tags are delivered anywhere but the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            heard.add(info);
        }
    };

    /** Waits for the background work, then lets the main thread deliver. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // get() throws CancellationException for a cancelled task, which the catch below
            // absorbs.
            task.get();
        } catch (java.util.concurrent.CancellationException e) {
            // cancelled: nothing to wait for
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HttpServer serve(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String streamUrl(HttpServer server) {
        // Only /7.html is served, so a lookup on this stream URL only succeeds if it requests that
        // page on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void failedLookupsTellOnlyTheUriAndCode() throws Exception {
        HttpServer server = serve("<html><body>It works!</body></html>");
        String notStatusPage = streamUrl(server);
        try {
            finish(new Lookup(lookupListener).execute(notStatusPage));
        } finally {
            server.stop(0);
        }
        // the server is gone: nothing answers on that port any more
        finish(new Lookup(lookupListener).execute(notStatusPage));
        assertEquals(2, heard.size());
        // A page with no status line gives -3; a refused connection after the server stops gives
        // -1.
        assertEquals(notStatusPage + " -3", heard.get(0));
        assertEquals(notStatusPage + " -1", heard.get(1));
    }

    @Test
    public void unreadableTrackGivesNullAndACancelledTaskTellsNothing() throws Exception {
        // The retriever throws for this path, and the task delivers null instead of tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                new IllegalArgumentException());
        finish(new UrlTrackInfoTask(tagListener).execute("/no/such.mp3"));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));

        ShadowMediaMetadataRetriever.addMetadata("/track.mp3", METADATA_KEY_ARTIST, "The Band");
        AsyncTask<String, Void, TrackInfo> task = new UrlTrackInfoTask(tagListener).execute("/track.mp3");
        // get() returns once the tags are read. Cancelling before the looper is idled suppresses
        // the delivery, so heard keeps just the earlier null.
        task.get();
        // the tags are read; the progress dialog is cancelled before the main thread delivers them
        task.cancel(true);
        finish(task);
        assertEquals(1, heard.size());
        assertTrue(task.isCancelled());
    }
}
