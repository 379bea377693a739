/*
 * Turns a stream URL into a LookupResult or an error code. doInBackground fetches the status page
 * on the worker, strips its tags and splits the line into seven fields. It keeps the uri and error
 * code in fields that onPostExecute then reads on the main thread to choose the listener method. A
 * null result always means that error holds the reason.
 */
package com.ixlerel.dev5820.app747038;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its SHOUTcast server: fetches the status page /7.html from the host and
 * port of the stream URL and reads its line "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title", whose song title may hold commas. The listener
 * hears on the main thread, and not at all once the task is cancelled.
 */
final class Lookup extends TrackInfoTask<String, LookupResult> {

    interface PlaylistListener {
        void onResult(LookupResult result);

        /**
         * code is -1 when the page cannot be fetched, -3 when it is not a status page.
         */
        void onError(String uri, int code);
    }

    private final PlaylistListener listener;
    private String uri;
    private int error;

    Lookup(final PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(final String... uris) {
        // Only the first uri is used, and it is kept so that onError can report it.
        uri = uris[0];
        final String page;
        try {
            page = fetch(uri);
        } catch (final IOException e) {
            error = -1;
            return null;
        }
        // Every tag is removed, so "<body>3,1,5,100,2,128,Artist - Song, Live</body>" becomes a
        // bare line. The split limit of 7 then keeps "Artist - Song, Live" whole as the last
        // field.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Fewer than seven fields and a non-numeric count both fall through to error -3.
            if (fields.length == 7) {
                return new LookupResult(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (final NumberFormatException e) {
            // not a status line
        }
        error = -3;
        return null;
    }

    @Override
    protected void onPostExecute(final LookupResult result) {
        if (result == null) {
            listener.onError(uri, error);
        } else {
            listener.onResult(result);
        }
    }

    private static String fetch(final String streamUri) throws IOException {
        final URL stream = new URL(streamUri);
        // Keeps only the protocol, host and port of the stream URL and replaces its path and query
        // with /7.html. A URL without a port gives -1, which URL takes as the protocol's default
        // port.
        final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // SHOUTcast answers other clients than browsers with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A server that stalls past 15 s throws an IOException, which doInBackground reports as
        // -1.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // An HTTP error status makes getInputStream throw, so such a page also counts as -1.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            final StringBuilder page = new StringBuilder();
            final char[] buffer = new char[1024];
            for (int count; (count = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            // Runs after try-with-resources has closed the reader, and also when reading throws.
            connection.disconnect();
        }
    }
}
