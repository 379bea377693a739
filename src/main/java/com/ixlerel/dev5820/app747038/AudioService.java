/*
 * Runs playback as a small state machine. onStartCommand turns actions into play, pause, stop,
 * next and previous. prepare builds a fresh MediaPlayer per track and prepares it asynchronously;
 * onPrepared starts it, onCompletion advances or stops, and any error goes through fail to stop.
 * Every state change passes through setState, which mirrors the state into the list, moves the
 * service in and out of the foreground and broadcasts STATE_CHANGED. The playlist is static and
 * shared with the PlaylistManagers' workers, so it is replaced under the Playlist lock. A PLAY for
 * a list not yet loaded waits for the manager's broadcast before playing.
 */
package com.ixlerel.dev5820.app747038;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service both player screens bind to and start with actions. It plays the tracks of
 * the list it is given with a MediaPlayer, one player per track, keeps a foreground notification
 * while it holds a track, and tells the screens what it does through local broadcasts. The
 * PlaylistManagers hand it newer copies of its list through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepare until onPrepared. Stopped, set by stop, means no player and no
     * current item.
     */
    enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev5820.app747038.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The list being played. The hooks run on the PlaylistManagers' workers.
     */
    private static volatile Playlist playlist;
    /**
     * The id of the list a PLAY waits for while its PlaylistManager loads it; the hooks adopt that
     * list.
     */
    private static volatile String pendingPlaylistId;

    /** Where a prepared track starts when autoResume is set, in ms. */
    int startPosition;

    /**
     * When set, onPrepared seeks to startPosition before starting.
     */
    private boolean autoResume;
    private State state = State.Stopped;
    /**
     * Taken from each start intent's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    /**
     * Kept for the receiver made in waitForPlaylist; a newer wait overwrites them.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver playlistReceiver;
    private LocalBroadcastManager broadcaster;
    private ServiceBinder<AudioService> binder;

    static void onPlaylistLoaded(final Playlist loaded) {
        replacePlaylist(loaded);
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        replacePlaylist(expanded);
    }

    /**
     * A new copy of the list being played takes its place, keeping the current track and the
     * player state. The list a PLAY waits for is taken as it is. Any other list is left alone.
     */
    private static void replacePlaylist(final Playlist update) {
        synchronized (Playlist.getLock()) {
            // First case: the list a PLAY waits for has arrived. It is taken whole, with its own
            // current index, unless isSameAs matches it to the list already held, in which case it
            // is merged below.
            if (update != null && pendingPlaylistId != null && pendingPlaylistId.equals(update.id)
                    && !update.isSameAs(playlist)) {
                playlist = update;
                return;
            }
            // Second case: a list that is not a copy of the one held is ignored, so a manager
            // loading another screen's list cannot take over playback.
            if (update == null || !update.isSameAs(playlist)) {
                return;
            }
            final AudioItem current = playlist.getCurrentItem();
            if (current != null) {
                // The current track is looked up first by full identity, then by uri alone.
                // Example: a retitled track that moved to index 4 in the new copy is still found
                // by its uri. Whatever indexOfUri returns is set as the current index.
                final int index = update.indexOf(current);
                update.setCurrentIndex(index != -1 ? index : update.indexOfUri(current.uri));
            }
            // The new copy does not know the player, so the state is carried over.
            update.playerState = playlist.playerState;
            playlist = update;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        binder = new ServiceBinder<AudioService>(this);
        // Notification channels exist from Android O, and startForeground with CHANNEL_ID needs
        // the channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(
                new ComponentName(this, AudioIntentReceiver.class));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * START only binds; PLAY with TRACK_INDEX plays that track of the list (the current one when
     * it has none).
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // The volatile field is read once, so every branch works on the same list even if a hook
        // replaces it meanwhile.
        final Playlist list = playlist;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String title = intent.getStringExtra(EXTRA_TITLE);
            // Waits only when the caller can have the list loaded (both id and load intent given)
            // and the service holds no list or a different one. Otherwise it plays from the list
            // it holds.
            if (id != null && load != null && (list == null || !id.equals(list.id))) {
                waitForPlaylist(id, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), load, index, title);
            } else {
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE in any other state is ignored, so a preparing or already paused player is left
            // untouched.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, nothing changes here and the player carries on.
            if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(list, list.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (list != null && list.previous()) {
                prepare(list, list.getCurrentItem());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late PLAYLIST_LOADED cannot call play on a destroyed service.
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(
                new ComponentName(this, AudioIntentReceiver.class));
        release();
        // Tells the screens and the list about the stop only if stop() has not already done so.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(final Playlist list) {
        // Uses the same lock as replacePlaylist, so a hook cannot put an older copy back in
        // between. The new list also learns the present state.
        synchronized (Playlist.getLock()) {
            playlist = list;
            if (list != null) {
                list.playerState = state;
            }
        }
    }

    void setAutoResume(final boolean resume) {
        autoResume = resume;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track in the player comes over the network.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * True while a prepared track is playing or paused.
     */
    boolean hasTrack() {
        // Preparing is excluded because an unprepared MediaPlayer has no valid position or
        // duration.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track in the player, its uri when it has none, "" when stopped.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    int getCurrentPosition() {
        // -1 tells the caller there is no track.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(final int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player settles on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    void setRepeatMode(final Playlist.RepeatMode mode) {
        final Playlist list = playlist;
        if (list != null) {
            // Without a list the mode is dropped, and the getters then report OFF and SEQUENTIAL.
            list.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onPrepared(final MediaPlayer prepared) {
        // Callbacks from any player other than the current one are ignored.
        if (prepared != player) {
            return;
        }
        // With autoResume off or startPosition 0, the track starts from the beginning. Example:
        // autoResume with startPosition 90000 starts 90 seconds in.
        if (autoResume && startPosition > 0) {
            prepared.seekTo(startPosition);
        }
        prepared.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the list moves on as its repeat and shuffle modes say, or playback
     * stops at the end of the list.
     */
    @Override
    public void onCompletion(final MediaPlayer completed) {
        final Playlist list = playlist;
        // Both branches check completed == player, so a stale player's completion can neither
        // advance nor stop the current track.
        if (completed == player && list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(list, list.getCurrentItem());
        } else if (completed == player) {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer failed, final int what, final int extra) {
        if (failed == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The track at index (the list's current one for -1, or the one named title when index holds
     * another) resumes when it is paused in the player and goes on when it plays; any other track
     * is prepared.
     */
    private void play(final int index, final String title) {
        final Playlist list = playlist;
        // -1 passes through and means the current track; any other out-of-range index is ignored.
        if (list == null || (index != -1 && !list.isValidIndex(index))) {
            return;
        }
        final AudioItem named = list.getItem(index);
        int track = index;
        // The title search runs only when the item at index exists and has a different title.
        // Example: index 2 with title "Intro", where item 2 is "Outro", moves to the first item
        // titled "Intro", or stays at 2 if there is none.
        for (int i = 0; title != null && named != null && !title.equals(named.title) && i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                track = i;
                break;
            }
        }
        list.setCurrentIndex(track);
        final AudioItem item = list.getCurrentItem();
        // No current item, as in an empty list, means there is nothing to play.
        if (item == null) {
            return;
        }
        // Resuming keeps the paused position. The same track while it plays or prepares is left
        // alone; only a stopped player or a different track is prepared again.
        if (state == State.Paused && item.isSameAs(currentItem)) {
            player.start();
            setState(State.Playing);
        } else if (state == State.Stopped || !item.isSameAs(currentItem)) {
            prepare(list, item);
        }
    }

    /**
     * Asks the track's PlaylistManager to load the list named by id, and plays the track once its
     * PLAYLIST_LOADED broadcast tells the list is here.
     */
    private void waitForPlaylist(final String id, final String managerPrefix, final PendingIntent load,
            final int index, final String title) {
        // Stored in fields because the receiver runs later. A second wait before the first is
        // answered replaces these values and the old receiver.
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        pendingTitle = title;
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
        }
        // Any of the three outcomes ends the wait.
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcaster.unregisterReceiver(this);
                playlistReceiver = null;
                final Playlist list = playlist;
                // Playback starts only if the list now held has the awaited id, which means
                // replacePlaylist adopted it. NOT_LOADED and ERROR leave the list unchanged.
                final boolean loaded = list != null && id.equals(list.id);
                // Cleared either way, so later hooks no longer treat that id as awaited.
                pendingPlaylistId = null;
                if (loaded) {
                    play(pendingTrackIndex, pendingTitle);
                }
            }
        };
        broadcaster.registerReceiver(playlistReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // The id is cleared so the hooks stop adopting a list for it.
            pendingPlaylistId = null;
        }
    }

    private void prepare(final Playlist list, final AudioItem item) {
        // One MediaPlayer per track: the old one is released before the new one is built, and the
        // callbacks compare against this field.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED and the new text go out before setState(Preparing), so a screen that hears
        // the state change already has the text.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                final String folder = list.folder;
                // Asset uris are relative to the list's folder. Example: folder music and uri
                // a.mp3 open music/a.mp3, while an empty folder opens a.mp3. openFd needs the
                // asset to be stored uncompressed.
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // MediaPlayer lets the descriptor be closed as soon as setDataSource returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Stops, then tells the screens which track could not be played.
     */
    private void fail() {
        // Read before stop() clears currentItem, so the message names the track that failed.
        final String text = getNowPlayingText();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, text)));
    }

    private void stop() {
        release();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the started state; the service stays alive while screens are bound to it.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The list's playerState follows; the notification is shown with any track and dropped when
     * stopped.
     */
    private void setState(final State value) {
        state = value;
        final Playlist list = playlist;
        if (list != null) {
            // Lets screens that read the list, such as the rows' play sign, see the same state as
            // the service.
            list.playerState = value;
        }
        if (value == State.Stopped) {
            stopForeground(true);
        } else {
            // Posting again under the same id updates the notification's icon and title on every
            // state change.
            startForeground(R.id.audio_playback_notification, buildNotification(list));
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", value.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * Tapping it opens the screen the list belongs to, which reads the fromNotification extra.
     */
    private Notification buildNotification(final Playlist list) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(list != null ? list.name : null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (list != null && list.ownerClassName != null) {
            // Without an owner class, the notification has no tap action.
            final Intent open = new Intent().setClassName(this, list.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }

    private void broadcast(final Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
