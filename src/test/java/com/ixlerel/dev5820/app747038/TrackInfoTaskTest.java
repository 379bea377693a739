package com.ixlerel.dev5820.app747038;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            heard.add(info);
        }
    };

    /** Waits for the background work, then lets the main thread deliver. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void lookupReadsTheStatusLineOfTheStreamsServer() throws Exception {
        HttpServer server = serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Part 2, Live</body></html>");
        try {
            finish(new Lookup(lookupListener).execute(streamUrl(server)));
        } finally {
            server.stop(0);
        }
        assertEquals(1, heard.size());
        LookupResult result = (LookupResult) heard.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 2, Live", result.getSongTitle());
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
        assertEquals(notStatusPage + " -3", heard.get(0));
        assertEquals(notStatusPage + " -1", heard.get(1));
    }

    @Test
    public void tagTasksReadArtistAlbumAndYearOfAnAssetAndOfAUrl() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Other Band");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_YEAR, "2001");

        finish(new AssetTrackInfoTask(tagListener).execute(asset));
        finish(new UrlTrackInfoTask(tagListener).execute(file.getPath()));

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
        info = (TrackInfo) heard.get(1);
        assertEquals("Other Band", info.artist);
        assertNull(info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void unreadableTrackGivesNullAndACancelledTaskTellsNothing() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                new IllegalArgumentException());
        finish(new UrlTrackInfoTask(tagListener).execute("/no/such.mp3"));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));

        ShadowMediaMetadataRetriever.addMetadata("/track.mp3", METADATA_KEY_ARTIST, "The Band");
        AsyncTask<String, Void, TrackInfo> task = new UrlTrackInfoTask(tagListener).execute("/track.mp3");
        task.get();
        // the tags are read; the progress dialog is cancelled before the main thread delivers them
        task.cancel(true);
        finish(task);
        assertEquals(1, heard.size());
        assertTrue(task.isCancelled());
    }
}
