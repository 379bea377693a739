/*
 * Drives AudioService with start intents the way the player screens do, and checks what it does
 * through its getters and the Playlist it was handed. Every local broadcast the service sends is
 * recorded as one "ACTION extra" string, and taken() drains these so each assertion sees only what
 * happened since the last drain. Time moves only when the main looper shadow is idled: send lets
 * 100 ms pass and idle any amount, so every asserted position is a sum of those idles. setUp binds
 * the service and hands it the fixed list, and tearDown undoes both, since that state outlives a
 * single test.
 */
package com.ixlerel.dev5820.app747038;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's playback: it plays the fixed-list screen's list as the screens drive it, with
 * Robolectric's MediaPlayer shadow giving every track 2 s of sound after 50 ms of preparing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the app's actions, extras and class names; every intent and broadcast name
     * here is built from it.
     */
    private static final String P = "com.ixlerel.dev5820.app747038.";

    /**
     * Broadcasts in the order they arrived, emptied by taken().
     */
    private final List<String> got = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Keeps the first of the three string extras that is present, so an intent is never
            // reported with two of them.
            String extra = null;
            for (String name : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                extra = extra != null ? extra : intent.getStringExtra(P + "extra." + name);
            }
            // -1 marks a missing seek position, which is appended only when no string extra was
            // found, giving entries such as "POSITION_CHANGED 1000".
            final int position = intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            // Strips the broadcast prefix, so entries read e.g. "STATE_CHANGED Playing" or a bare
            // "TRACK_CHANGED".
            got.add(intent.getAction().substring((P + "broadcast.").length())
                    + (extra != null ? " " + extra : position != -1 ? " " + position : ""));
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 2000 ms duration and a 50 ms prepare delay, so the 100 ms
        // that send lets pass always carries a track from Preparing into Playing, with 50 ms
        // already played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 50));
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent that carries the default category matches only a filter that lists it too, so
        // it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // bound as the screens' onStart binds
        final Intent start = new Intent(P + "audio.action.START").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() runs onCreate only; the start intent reaches the service solely through onBind
        // below.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service under test is taken from the binder onBind returns, the way a bound screen
        // reaches it.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        list = fixedList();
        // The service writes the player state back into this same object, which is why tests read
        // list.playerState.
        service.setPlaylist(list);
    }

    /**
     * LocalBroadcastManager and the service's list are shared by the whole run.
     */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        service.setPlaylist(null);
        // Clears the manager's static current list so a later test does not start with this one's
        // list.
        Audioplayer_1589846249_c88643ee22_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void playsTheChosenTrackPausesResumesAndStops() {
        // Track 1 with 100 ms idled: the track and text change, then Preparing, then Playing once
        // the 50 ms prepare ends.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Noon Tune", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), taken());
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals("Noon Tune", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        // 50 ms played during send plus 400 ms gives the expected 450.
        idle(400);
        assertEquals(450, service.getCurrentPosition());
        service.seekTo(1000);
        // A zero idle only runs queued work, which includes the service's POSITION_CHANGED
        // broadcast for the seek.
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), taken());
        assertEquals(1000, service.getCurrentPosition());
        final Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Noon Tune", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notifications());
        assertEquals(AudioService.State.Playing, list.playerState);

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), taken());
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), taken());
        // The position does not move while paused, so after the seek to 1000 only the 100 ms idled
        // after resuming counts: 1100.
        assertEquals(1100, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), taken());
        assertTrue(service.isStopped() && !service.hasTrack());
        // Once stopped the service has no track, so position and duration read -1 and its
        // notification is gone.
        assertEquals(Arrays.asList(-1, -1, 0), Arrays.asList(service.getCurrentPosition(), service.getDuration(), notifications()));
        assertEquals(AudioService.State.Stopped, list.playerState);
    }

    @Test
    public void nextAndPreviousMoveAndTheEndOfATrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // Next moves from index 0 to 1 and Previous moves back, each one playing the track it
        // lands on.
        send(service.getNextAction(), -1);
        assertEquals("Noon Tune", playing(1));
        send(service.getPreviousAction(), -1);
        assertEquals("Morning Tune", playing(0));

        send(service.getPlayAction(), 3);
        taken();
        // 2100 ms passes the end of the 2000 ms last track; with the list's repeat mode as built,
        // the service only stops and the index stays at 3.
        idle(2100);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), taken());
        assertEquals(3, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to index 0.
        send(service.getPlayAction(), 3);
        idle(2100);
        assertEquals("Morning Tune", playing(0));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drains first, so the sequence asserted below comes from ONE_TRACK restarting the same
        // track once it ends.
        taken();
        idle(2100);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Tune", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), taken());
        assertEquals("Morning Tune", playing(0));
    }

    @Test
    public void aTrackThatFailsToPrepareReportsAnErrorAndTheServiceGoesOn() {
        // The player shadow throws this exception when it is given the stream's source, so track 3
        // fails as soon as it is set up.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.com:8000/live"), new IOException("refused"));
        send(service.getPlayAction(), 3);
        // Only the last two broadcasts are checked, because what comes before them depends on how
        // far the start got before failing.
        final List<String> broadcasts = taken();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Live Radio"),
                broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
        assertTrue(service.isStopped());
        assertEquals(0, notifications());

        // a stream that fails while preparing, reported through the player's error listener
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of every player created from here on, so the test can fire the error
        // on the one made for track 1.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Called directly, with no idle, so the error arrives while the track is still inside its
        // 50 ms prepare.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 2);
        players.get(0).invokeErrorListener(1, -1004);
        idle(100);
        // The list was last drained after the failed stream, so index 4 is the fifth broadcast
        // since track 1 was started.
        assertEquals("ERROR Unable to play Noon Tune", taken().get(4));
        assertTrue(service.isStopped());

        // After both failures a plain play still works.
        send(service.getPlayAction(), 0);
        assertEquals("Morning Tune", playing(0));
    }

    @Test
    public void managersListsReachTheServiceKeepingTheCurrentTrack() throws Exception {
        send(service.getPlayAction(), 2);
        final Audioplayer_1589846249_c88643ee22_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1589846249_c88643ee22_PlaylistManager.class).create().get();
        // The fixed-list screen's manager expands the list afresh: the new copy is played on, still at its track
        Audioplayer_1589846249_c88643ee22_PlaylistManager.setCurrentPlaylist(fixedList());
        // Expanding through the manager hands the new copy to the service, which keeps the current
        // index and state from its old list.
        manager.onHandleIntent(new Intent(Audioplayer_1589846249_c88643ee22_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1589846249_c88643ee22_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1589846249_c88643ee22_track_files)
                .putExtra(Audioplayer_1589846249_c88643ee22_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1589846249_c88643ee22_track_titles)
                .putExtra(Audioplayer_1589846249_c88643ee22_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1589846249_c88643ee22_track_descriptions)
                .putExtra(Audioplayer_1589846249_c88643ee22_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1589846249_c88643ee22_track_types));
        final Playlist copy = service.getPlaylist();
        assertNotSame(list, copy);
        assertEquals(Arrays.asList(2, AudioService.State.Playing), Arrays.asList(copy.getCurrentIndex(), copy.playerState));
        // another screen's list is not taken
        final Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.id = "Audioplayer_1589847081_3f26c444ce/playlist_4";
        AudioService.onPlaylistLoaded(other.build());
        assertSame(copy, service.getPlaylist());

        // the cache's AUTOPLAY intent for a list the service does not hold has its manager load it
        new Playlist.PlaylistLoader(fixedList()).save(app, "fixed_list.json");
        // The service now holds no list and plays nothing, the case in which the PLAY intent's
        // load intent is used.
        service.setPlaylist(null);
        send(service.getStopAction(), -1);
        final Intent load = Audioplayer_1589846249_c88643ee22_PlaylistManager.createLoadIntent(app, "fixed_list.json");
        // The PLAY intent names a list the service does not hold, so the service starts the
        // PendingIntent's load request, picked up below.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589846249_c88643ee22_PlaylistManager.getPrefixString())
                .putExtra(P + "extra.TITLE", "Noon Tune")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 3);
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The manager loads the file; the 100 ms idle lets the loaded list reach the service,
        // which then plays the requested track 1.
        manager.onHandleIntent(sent);
        idle(100);
        assertEquals("Noon Tune", playing(1));
        assertEquals(list.id, service.getPlaylist().id);
    }

    /** The fixed-list screen's list as its onCreate builds it. */
    private Playlist fixedList() {
        // Built from four resource arrays; the tests rely on four tracks, with track 3 the stream.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audioplayer_1589846249_c88643ee22/playlist_1";
        final Playlist.PlaylistExpander loaded = expander.fromResources(app,
                R.array.Audioplayer_1589846249_c88643ee22_track_files,
                R.array.Audioplayer_1589846249_c88643ee22_track_titles,
                R.array.Audioplayer_1589846249_c88643ee22_track_descriptions,
                R.array.Audioplayer_1589846249_c88643ee22_track_types);
        // Also records the owning screen's class, as the screen does when it builds its list.
        loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
        loaded.ownerClassName = P + "Audioplayer_1589846249_c88643ee22";
        return loaded.build();
    }

    /** Starts the service with an action as the screens do, and lets 100 ms pass. */
    private void send(final String action, final int track) {
        final Intent intent = new Intent(action).setClassName(app, P + "AudioService");
        if (track != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        // Start id 1 each time; the tests never depend on its value.
        controller.get().onStartCommand(intent, 0, 1);
        idle(100);
    }

    private void idle(final long milliseconds) {
        // Runs every main looper task due in that span, which includes the MediaPlayer shadow's
        // prepare and completion events.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private List<String> taken() {
        // Copies before clearing, so the result survives later broadcasts.
        final List<String> result = new ArrayList<String>(got);
        got.clear();
        return result;
    }

    /** The title of the track playing, checked to be the list's current one at index. */
    private String playing(final int index) {
        // Asserts the service is playing and that its current item matches the list's item at
        // index before it returns the title.
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentItem().isSameAs(service.getPlaylist().getItem(index)));
        return service.getNowPlayingText();
    }

    private int notifications() {
        // Counts the notifications posted to the notification manager's shadow, 1 while playing
        // and 0 once stopped or never started.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }
}
