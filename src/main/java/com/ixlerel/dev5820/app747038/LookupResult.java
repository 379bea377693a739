/*
 * An immutable value that holds the seven fields of one status line, in the order Lookup parses
 * them, plus one shared instance for no data.
 */
package com.ixlerel.dev5820.app747038;

/**
 * What a SHOUTcast server tells of its stream on its status page /7.html: the listener counts,
 * whether the stream is up, its bitrate and the song now playing.
 */
final class LookupResult {

    /**
     * empty() hands out this single object. A result built separately with the same zero values
     * therefore fails an identity test against it.
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Non-zero while the stream is up.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private behind a getter, unlike the int fields, which the package reads directly.
     */
    private final String songTitle;

    LookupResult(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate,
            final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for "no stream data"; the screens test for it by identity.
     */
    static LookupResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
