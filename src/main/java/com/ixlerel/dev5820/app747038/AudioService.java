package com.ixlerel.dev5820.app747038;

/**
 * The playback service both player screens bind to. So far it holds the player states the screens
 * name and the hooks through which the PlaylistManagers hand over a loaded or expanded list;
 * playback itself is still to come.
 */
public class AudioService {

    enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The list being played. The hooks run on the PlaylistManagers' workers.
     */
    private static Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        replacePlaylist(loaded);
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        replacePlaylist(expanded);
    }

    /**
     * A new copy of the list being played takes its place, keeping the current track and the
     * player state. Any other list is left alone.
     */
    private static void replacePlaylist(final Playlist update) {
        synchronized (Playlist.getLock()) {
            if (update == null || !update.isSameAs(playlist)) {
                return;
            }
            final AudioItem current = playlist.getCurrentItem();
            if (current != null) {
                final int index = update.indexOf(current);
                update.setCurrentIndex(index != -1 ? index : update.indexOfUri(current.uri));
            }
            update.playerState = playlist.playerState;
            playlist = update;
        }
    }
}
