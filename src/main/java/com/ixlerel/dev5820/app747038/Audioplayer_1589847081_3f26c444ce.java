/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * list, the on-screen controls and the service's playlist in step. The tracks come straight from
 * resource arrays, or, when Playlist.isExpandable says so, from a playlist file that a separate
 * manager service loads, expands and saves; the manager answers through local broadcasts handled
 * by PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts for state, position,
 * now-playing text and errors into seek bar, time, title and play/pause updates, but only while
 * the service holds this screen's playlist. A per-track context menu opens a track-info dialog,
 * shares a track, or sets a ringtone, notification or alarm sound after a write-settings step and
 * a storage-permission step. Shuffle and repeat modes persist in a named preferences file, while
 * list scroll position and track-info state survive through activity preferences and the saved
 * instance bundle.
 */
package com.ixlerel.dev5820.app747038;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons, and its own
 * item-click and context-menu listener for AudioListAdapter, which updateAdapter builds with this
 * instance in all three roles. Most handlers first call isPlayingThisPlaylist, because the bound
 * service may hold a list from another screen, and that playback must not be steered from here.
 */
public class Audioplayer_1589847081_3f26c444ce extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" variant.
     */
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();

    /**
     * Each receiver field is non-null while onStart's registration stands. onStop unregisters it
     * and sets it to null, so the next onStart registers a fresh one and a second onStart doesn't
     * register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled with interruption and dropped in onStop, so no sync result reaches the list after
	 * the screen stops; onPostExecute also checks isCancelled.
	 */
	private CacheSyncTask cacheTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
	private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private MenuItem refreshMenuItem;

    /**
     * Set in onCreate from Playlist.isExpandable over the track-types and track-files arrays, or
     * restored from the bundle. When true, onStop saves the playlist and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * from playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Remembers a showRefreshProgress request made before the menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and it is saved in the bundle so a recreation
     * during a refresh shows the expanded refresh item again.
     */
    private boolean progressWhenReady;
    /**
     * Last text passed to setTrackTitle, kept even when no title view was found. Several handlers
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * The list the adapter shows. After onServiceConnected or mergeServicePlaylist it can be the
     * same object the AudioService plays, so changes to its index or modes then reach the service
     * as well.
     */
    private Playlist playlist;
    private AudioCacheApi cacheClient;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the title and time texts. It keeps this starting
     * value until applyThemeColors, first run at the end of onCreate, replaces it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived in applyThemeColors
     * from the toolbar theme color and activeColor.
     */
    private int inactiveColor = -536870913;
	/**
	 * Content view of the track-info dialog, inflated anew each time onCreateDialog builds dialog
	 * 2. onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel clears it. It is saved in
	 * the bundle, and when true after recreation onCreate requests the playlist with a maximum age
	 * of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The five trackInfo strings are what onPrepareDialog shows; a null or empty value hides that
	 * section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info text, saved in onSaveInstanceState and reapplied after
	 * the dialog is prepared; showTrackInfo and updateTrackInfoViews reset it to 0 for a new
	 * track.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
	 * what to look up, saved as a parcelable so a recreated activity knows a lookup was running,
	 * and cleared when the result arrives or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup or parser task for pendingItem; dialog 3's cancel listener and onDestroy
	 * cancel it with interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isNewBadHtml; a live stream whose uri equals it skips the Lookup task in
	 * onPrepareDialog. Declared volatile, so a read on the UI thread sees the latest write from
	 * any thread; it is saved in the bundle under its own key.
	 */
	volatile String lastBadHtml;

    /**
     * Together with pendingTrackIndex it holds a tone request while permission dialogs, the system
     * settings screen and permission prompts are open; -1 means no request. The type is 1, 2 or 3,
     * as in the context-menu group ids, not a RingtoneManager constant.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track that the pending tone request applies to, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Each use checks it for
     * null, because broadcasts and clicks can arrive before the connection exists.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected and false after a disconnect or onStop. bindPending is
     * set when bindService is called and cleared in onStop, so onStart doesn't bind a second time
     * while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * A single Toast reused by showToast, so quick taps on the mode buttons replace the message
     * instead of stacking several toasts.
     */
    private Toast toast = null;

    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When set, onCreateOptionsMenu shows the share item as a toolbar action with its icon;
     * otherwise the item is removed.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the blinker applies to the current-time text on its next tick; it flips after
     * each tick.
     */
    private boolean titleBlinkVisible = false;

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a list screen, not a detail screen, for the base activity.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589847081_3f26c444ce_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category reported to analytics; the same "Audio" string is the category of every
        // EventTracker event sent from this class.
        return "Audio";
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that SetRingtoneService sends after
     * setRingtone starts it. onStart registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5820.app747038.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * Runnables posted to it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives a finished live-stream lookup. It clears pendingTask and pendingItem at once, so a
     * cancel finds nothing left to cancel, then posts the view work to the UI thread. There it
     * removes progress dialog 3, builds trackInfoTitle and the statistics text, blanks artist,
     * album and year, and rebuilds and shows dialog 2. For the title "Radio" and the song title
     * "News", trackInfoTitle becomes "Radio", two line separators, then "News".
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (Audioplayer_1589847081_3f26c444ce.this.handler != null) {
            Audioplayer_1589847081_3f26c444ce.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audioplayer_1589847081_3f26c444ce.this.removeDialog(3);
                    final String shoutcast;
                    // A null result, or the shared LookupResult.empty() instance compared by
                    // reference, gives just the item title and no statistics, so onPrepareDialog
                    // hides that section.
                    if (result == null || result == LookupResult.empty()) {
                        shoutcast = "";
                        Audioplayer_1589847081_3f26c444ce.this.trackInfoTitle = item.title;
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // An empty song title leaves the item title alone rather than adding two
                        // blank lines.
                        if (result.getSongTitle().length() > 0) {
                            Audioplayer_1589847081_3f26c444ce.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Audioplayer_1589847081_3f26c444ce.this.trackInfoTitle = item.title;
                        }
                        String status;
                        // Any nonzero status counts as online; 0 is offline.
                        if (result.status != 0) {
                            status = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.metadata_status_offline);
                        }
                        String listeners = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String maxListeners = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrate = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.metadata_bitrate,
                                result.bitrate);
                        // Five lines in fixed order: status, current and unique listeners, peak,
                        // maximum, and bitrate, each filled from its string resource with the
                        // result's numbers.
                        shoutcast = status + lineSeparator +
                                listeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitrate;
                    }
                    Audioplayer_1589847081_3f26c444ce.this.trackInfoShoutcast = shoutcast;
                    // Emptied so that onPrepareDialog hides these three sections; this path has no
                    // artist, album or year to show.
                    Audioplayer_1589847081_3f26c444ce.this.trackInfoArtist = "";
                    Audioplayer_1589847081_3f26c444ce.this.trackInfoAlbum = "";
                    Audioplayer_1589847081_3f26c444ce.this.trackInfoYear = "";
                    Audioplayer_1589847081_3f26c444ce.this.trackInfoDescription = item.description;
                    Audioplayer_1589847081_3f26c444ce.this.trackInfoScrollY = 0;
                    Audioplayer_1589847081_3f26c444ce.this.showingTrackInfo = true;
                    // Removing dialog 2 first makes showDialog call onCreateDialog again, so the
                    // new text goes into a freshly inflated view that onPrepareDialog then fills.
                    prepareTrackInfoDialog();
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup before its result is shown, so that cancelling or onDestroy finds
     * nothing to cancel.
     */
    void onBeforeDialogShow() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * A newly shown track starts at the top of the info text.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog 2 of an earlier track, so that showDialog(2) builds it afresh.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Turns AudioService broadcasts into control updates. Every broadcast is dropped while the
     * service holds another screen's playlist, so playback started elsewhere doesn't move this
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!Audioplayer_1589847081_3f26c444ce.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev5820.app747038.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.STATE");
                // Enum.valueOf needs the exact constant name; a missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Before a track starts, the bar and current time are reset to 0 and the title
                    // is taken from the service, while the pause button shows already.
                    case Preparing:
                        if (Audioplayer_1589847081_3f26c444ce.this.audioService != null) {
                            Audioplayer_1589847081_3f26c444ce.this.setTrackTitle(
                                    Audioplayer_1589847081_3f26c444ce.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1589847081_3f26c444ce.this.updatePlayPauseButtons(true);
                        Audioplayer_1589847081_3f26c444ce.this.stopTitleBlink();
                        if (seekBar != null) {
                            Audioplayer_1589847081_3f26c444ce.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1589847081_3f26c444ce.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service and starts
                        // the once-a-second progressUpdater.
                        Audioplayer_1589847081_3f26c444ce.this.updateSeekBar();
                        Audioplayer_1589847081_3f26c444ce.this.updatePlayPauseButtons(true);
                        Audioplayer_1589847081_3f26c444ce.this.stopTitleBlink();
                        break;
                    // The current-time text starts flashing while paused; the Preparing, Playing
                    // and Stopped cases stop it.
                    case Paused:
                        Audioplayer_1589847081_3f26c444ce.this.updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            Audioplayer_1589847081_3f26c444ce.this.titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (Audioplayer_1589847081_3f26c444ce.this.seekBar == null) {
                            Audioplayer_1589847081_3f26c444ce.this.seekBar =
                                    findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1589847081_3f26c444ce.this.seekBar != null) {
                            Audioplayer_1589847081_3f26c444ce.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1589847081_3f26c444ce.this.setCurrentTime("0:00");
                        Audioplayer_1589847081_3f26c444ce.this.updatePlayPauseButtons(false);
                        Audioplayer_1589847081_3f26c444ce.this.stopTitleBlink();
                        // A stopped player blanks the title unless it already shows no_track; an
                        // error message set earlier by the ERROR branch is blanked as well.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            Audioplayer_1589847081_3f26c444ce.this.setTrackTitle("");
                        }
                        break;
                    default:
                }
                // The whole list is rebound after each state change that passes the playlist
                // check.
                final RecyclerView.Adapter adapter =
                        Audioplayer_1589847081_3f26c444ce.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app747038.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, as it is after onStop until updateSeekBar runs
                // again.
                if (Audioplayer_1589847081_3f26c444ce.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev5820.app747038.extra.SEEK_POSITION", 0);
                    Audioplayer_1589847081_3f26c444ce.this.seekBar.setProgress(position);
                    Audioplayer_1589847081_3f26c444ce.this.setCurrentTime(TimeUtils.formatTime(position));
                }
            } else if ("com.ixlerel.dev5820.app747038.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.NOW_PLAYING_TEXT");
                // A missing or empty text means there is no track, shown with the no_track string.
                if (text == null || text.length() == 0) {
                    text = Audioplayer_1589847081_3f26c444ce.this.getString(R.string.no_track);
                } else {
                    // While the service is stopped and the title shows something other than
                    // no_track, incoming text is replaced with an empty title, keeping a stopped
                    // player's title blank.
                    if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Audioplayer_1589847081_3f26c444ce.this.setTrackTitle(text);
            } else if ("com.ixlerel.dev5820.app747038.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app747038.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audioplayer_1589847081_3f26c444ce.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Bound cache service set by cacheConnection; when it is null, the context actions fall back
     * to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Runs when AudioService binds. It takes the service out of the binder, refreshes the seek
     * bar, restarts the blinker if this list is paused, then reconciles playlists and fires any
     * pending auto-play. Reconciling adopts the service's own object when it holds the same list,
     * hands ours over when the service holds none, and changes nothing when it holds a different
     * non-empty list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service comes out of the binder's serviceRef; the code below still checks it for
            // null before each use.
            Audioplayer_1589847081_3f26c444ce.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Audioplayer_1589847081_3f26c444ce.this.updateSeekBar();
            if (Audioplayer_1589847081_3f26c444ce.this.audioService != null) {
                if (isPlayingThisPlaylist() &&
                        Audioplayer_1589847081_3f26c444ce.this.audioService.getState() == AudioService.State.Paused &&
                        Audioplayer_1589847081_3f26c444ce.this.titleBlinker != null) {
                    Audioplayer_1589847081_3f26c444ce.this.titleBlinker.start();
                }
            }
            if (Audioplayer_1589847081_3f26c444ce.this.playlist != null &&
                Audioplayer_1589847081_3f26c444ce.this.audioService != null) {
                final Playlist servicePlaylist = Audioplayer_1589847081_3f26c444ce.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audioplayer_1589847081_3f26c444ce.this.playlist.isSameAs(servicePlaylist)) {
                        // keep the loaded playlist and use it with the audio service
                        Audioplayer_1589847081_3f26c444ce.this.playlist = servicePlaylist;
                        // The service's start position is reset to 0 and auto-resume switched off
                        // before any play request from this screen.
                        Audioplayer_1589847081_3f26c444ce.this.audioService.startPosition = 0;
                        Audioplayer_1589847081_3f26c444ce.this.audioService.setAutoResume(false);
                        final AudioListAdapter adapter =
                                (AudioListAdapter) Audioplayer_1589847081_3f26c444ce.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist gets this screen's list, so a later play
                    // request has tracks to play.
                    Audioplayer_1589847081_3f26c444ce.this.audioService.setPlaylist(Audioplayer_1589847081_3f26c444ce.this.playlist);
                    Audioplayer_1589847081_3f26c444ce.this.audioService.startPosition = 0;
                    Audioplayer_1589847081_3f26c444ce.this.audioService.setAutoResume(false);
                }
                // An auto-play index from the launching intent is played once and reset. It also
                // clears pendingReload so track 0 isn't played as well; without an index,
                // pendingReload plays track 0.
                if (Audioplayer_1589847081_3f26c444ce.this.autoPlayTrack >= 0) {
                    Audioplayer_1589847081_3f26c444ce.this.playTrack(Audioplayer_1589847081_3f26c444ce.this.autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingReload = false;
                } else if (pendingReload) {
                    Audioplayer_1589847081_3f26c444ce.this.playTrack(0);
                    pendingReload = false;
                }
            }
            // Indicators are refreshed after connecting because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            Audioplayer_1589847081_3f26c444ce.this.updateShuffleIcon(Audioplayer_1589847081_3f26c444ce.this.getShuffleMode());
            Audioplayer_1589847081_3f26c444ce.this.updateRepeatIcon(Audioplayer_1589847081_3f26c444ce.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * -1 until onCreate fills it from AppInfo.getNameResId; share texts use the app name it
     * resolves when nothing else describes the track.
     */
    int fallbackNameResId = -1;

    /**
     * Tints the controls: the active color for play, pause, previous, next, the title and both
     * times, and the inactive color for shuffle and repeat. primaryColor -1 means derive it:
     * activeColor becomes the contrast color of the toolbar theme's dominant color, while any
     * other value is used as is. inactiveColor then comes from getInactiveColor of that theme
     * color against activeColor, or equals activeColor when no toolbar theme resolves. onCreate
     * passes -1, and onToolbarSwatchReady passes the swatch color.
     */
    private void applyThemeColors(final int primaryColor) {
        // set theme colors
        if (primaryColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme; activeColor then keeps its
            // earlier value.
            if (theme != 0) {
                int dominantColor = ThemeUtils.getThemeColor(Audioplayer_1589847081_3f26c444ce.this, theme);
                this.activeColor = ThemeUtils.getContrastColor(dominantColor);
            }
        } else {
            this.activeColor = primaryColor;
        }
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final int dominantColor = ThemeUtils.getThemeColor(this, theme);
            this.inactiveColor = ThemeUtils.getInactiveColor(dominantColor, this.activeColor);
        }
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the off tint here; updateShuffleIcon and updateRepeatIcon retint them
        // for the active mode.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); on older releases this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the track at index to SetRingtoneService as a ringtone, notification or alarm sound;
     * type is a RingtoneManager constant, whose label getRingtoneName puts into the messages. The
     * checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony present when the type is a ringtone. Any failed check shows a long
     * toast and starts nothing. The service reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (Audioplayer_1589847081_3f26c444ce.this.playlist != null) {
            // An index out of range, such as -1 left after a pending request was cleared, gives a
            // null item and the could-not-get-item toast.
            final AudioItem item = Audioplayer_1589847081_3f26c444ce.this.playlist.isValidIndex(index)
                    ? Audioplayer_1589847081_3f26c444ce.this.playlist.getItem(index)
                    : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                } else {
                    // Item, playlist folder and tone type go to the service as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.AUDIO_FOLDER",
                            Audioplayer_1589847081_3f26c444ce.this.playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audioplayer_1589847081_3f26c444ce.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audioplayer_1589847081_3f26c444ce.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException; the callers shown here pass only these three constants.
     */
    private String getRingtoneName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * First step of setting a tone on API 23 and later. It stores the request, then explains why
     * write-settings access is needed. OK opens the system write-settings screen for this package
     * with request code 50, and onActivityResult continues from there; Cancel, any other button,
     * or dismissing the dialog clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType = -1;
                                Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the settings screen opens on
                                // this app's own switch.
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app747038"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType = -1;
                                Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType = -1;
                        Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step: external storage write permission is needed before setRingtone runs. Without
     * it, either a rationale dialog leads to the system prompt or the prompt comes straight away;
     * both use type as the request code, so onRequestPermissionsResult maps codes 1, 2 and 3 back
     * to the tone. With the permission granted, type is mapped to its RingtoneManager constant,
     * setRingtone runs, and the request is cleared.
     */
    private void applyToneWithPermission(final int type, final int index) {
        // write permission must be checked by caller
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        // This checks the storage permission; write-settings access is the separate step named in
        // the comment above.
        int status = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1589847081_3f26c444ce.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                        Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType = -1;
                                        Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType = -1;
                                        Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1589847081_3f26c444ce.this.pendingRingtoneType = -1;
                                Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // When no rationale is called for, as on a first request or after the user chose
                // not to be asked again, the system prompt is requested directly.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Group numbers don't all equal RingtoneManager constants: TYPE_RINGTONE is 1 and
            // TYPE_NOTIFICATION is 2, but TYPE_ALARM is 4, so 3 must be mapped. A type outside 1
            // to 3 sets nothing but still clears the request.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Flashes the current-time text, not the title. Each time BlinkTimer runs the Runnable, the
     * view is shown or hidden according to titleBlinkVisible and the flag flips, so starting from
     * false the ticks go hidden, shown, hidden. A tick with no currentTimeView does nothing and
     * leaves the flag as it was.
     */
    private final BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (Audioplayer_1589847081_3f26c444ce.this.currentTimeView != null) {
                        if (Audioplayer_1589847081_3f26c444ce.this.titleBlinkVisible) {
                            Audioplayer_1589847081_3f26c444ce.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audioplayer_1589847081_3f26c444ce.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audioplayer_1589847081_3f26c444ce.this.titleBlinkVisible = !Audioplayer_1589847081_3f26c444ce.this.titleBlinkVisible;
                    }
                }
            });

    /**
     * Stops the flashing and leaves the time visible; when currentTimeView hasn't been looked up
     * yet, the timer is left running.
     */
    private void stopTitleBlink() {
        if (Audioplayer_1589847081_3f26c444ce.this.titleBlinker != null) {
            if (Audioplayer_1589847081_3f26c444ce.this.currentTimeView != null) {
                Audioplayer_1589847081_3f26c444ce.this.titleBlinker.stop();
                Audioplayer_1589847081_3f26c444ce.this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the text in statusText even when no title view is found, so later comparisons and
     * the saved bundle see it. The view is looked up lazily because onStop and playTrack drop the
     * reference.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (Audioplayer_1589847081_3f26c444ce.this.trackTitleView == null) {
            Audioplayer_1589847081_3f26c444ce.this.trackTitleView = findViewById(R.id.track_title);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.trackTitleView != null) {
            Audioplayer_1589847081_3f26c444ce.this.trackTitleView.setText(text);
        }
    }

    /**
     * Lazy lookup as in setTrackTitle; nothing is shown when the layout has no time_current view.
     */
    private void setCurrentTime(final String text) {
        if (Audioplayer_1589847081_3f26c444ce.this.currentTimeView == null) {
            Audioplayer_1589847081_3f26c444ce.this.currentTimeView = findViewById(R.id.time_current);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.currentTimeView != null) {
            Audioplayer_1589847081_3f26c444ce.this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (Audioplayer_1589847081_3f26c444ce.this.totalTimeView == null) {
            Audioplayer_1589847081_3f26c444ce.this.totalTimeView = findViewById(R.id.time_total);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.totalTimeView != null) {
            Audioplayer_1589847081_3f26c444ce.this.totalTimeView.setText(text);
        }
    }

    /**
     * Shows one of play and pause: pause only when the caller reports playing and the service
     * holds this list. A service playing another screen's list therefore leaves the play button
     * showing here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (Audioplayer_1589847081_3f26c444ce.this.playButton == null) {
            Audioplayer_1589847081_3f26c444ce.this.playButton = findViewById(R.id.play);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.playButton != null) {
            if (showPause) {
                Audioplayer_1589847081_3f26c444ce.this.playButton.setVisibility(View.GONE);
            } else {
                Audioplayer_1589847081_3f26c444ce.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audioplayer_1589847081_3f26c444ce.this.pauseButton == null) {
            Audioplayer_1589847081_3f26c444ce.this.pauseButton = findViewById(R.id.pause);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.pauseButton != null) {
            if (showPause) {
                Audioplayer_1589847081_3f26c444ce.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audioplayer_1589847081_3f26c444ce.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the track at index through the service. It moves this playlist's current index, takes
     * the item from the adapter, hands the playlist to the service with start position 0 and no
     * auto-resume, and sends a play intent with TRACK_INDEX. trackTitleView is dropped so the next
     * title update looks the view up again. When not bound it binds, and the connection callback
     * refreshes the seek bar; when bound, the seek bar is refreshed at once. Without an item or a
     * service, only the index moves.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate; the adapter can still be missing while the playlist
        // loads, which gives a null item.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // Both the action and the target class come from the service object, so the intent
            // reaches the running AudioService.
            final Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null, Audioplayer_1589847081_3f26c444ce.this,
                    audioService.getClass());
            audioIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TRACK_INDEX", index);
            startService(audioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Runs once a second during playback: it moves the bar and the current time, then reposts
     * itself only while isPlaying stays true, so pausing or stopping ends the chain. The chain
     * also ends when seekBar is null, as after onStop, or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this list, it enables the bar, sets max from the duration, fills position and total,
     * starts progressUpdater if playing, and installs the drag listener. Otherwise it disables and
     * zeroes everything, shows no_track, stops the blinking and rebinds the list. seekBar is
     * looked up on every call because onStop sets it to null.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when nothing meaningful is shown yet:
                    // no view reference, no text, or no_track. A stream or error text already
                    // shown stays in place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeUtils.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalDur = audioService.getDuration();
                    // -1 from getDuration shows 0:00 as the total.
                    if (totalDur != -1) {
                        setTotalTime(TimeUtils.formatTime(totalDur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The once-a-second updater starts only during playback; a paused track
                        // gets this single snapshot.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service holding this list but no track leaves the bar at 0 and still
                    // enabled.
                    seekBar.setProgress(0);
                }
                // Replaced on every call. Only user drags (fromUser) seek, so the setProgress
                // calls made in this class don't feed back into the service. The time label
                // follows a drag even when the service has since moved to another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // Button state follows isPlaying; updatePlayPauseButtons checks again that the
                // list is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is rebound after the controls are reset.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Once the cache service binds, it selects "audio_cache.dat" as its current file and calls
     * loadAndMerge with this screen's own cache file name. A disconnect clears cacheBound and
     * cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1589847081_3f26c444ce_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both replace the shown list with
     * the manager's current playlist while keeping this screen's repeat and shuffle modes, merge
     * it with the service, refresh the adapter and icons, and give it to the service when the
     * service held nothing or the old list. LOADED also saves the list and refreshes the seek bar;
     * EXPANDED ends the refresh progress. NOT_LOADED starts an expansion, and an ERROR for a
     * failed expansion ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlaying must be worked out before playlist is replaced, because isSameAs
                // compares against the list shown until now. With the service holding list A and
                // this screen showing A, a freshly loaded A is handed to the service.
                boolean keepPlaying = audioService != null;
                keepPlaying = keepPlaying && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the current playlist's modes; the loaded list's own modes are then
                // overwritten with them.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager hands the list over through a static holder rather than the intent;
                // a null means nothing to show, and the broadcast is ignored.
                final Playlist loadedPlaylist = Audioplayer_1589847081_3f26c444ce_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // merge current state with any loaded playlist
                    mergeServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list, with its modes, is saved through the manager.
                    savePlaylist();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    Audioplayer_1589847081_3f26c444ce.this.updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.State.Paused &&
                                titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the list is rebuilt from resources by expandPlaylist,
                // which answers with PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // merge current state with expanded playlist
                boolean keepPlaying = audioService != null;
                keepPlaying = (keepPlaying && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1589847081_3f26c444ce_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergeServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress ends even when no playlist came back.
                Audioplayer_1589847081_3f26c444ce.this.hideRefreshProgress();
            } else if ("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.ixlerel.dev5820.app747038.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name it doesn't know; only ERROR_EXPANDING gets
                    // a reaction here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audioplayer_1589847081_3f26c444ce.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the audio service, keeping the current track when the service plays the same list
    private void mergeServicePlaylist(final Playlist loaded) {
        // Both callers have already assigned loaded to this.playlist, so the matches check
        // compares the service's list with loaded itself. When they don't match but isSameAs
        // holds, the current position carries over: the service's index if its item is still the
        // playing item, otherwise the playing item's position in loaded, found by item and then by
        // uri. A service list that is neither returns early and stays with the service. Example:
        // service index -1 while playing a uri found at position 2 of loaded sets loaded's index
        // to 2.
        if (audioService != null && loaded != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is no longer the playing item, triggers a
                    // search for the playing item in loaded.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loaded.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so loaded keeps its
                    // own index.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's player state, which saveListState later
                // stores under playerState.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Asks for track 0 to be played once both the list and the service are ready; updateAdapter
     * and onServiceConnected consume it, and onCreate starts it as false.
     */
    private boolean pendingReload;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed by
     * updateAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * True whenever the service holds a list that isSameAs this one, whatever the player state, so
     * it also holds while paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the off tint, ONE_TRACK shows the
     * repeat-one icon in the active tint, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SHUFFLE only retints, keeping whatever drawable the indicator already shows.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the shown playlist and the indicator, then commits it
     * under REPEAT_MODE, which loadRepeatPref reads first from then on. The toast shows only for
     * non-empty text: the menu passes null, while the indicator button passes a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // save the mode
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, shuffling each when the
     * mode is SHUFFLE, then saves it under PLAYLIST_MODE. The service's list is shuffled
     * separately only when isIdentical reports it isn't the local list, so a list shared by both
     * is shuffled once. Choosing SEQUENTIAL only sets the mode here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        Playlist localPlaylist = null;
        if (Audioplayer_1589847081_3f26c444ce.this.playlist != null) {
            localPlaylist = Audioplayer_1589847081_3f26c444ce.this.playlist;
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        final Playlist servicePlaylist = Audioplayer_1589847081_3f26c444ce.this.audioService != null ?
                Audioplayer_1589847081_3f26c444ce.this.audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (localPlaylist == null || !servicePlaylist.isIdentical(localPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // save the mode
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved repeat mode, with OFF when none was stored; it returns null only when
     * getPrefs returns null. An unknown stored name throws IllegalArgumentException from valueOf.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            final String name = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same as loadRepeatPref, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            final String name = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A named preferences file rather than getPreferences, so the modes are kept apart from the
     * per-activity list position that restoreListPosition reads.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.ixlerel.dev5820.app747038.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; only when that gives null does it fall back to the
     * playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Null and empty texts are ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (Audioplayer_1589847081_3f26c444ce.this.toast == null) {
                Audioplayer_1589847081_3f26c444ce.this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (Audioplayer_1589847081_3f26c444ce.this.toast != null) {
                Audioplayer_1589847081_3f26c444ce.this.toast.setText(text);
                Audioplayer_1589847081_3f26c444ce.this.toast.show();
            }
        }
    }

    /**
     * Attaches the playlist to the list, building AudioListAdapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved position. It then consumes a pending
     * auto-play or reload, but plays only when the service is stopped, or paused on another list,
     * so a track that is playing isn't interrupted. autoPlayTrack is cleared whether or not it
     * played. With neither request pending it returns early, and without a playlist or service
     * both requests wait for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                Audioplayer_1589847081_3f26c444ce.this,
                Audioplayer_1589847081_3f26c444ce.this,
                Audioplayer_1589847081_3f26c444ce.this,
                Audioplayer_1589847081_3f26c444ce.this.playlist, R.layout.audio_list_row_audioplayer_1589847081_3f26c444ce));
        } else {
            final AudioListAdapter adapter =
                    (AudioListAdapter) Audioplayer_1589847081_3f26c444ce.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(Audioplayer_1589847081_3f26c444ce.this.playlist);
            }
        }
        restoreListPosition();
        // dispatch a pending action
        if (playlist != null && (audioService != null)) {
            boolean sameList = false;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service paused on this same list doesn't play,
                // and the request is dropped.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingReload) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingReload = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist carrying this screen's id, load mode, current modes and owner class goes into the
     * manager's static holder. The EXPAND intent then names the four resource arrays and the file
     * to write, and asks for a save after expanding. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1589847081_3f26c444ce_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Audioplayer_1589847081_3f26c444ce.this);
        expander.id = "Audioplayer_1589847081_3f26c444ce/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The holder is set before startService, so it already has this playlist when the manager
        // handles the intent.
        Audioplayer_1589847081_3f26c444ce_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1589847081_3f26c444ce_track_files);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1589847081_3f26c444ce_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1589847081_3f26c444ce_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1589847081_3f26c444ce_track_types);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589847081_3f26c444ce_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to LOAD the saved playlist file, passing age in milliseconds as the
     * maximum-age extra; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and
     * onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0 while track info is
     * active.
     */
    private void loadPlaylistWithMaxAge(final long age) {
        Intent intent = new Intent(
                "com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.action.LOAD",
                null,
                Audioplayer_1589847081_3f26c444ce.this,
                Audioplayer_1589847081_3f26c444ce_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589847081_3f26c444ce_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean assignPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            assignPending = false;
        }
        progressWhenReady = assignPending;
    }

    /**
     * Collapses the refresh item if present and drops any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Sets up the views, restores saved state, then picks the playlist source. If the manager
     * isn't already loading, an expandable list is requested from the saved file, while a fixed
     * list is built straight from resources and shown at once. If the manager is loading, as after
     * a recreation in the middle of a load, the screen only waits for its broadcast and restores
     * the progress indicator when an expansion is running. Service binding and receivers come
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get a broadcast manager to register for application broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1589847081_3f26c444ce_activity_title);
        // music controls
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id the music_controls layout gives it
            // instead of being renamed.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (Audioplayer_1589847081_3f26c444ce.this.playButton == null) {
            Audioplayer_1589847081_3f26c444ce.this.playButton = findViewById(R.id.play);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.playButton != null) {
            Audioplayer_1589847081_3f26c444ce.this.playButton.setOnClickListener(this);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.pauseButton == null) {
            Audioplayer_1589847081_3f26c444ce.this.pauseButton = findViewById(R.id.pause);
        }
        if (Audioplayer_1589847081_3f26c444ce.this.pauseButton != null) {
            Audioplayer_1589847081_3f26c444ce.this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        // the recycler view
        recyclerView = findViewById(R.id.recycler);
        // The audio_main layout must provide R.id.recycler, since it is used here without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if (Audioplayer_1589847081_3f26c444ce.this.fallbackNameResId == -1) {
            Audioplayer_1589847081_3f26c444ce.this.fallbackNameResId = AppInfo.getNameResId(this);
        }

        boolean gettingInfo = false;
        // The keys read here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
			// track info
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a lookup was running when the old instance went away; together
			// with showingTrackInfo it selects a maximum age of 0 below.
			gettingInfo = pendingItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The title is restored at once, before any service broadcast arrives.
                setTrackTitle(this.statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingReload = false;
        // While the manager is loading, a broadcast is already on its way, so no second request is
        // sent.
        if (!Audioplayer_1589847081_3f26c444ce_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1589847081_3f26c444ce_track_types,
                    R.array.Audioplayer_1589847081_3f26c444ce_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean trackInfoActive = false;
                if (Audioplayer_1589847081_3f26c444ce.this.showingTrackInfo || gettingInfo) {
                    trackInfoActive = true;
                }
                // 0 while the info dialog is shown or a lookup was running, otherwise 86400000 ms,
                // which is 24 hours.
                loadPlaylistWithMaxAge(trackInfoActive ?
                        0L :
                        86400000L);
            } else {
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Audioplayer_1589847081_3f26c444ce.this);
                expander.id = "Audioplayer_1589847081_3f26c444ce/playlist_4";
                final Playlist.PlaylistExpander resourceExpander = expander
                    .fromResources(this,
                            R.array.Audioplayer_1589847081_3f26c444ce_track_files,
                            R.array.Audioplayer_1589847081_3f26c444ce_track_titles,
                            R.array.Audioplayer_1589847081_3f26c444ce_track_descriptions,
                            R.array.Audioplayer_1589847081_3f26c444ce_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // A fixed list doesn't go through the manager; it is built here synchronously and
                // shown by updateAdapter.
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // The flags are computed only on a first start; a recreated activity already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589847081_3f26c444ce_track_types,
                        R.array.Audioplayer_1589847081_3f26c444ce_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1589847081_3f26c444ce_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // First tint from the theme; onToolbarSwatchReady can tint again with a swatch color.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Inflates the options menu: share becomes an always-visible toolbar action with its icon or
     * is removed, and refresh stays only when needRefreshAction is set. Keeping refreshMenuItem
     * lets showRefreshProgress and hideRefreshProgress reach it. The three-argument base overload
     * finishes the menu.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
                menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now that the item is
            // known.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // update shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                    default:
                        menuId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // update repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Puts this playlist in the manager's static holder, then starts the SAVE action with the file
     * name; the holder is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.action.SAVE",
                null,
                Audioplayer_1589847081_3f26c444ce.this,
                Audioplayer_1589847081_3f26c444ce_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589847081_3f26c444ce_playlist.json");
        Audioplayer_1589847081_3f26c444ce_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the index saveListState stored in this activity's own preferences, or to 0 when
     * none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (Audioplayer_1589847081_3f26c444ce.this.layoutManager != null) {
                Audioplayer_1589847081_3f26c444ce.this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index, in this activity's own preferences.
     */
    private void saveListState() {
        if (Audioplayer_1589847081_3f26c444ce.this.layoutManager != null) {
            int index = Audioplayer_1589847081_3f26c444ce.this.layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            index = (index == RecyclerView.NO_POSITION) ? 0 : index;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (Audioplayer_1589847081_3f26c444ce.this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The base activity leaves the window colors alone for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * color -1 means no toolbar color; any other value becomes the background of the music
     * controls. swatchColor goes to applyThemeColors, where -1 again means derive the tint from
     * the theme.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(final int color, final int swatchColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

	/**
	 * Reconciles the cache service's entries with the files present and with playback, off the UI
	 * thread. For each playlist track the cache knows, a cached entry whose file is gone, or with
	 * caching off, becomes unavailable, and a finished download becomes available or is reset to
	 * NONE. With the player bound, queued tracks start downloading when auto-download is on, stale
	 * PLAYING or STREAMING marks become STOPPED, and the current track is marked from the player
	 * state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads; the task touches no views until
         * onPostExecute.
         */
        Audioplayer_1589847081_3f26c444ce owner;

        @Override
        protected Boolean doInBackground(final Void... params) {
            final Playlist ownerPlaylist = this.owner.playlist;
            boolean updated = false;
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // Both settings are read once per run.
                final boolean saveCacheUsage = NetworkUtils.useCache();
                final boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean playingThisList = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisList
                            ? this.owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int trackCount = this.owner.playlist.size();
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // it between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        final AudioItem nextTrack = this.owner.playlist.getItem(trackIndex);
                        if (nextTrack != null) {
                            final String trackUri = nextTrack.uri;
                            final boolean isCurrentTrack = nextTrack.isSameAs(currentItem);
                            if (this.owner.audioCacheService.contains(trackUri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUri);
                                // A cached entry stays available only when caching is on and its
                                // file exists.
                                if (cacheItem.cached) {
                                    if (!(saveCacheUsage && this.owner.cachedFileExists(cacheItem.filePath))) {
                                        this.owner.audioCacheService.setAvailable(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status ==
                                           CacheItem.CacheStatus.DOWNLOADED) {
                                    if (saveCacheUsage && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        this.owner.audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(
                                                trackUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                                // Auto-download starts only for downloadable tracks that aren't
                                // live streams.
                                if (autoDownloadEnabled &&
                                    cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (nextTrack.isDownloadable() &&
                                        !nextTrack.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(nextTrack.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheStatus.PLAYING ||
                                            cacheItemStatus == CacheItem.CacheStatus.STREAMING) &&
                                           (!playingThisList || !isCurrentTrack)) {
                                    this.owner.audioCacheService.setStatus(
                                            trackUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state the loop moves
                            // on without counting a change.
                            if (playingThisList && isCurrentTrack)
                            {
                                if (this.owner.audioService.isPlaying())
                                {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!this.owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and nothing starts
                    // downloading.
                    final int trackCount = this.owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        final AudioItem nextTrack = this.owner.playlist.getItem(trackIndex);
                        if (nextTrack != null) {
                            final String trackUri = nextTrack.uri;
                            if (this.owner.audioCacheService.contains(trackUri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    if (saveCacheUsage && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        // A cached entry whose file is present needs no change.
                                        continue;
                                    }
                                    this.owner.audioCacheService.setAvailable(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // Entries neither cached nor DOWNLOADED are left as they
                                        // are.
                                        continue;
                                    }
                                    if (saveCacheUsage && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        this.owner.audioCacheService.setAvailable(trackUri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(
                                                trackUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is rebound only after an uncancelled run that changed something, and only while
         * the view exists.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (!isCancelled() && result && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The scroll position, player state and current track are written to preferences on every
     * pause; retainingInstance is reset here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Binds to AudioService with the START action and player type 0, unless a bind is already done
     * or pending, and registers the three receivers once each. updateSeekBar runs at the end: when
     * no service is known yet it shows the no_track state, and onServiceConnected refreshes it
     * later.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev5820.app747038.audio.action.START",
                    null,
                    Audioplayer_1589847081_3f26c444ce.this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app747038.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app747038.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable list is saved unless a save is already running, the cache task
     * is cancelled, the service unbound, the receivers unregistered, and the cached title and seek
     * bar views dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audioplayer_1589847081_3f26c444ce_PlaylistManager.isSaving(Audioplayer_1589847081_3f26c444ce.this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            // cancel(true) may interrupt the worker thread, and the task's loops also stop at
            // their next isCancelled check.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting for its connection, or one whose service disconnected, is
        // unbound too.
        if (serviceBound || bindPending) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Both views are looked up again by setTrackTitle and updateSeekBar on their next use.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the info dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The pending lookup is cancelled and audioService dropped before the base class tears down,
     * so a late task callback finds no pending task.
     */
    @Override
    public void onDestroy() {
        if (Audioplayer_1589847081_3f26c444ce.this.pendingTask != null) {
            Audioplayer_1589847081_3f26c444ce.this.pendingTask.cancel(true);
            Audioplayer_1589847081_3f26c444ce.this.pendingTask = null;
        }
        this.pendingItem = null;
        Audioplayer_1589847081_3f26c444ce.this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is still pending, it moves on to the storage-permission step; if not, the request is
     * dropped. Every code still reaches the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                    pendingTrackIndex != -1) {
                    // The stored type and index go back into applyToneWithPermission, which stores
                    // them again.
                    applyToneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable list is refreshed on return: when the manager reports EXPANDED the list
     * is expanded again, and when it reports SAVED it is reloaded with the 24-hour maximum age;
     * any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audioplayer_1589847081_3f26c444ce_PlaylistManager.readStatus(Audioplayer_1589847081_3f26c444ce.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad once the delayed load is ready, in the same container onCreate
        // used.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Share builds "listening to" text from the service's now-playing
     * title plus the uri of a remote track, or from this list's current item, or from the app
     * name. Repeat entries need a playlist. Shuffle entries apply the mode but return false.
     * Refresh saves the scroll position, re-expands the list and logs an event.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String message = "";
                // Example: now-playing text "Morning Show" on a remote track gives the
                // listening_to text for that title, a space, and the track's uri.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                // Empty text falls back to the app name resolved through fallbackNameResId.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getName(this, fallbackNameResId));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audioplayer_1589847081_3f26c444ce.this,
                            audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // result stays false after applying the mode, so the base handler runs for both
            // shuffle entries too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                EventTracker.trackEvent("Audio", "Refresh", "Audioplayer_1589847081_3f26c444ce");
            }
            break;
            default:
                result = false;
                break;
        }
        // The base class runs whenever result is false: for unknown items, for repeat entries
        // without a playlist, and for both shuffle entries.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text: the title, then in parentheses whichever of artist, album and year are
     * present, comma-separated, then the uri for a remote item. Example: title "Intro", artist
     * "A", album "B" and no year give "Intro (A, B)". An untitled item uses its uri alone, and a
     * null item or empty uri leaves the message empty. The result is wrapped in the listening_to
     * string.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                message = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The item id is the track position and the group id the action, as in the menu.add calls of
     * onCreateItemContextMenu. Groups 1 to 3 set tones, 4 shares, 6 opens track info, 11 downloads
     * and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
     * rewinds to 0 and 19 deletes the cached copy. Handled groups return true even when their
     * checks lead to no action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track position and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.showRingtoneOption) {
                    // Write-settings access decides between going straight to the storage step and
                    // asking for that access first.
                    if (canWriteSettings()) {
                        applyToneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getName(this, fallbackNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
			{
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Stored before showDialog(3), because onPrepareDialog reads pendingItem
                        // to start the lookup.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 11:
			{
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                        // A fresh code for each call keeps this play PendingIntent from being
                        // merged with an earlier one, since extras don't count when PendingIntents
                        // are matched.
                        int requestCode = RequestCodeGenerator.next();
                        final Playlist savedPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        // the play intent to auto playback
                        final Intent audioIntent =
                                new Intent(
                                        "com.ixlerel.dev5820.app747038.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        audioIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra(
                                "com.ixlerel.dev5820.app747038.extra.PLAYER_TYPE",
                                0);
                        if (savedPlaylist != null) {
                            audioIntent.putExtra(
                                    "com.ixlerel.dev5820.app747038.extra.PLAYLIST_ID",
                                    savedPlaylist.id);
                        }
                        audioIntent.putExtra(
                                "com.ixlerel.dev5820.app747038.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589847081_3f26c444ce_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Audioplayer_1589847081_3f26c444ce_PlaylistManager
                                .createLoadIntent(
                                        this,
                                        "Audioplayer_1589847081_3f26c444ce_playlist.json");
                        audioIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                audioIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.ixlerel.dev5820.app747038.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589847081_3f26c444ce");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12:
			{
                // Download without auto-play; tracks that aren't downloadable, or are live
                // streams, are skipped without a message.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.ixlerel.dev5820.app747038.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
            }
            break;
            case 13:
			{
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            case 14:
            case 15:
			{
                // Both groups start the track the same way a tap on its row does.
                playTrack(itemId);
                EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589847081_3f26c444ce");
            }
            break;
            case 16:
			{
                // Pause applies only when the service holds this list and the chosen row is its
                // current track; any other row does nothing.
                if (audioService != null &&
                        this.playlist != null) {
                    boolean exec = this.playlist.isSameAs(audioService.getPlaylist());
                    exec = exec && this.playlist.isCurrentIndex(itemId);
                    if (exec) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audioplayer_1589847081_3f26c444ce.this,
                                audioService.getClass()));
                    }
                }
            }
            break;
            // Stop follows the same rule as pause: this list, and the current track.
            case 17:
			{
                if (audioService != null && this.playlist != null) {
                    boolean exec = this.playlist.isSameAs(audioService.getPlaylist());
                    exec = exec && this.playlist.isCurrentIndex(itemId);
                    if (exec) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Audioplayer_1589847081_3f26c444ce.this,
                                audioService.getClass()));
                    }
                }
            }
            break;
            case 18:
			{
                // For the current track of this list it seeks to 0 and clears the stored progress.
                // For any other row it only clears stored progress, which needs the bound cache
                // service. The list is rebound when something changed.
                if (audioService != null && this.playlist != null) {
                    boolean exec = this.playlist.isSameAs(audioService.getPlaylist());
                    exec = exec && this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    if (exec) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                    this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                    this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:
			{
                // Deletes the cached copy, directly through the bound cache service or with a
                // DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev5820.app747038.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
            }
            break;
			default:
				// Groups not listed above go to the base class.
				return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control buttons. Play hands this list to the service and plays its current
     * index, or index 0 without a playlist. Previous and next go through the service only when it
     * holds this list; otherwise they just move this list's current index and rebind the rows
     * without starting playback. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * each with a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audioplayer_1589847081_3f26c444ce.this,
                        audioService.getClass());
                final int currentTrack = (this.playlist != null) ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TRACK_INDEX", currentTrack);
                audioIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589847081_3f26c444ce");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audioplayer_1589847081_3f26c444ce.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audioplayer_1589847081_3f26c444ce.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audioplayer_1589847081_3f26c444ce.this,
                        audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        Audioplayer_1589847081_3f26c444ce.this,
                        audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on and is switched off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            // A mode outside the three cases leaves repeat unchanged.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored; others play like context groups 14 and 15.
     */
    @Override
    public void onItemClick(final int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        this.playTrack(itemPosition);
        EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589847081_3f26c444ce");
    }

    /**
     * Builds the long-press menu for a valid position: the header is the track title, and each
     * entry uses its action as group id and the position as item id, which onContextItemSelected
     * splits back apart. Track info needs an item, and the ringtone entry also needs telephony;
     * the other entries follow their show flags.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (item != null) {
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                if (this.showRingtoneOption &&
                        hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationOption) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dialog 2 is the track-info alert around a freshly inflated view. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup and removes the dialog,
     * so the next showDialog(3) builds it anew and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audioplayer_1589847081_3f26c444ce.this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState saving the scroll
                                // offset and stops onCreate forcing a maximum age of 0.
                                Audioplayer_1589847081_3f26c444ce.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1589847081_3f26c444ce.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(Audioplayer_1589847081_3f26c444ce.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audioplayer_1589847081_3f26c444ce.this.pendingTask != null) {
                            Audioplayer_1589847081_3f26c444ce.this.pendingTask.cancel(true);
                            Audioplayer_1589847081_3f26c444ce.this.pendingTask = null;
                            Audioplayer_1589847081_3f26c444ce.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills the inflated view from the trackInfo fields, but only while
     * showingTrackInfo is set. For dialog 3 it starts the lookup for pendingItem: a live stream
     * runs Lookup unless isNewBadHtml rejects its uri, in which case ShowTrackInfoTask is posted;
     * an asset is parsed from an asset file descriptor, and any other track from its uri. Without
     * an item, or when the asset can't be opened, the progress dialog is removed and an error
     * toast shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!this.showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each of the five sections follows one pattern: with text, heading, divider and
                // text are made visible and filled; without it, all three are GONE.
                View firstView = trackInfoView.findViewById(R.id.artist_heading);
                View secondView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (firstView != null) {
                        firstView.setVisibility(View.VISIBLE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (firstView != null) {
                        firstView.setVisibility(View.GONE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                firstView = trackInfoView.findViewById(R.id.album_heading);
                secondView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (firstView != null) {
                        firstView.setVisibility(View.VISIBLE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (firstView != null) {
                        firstView.setVisibility(View.GONE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                firstView = trackInfoView.findViewById(R.id.year_heading);
                secondView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (firstView != null) {
                        firstView.setVisibility(View.VISIBLE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (firstView != null) {
                        firstView.setVisibility(View.GONE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                firstView = trackInfoView.findViewById(R.id.shoutcast_heading);
                secondView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (firstView != null) {
                        firstView.setVisibility(View.VISIBLE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (firstView != null) {
                        firstView.setVisibility(View.GONE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                firstView = trackInfoView.findViewById(R.id.description_heading);
                secondView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (firstView != null) {
                        firstView.setVisibility(View.VISIBLE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // scroll to the saved position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, once the text has its height
                            // and scrollTo can move past 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audioplayer_1589847081_3f26c444ce.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (firstView != null) {
                        firstView.setVisibility(View.GONE);
                    }
                    if (secondView != null) {
                        secondView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            final Lookup lookup = new Lookup(new Audioplayer_1589847081_3f26c444ce_TrackLookupListener(this, item));
                            this.pendingTask = lookup;
                            lookup.execute(item.uri);
                        } else {
                            // ShowTrackInfoTask gets this activity and the item; posting runs it
                            // after onPrepareDialog has returned.
                            this.handler.post(new Audioplayer_1589847081_3f26c444ce_ShowTrackInfoTask(this, item));
                        }
                    } else {
                        this.pendingItem = item;
                        final TrackInfoListener listener = new Audioplayer_1589847081_3f26c444ce_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetTrackInfoTask parser = new AssetTrackInfoTask(listener);
                            this.pendingTask = parser;
                            try {
                                String path = item.uri;
                                // The list may still be loading after the screen was recreated.
                                final String playlistFolder = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the uri as the asset path; folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    path = playlistFolder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                parser.execute(afd);
                            } catch (final IOException e) {
                                e.printStackTrace();
                                Audioplayer_1589847081_3f26c444ce.this.pendingTask = null;
                                Audioplayer_1589847081_3f26c444ce.this.pendingItem = null;
                                if (Audioplayer_1589847081_3f26c444ce.this.handler != null) {
                                    // The removal and toast are posted, so they run after the
                                    // prepare call that is showing dialog 3 has returned.
                                    Audioplayer_1589847081_3f26c444ce.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audioplayer_1589847081_3f26c444ce.this.removeDialog(3);
                                            Toast
                                            .makeText(
                                                    Audioplayer_1589847081_3f26c444ce.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                            .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlTrackInfoTask parser = new UrlTrackInfoTask(listener);
                            this.pendingTask = parser;
                            parser.execute(item.uri);
                        }
                    }
                } else {
                    if (Audioplayer_1589847081_3f26c444ce.this.handler != null) {
                        Audioplayer_1589847081_3f26c444ce.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audioplayer_1589847081_3f26c444ce.this.removeDialog(3);
                                Toast
                                .makeText(
                                        Audioplayer_1589847081_3f26c444ce.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                .show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * One listener handles both OK and Cancel, telling them apart by which; dismissing with back
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            final String text,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 come from applyToneWithPermission and equal the pending type. A grant
     * calls setRingtone with the pending track and the matching RingtoneManager constant; a
     * denial, or an empty result from an interrupted prompt, does nothing. The pending request is
     * cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(Audioplayer_1589847081_3f26c444ce.this.pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
}
