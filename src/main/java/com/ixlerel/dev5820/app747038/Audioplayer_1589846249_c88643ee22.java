/*
 * Shows one fixed audio playlist and drives a bound AudioService through start intents, mirroring
 * its state in a seek bar, play/pause buttons, a blinking time display and a title line. The
 * playlist is built at once from resource arrays, or, when it is expandable, the PlaylistManager
 * service loads or expands it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Context menu actions show track info through dialog
 * 3 (lookup running) and then dialog 2 (result), set ringtones behind permission checks, share
 * text, and drive the audio cache. Shuffle and repeat modes are kept in shared preferences, and
 * the saved values take precedence over the playlist's own.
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

public class Audioplayer_1589846249_c88643ee22 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and both share paths use it for
     * the fallback "listening to" text naming the app.
     */
    int defaultNameResId = -1;
    /**
     * Both tints start equal and are replaced by applyThemeColors; icons for an active shuffle or
     * repeat mode take activeTint, inactive ones take inactiveTint.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Each of these switches gates its entry in onCreateItemContextMenu and its handling in
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean alarmEnabled = true;
    /**
     * Set when the service connects and cleared on disconnect and in onStop; together with
     * bindRequested it keeps onStart and playTrack from binding twice.
     */
    private boolean audioServiceBound = false;
    /**
     * When true, track 0 is played once both playlist and service are present; whichever of
     * onServiceConnected or refreshPlaylistAdapter gets there clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Index read from the "AutoPlayTrack" intent extra, -1 meaning none. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it;
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo", and a
     * non-null value in onCreate marks that a track info dialog is being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The action (1 ringtone, 2 notification, 3 alarm) and track index held across a permission
     * dialog or the system settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand; it
     * decides between building the list in onCreate and loading or saving it through the service.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and a saved true value in
     * onCreate shortens the playlist load age to 0.
     */
    boolean showingTrackInfo;
    /**
     * Lookup task feeding dialog 3; cancelled when the progress dialog is cancelled and in
     * onDestroy, and dropped by showTrackInfo once its result is posted.
     */
    TrackInfoTask metadataTask;
    /**
     * Read by isNewBadHtml on the main thread; a live stream whose uri equals this value skips the
     * stream lookup. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean retaining;
    /**
     * Text shown in dialog 2, filled by setTrackInfoFields and saved in onSaveInstanceState so a
     * recreated activity can rebuild the open dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when the menu drops it;
     * showRefreshProgress then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated afresh each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text, restored after layout in onPrepareDialog and reset to 0
     * whenever a new track is shown.
     */
    int trackInfoScrollY;
    /**
     * Progress requested before the refresh menu item existed; onCreateOptionsMenu replays it, and
     * it is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; several paths compare
     * it with the no_track string, and it is saved as "StatusText".
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flips on every blink tick, so consecutive ticks alternately show and hide the time view.
     */
    private boolean titleBlinkVisible = false;
    private int lastRotation = -1;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheLoader;
    /**
     * Set when a bind has been issued but not yet answered, so onStart does not bind again; onStop
     * resets it after unbinding.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Invoked when the bind from onStart or playTrack completes. It refreshes the controls and
     * then reconciles the activity's playlist with the one the service already holds before any
     * auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef points at an AudioService,
            // otherwise the casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            // The service may have been paused on this list before the activity started; the blink
            // signals that paused state at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists are the same playlist, the activity adopts the service's
                    // instance so both share one current index and state, and the adapter is
                    // switched to that instance too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without a playlist, or with an empty one, takes the activity's
                    // list, so the next play command works without a further setPlaylist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                // Auto-play runs here only when the playlist already existed at connect time;
                // otherwise refreshPlaylistAdapter does it after the load.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, since the effective modes fall back to the service's
            // own values.
            updateRepeatAndShuffleIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * Keeps the cache service reference while bound and drops cacheLoader when the connection goes
     * away.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the activity's own cache file is merged in.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1589846249_c88643ee22_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up, so an early tick neither hides
            // anything nor flips the flag.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar once a second while the service plays; each run posts itself again
     * through the seek bar, so the chain ends when playback stops, the service is gone or onStop
     * nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position; the text then falls back to 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing means a pause lets the chain run out;
                    // refreshPlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    // A feature switch fixed at build time.
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Fills the track info fields from the item and, when given, a stream status.
     * LookupResult.empty() is compared by identity, so only that instance or null means no stream
     * data. Example: item title "Radio" and stream title "News" give "Radio", two line separators,
     * then "News". Artist, album and year are cleared because a stream status carries none of
     * them.
     */
    private void setTrackInfoFields(AudioItem item, LookupResult status) {
        String shoutcastInfo;
        if (status != null && status != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + separator + separator + status.getSongTitle() : item.title;
            // The status block lists, one per line, online or offline (status.status non-zero
            // counts as online), current and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Any earlier stream text is overwritten, so a file track never shows the status of a
        // stream viewed before it.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping the track it is on. When
     * the service holds some other list, it is left untouched.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // If the service still holds the list the activity had before, the index mapping
                // is skipped and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's own index no longer points at the item it is playing,
                    // that item is searched for in the new list, first as an item and then by uri.
                    // Example: service index 2, but its current item now sits at 4 in the new
                    // list, so index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows of the new playlist show the same playing
                // or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so it always ends up holding the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The seek bar is looked up lazily because onStop drops the reference; the time text resets
     * even when the bar is absent.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Uses the effective modes, so saved preferences win over the playlist and service values.
     */
    private void updateRepeatAndShuffleIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the path
     * the service resolves for it exists.
     */
    private boolean isCacheFileReady(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)"; album "B" and year "2001" without artist give "Song (B, 2001)"; no
     * details leave "Song".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote track also gets its uri after a space, so the shared text points at the
                // stream.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, and with neither the inner text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * The request code doubles as the action (1 ringtone, 2 notification, 3 alarm) and as the
     * permission request code, so onRequestPermissionsResult can map a grant back to the same
     * action.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is only made after the user confirms; declining
            // or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read at click time rather than the
                                        // captured argument; both hold the same value unless
                                        // another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audioplayer_1589846249_c88643ee22.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the storage permission already granted the action runs at once and the pending
            // pair is cleared; codes other than 1 to 3 only clear it.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON file, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589846249_c88643ee22_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589846249_c88643ee22_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Posts the dialog change to the handler so the dialogs are touched on its thread. The order
     * matters: the progress dialog 3 goes first, the fields are filled, and the stale dialog 2 is
     * removed before showDialog(2) so onCreateDialog and onPrepareDialog see the new text.
     */
    void showTrackInfo(final AudioItem item, final LookupResult status) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished fetch before its result is shown, so that a state save or onDestroy finds
     * nothing to restart or cancel.
     */
    void onBeforeDialogShow() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * A newly shown track starts at the top of the info text.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog 2 of an earlier track, so that showDialog(2) builds it afresh.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SHUFFLE keeps whatever drawable the button shows and only tints it; any other mode sets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list. The service list is shuffled
     * separately only when it is not identical to the activity's, so a shared list is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdentical(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows; menu
                // paths pass a null message and show none.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each mode sets both drawable and tint: OFF is the plain icon in the inactive tint, ONE_TRACK
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following setColorFilter call replaces this filter, so the active tint
                    // is what shows.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, the activity's list gets it directly, and the
     * mode is stored under "REPEAT_MODE" for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while playing this activity's list; exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the uri differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult then resumes through setSoundWithPermission with the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app747038"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; the Toast is created on first use and then only gets new
     * text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means derive it from the toolbar theme: the contrast colour of that theme's
     * colour becomes activeTint, and without a theme attribute the previous activeTint stays.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        // inactiveTint equals activeTint unless a toolbar theme gives a dimmer colour computed
        // from the theme colour and activeTint.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeResId), activeTint);
        }
        // Play, pause, skip buttons and both time texts take the active tint, while shuffle and
        // repeat start inactive until the next icon update recolours them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for the ringtone type only. Each failure shows its own long
     * toast; success hands the work to SetRingtoneService.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (!item.type.isLiveStream()) {
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // a ringtone needs it.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because it may not exist until the music controls stub is inflated.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is set on the playlist before it is handed over, so the service receives a list
     * already pointing at the chosen track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Requires the adapter to have an item at the index and a service reference; otherwise
        // nothing is sent.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // An explicit play starts from position 0 without resuming a saved position.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app747038.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind, and the refresh
            // then happens in onServiceConnected.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons against
     * no_track still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist descriptor with the fixed id, the effective modes and this class as owner,
     * stores it as PlaylistManager's current playlist, and then asks the service to expand the
     * resource arrays into it and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1589846249_c88643ee22_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1589846249_c88643ee22/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The descriptor must be stored before startService, since the service works on
        // PlaylistManager's current playlist.
        Audioplayer_1589846249_c88643ee22_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1589846249_c88643ee22_track_files);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1589846249_c88643ee22_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1589846249_c88643ee22_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1589846249_c88643ee22_track_types);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589846249_c88643ee22_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the saved
     * scroll position and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1589846249_c88643ee22));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on a different
                // list, so a paused track of this same list is not restarted. Example: service
                // paused on this list, so autoPlayTrack is cleared without playing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * One preferences file holds the shuffle and repeat modes; the list scroll lives in the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app747038.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins; since getSavedRepeatMode defaults to OFF, the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the per-activity preferences written by saveListState; a missing key scrolls to
     * position 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index, committing synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates: true only when both the service and a playlist exist and the
     * service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of none
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * The pending request is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Recomputes the controls from scratch: when the service is not on this list everything resets
     * to 0:00 and no_track, otherwise the bar range, position, times and buttons come from the
     * service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The adapter is redrawn so rows stop showing a playing state for a list the service
            // left.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // reads no_track, so text set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String positionText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeUtils.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeUtils.formatTime(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    // Starts the once-a-second progress chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed anew on each refresh; only changes made by the user
                // seek, and only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is stored as PlaylistManager's current playlist before the SAVE intent starts,
     * since the service saves that object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589846249_c88643ee22_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589846249_c88643ee22_playlist.json");
        Audioplayer_1589846249_c88643ee22_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Also forces the time view visible so a stop mid-blink never leaves it hidden; without a
     * looked-up time view the timer is left running.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589846249_c88643ee22");
    }

    /**
     * Each entry carries the action in its group id and the track index in its item id, which
     * onContextItemSelected decodes; the info entry appears only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589846249_c88643ee22_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentHelper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission; with the grant in place the
     * pending action continues to the storage permission step, otherwise the pending pair is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Skip buttons act on the service only when it plays
     * this list, otherwise they just move the playlist cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    // With the service elsewhere, the cursor moves and the list is redrawn to mark
                    // the new current row, without starting playback.
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // isPlayingThisPlaylist was true, so audioService is non-null here.
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Hands the playlist to the service and plays its current index, or index 0 when
                // there is no playlist, with player type 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.ixlerel.dev5820.app747038.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589846249_c88643ee22");
                    }
                    break;
                case R.id.prev:
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE using the effective mode, so the saved
                // preference decides the starting point.
                case R.id.indicator_shuffle:
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                    switch (getEffectiveRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu. -1 is not a track and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one path: the write-settings grant comes
            // first, then the storage permission. Example on API 23 or later without the grant:
            // group 2 shows the dialog, the settings screen returns code 50, then
            // setSoundWithPermission(2, index) runs and ends in setRingtoneOrSound with
            // TYPE_NOTIFICATION.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // The share intent is built only when the playlist and the item exist; otherwise a
            // toast explains the failure and nothing starts.
            case 4:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String description = describeItem(track);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, defaultNameResId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track before showing dialog 3, because onPrepareDialog reads
            // pendingTrackItem to choose and start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: for a downloadable, non-stream track, a PendingIntent to
            // AudioService's PLAY action is passed to the cache service, which fires it after the
            // download.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two request codes keep the play PendingIntent and the nested load
                        // PendingIntent distinct, so neither overwrites the other.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app747038.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589846249_c88643ee22_PlaylistManager.getPrefixString());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TITLE", title);
                        }
                        // The nested load intent lets the service reload this playlist's JSON file
                        // before playing the track.
                        Intent loadIntent = Audioplayer_1589846249_c88643ee22_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1589846249_c88643ee22_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service gets the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY and the pending play intent starts the cache
                        // service.
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app747038.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589846249_c88643ee22");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two routes as above, with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5820.app747038.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the track through the same path as a row click.
            case 14:
            case 15:
                playTrack(itemId);
                EventTracker.trackEvent("Audio", "Play", "Audioplayer_1589846249_c88643ee22");
                break;
            // Pause and stop apply only when the service plays this list and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: the current track of this list is also sought to 0,
            // while any other track only has its cached progress reset, which needs the cache
            // service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through a bound cache service or through a DELETE
            // intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5820.app747038.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app747038.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls are inflated and wired before state is restored, because restoring statusText
     * calls setTrackTitle, which needs the title view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1589846249_c88643ee22_activity_title);
        // The stub is inflated into the music controls layout and kept with no id of its own, so
        // the inflated layout keeps its own ids for the lookups below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; -1 means not yet looked up.
        if (defaultNameResId == -1) {
            defaultNameResId = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields and flags written in onSaveInstanceState; a pending
        // lookup item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // When PlaylistManager is not already loading, this is a fresh request: a non-expandable
        // list is built directly from the resource arrays, and an expandable one is loaded from
        // its saved file.
        if (!Audioplayer_1589846249_c88643ee22_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589846249_c88643ee22_track_types,
                    R.array.Audioplayer_1589846249_c88643ee22_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1589846249_c88643ee22/playlist_1";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1589846249_c88643ee22_track_files,
                        R.array.Audioplayer_1589846249_c88643ee22_track_titles,
                        R.array.Audioplayer_1589846249_c88643ee22_track_descriptions,
                        R.array.Audioplayer_1589846249_c88643ee22_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            } else {
                needRefreshAction = true;
                // The saved list may be at most 86400000 ms (24 hours) old; while a track info
                // dialog is being restored the age is 0.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        } else {
            // While a load is already running, the flags are computed on a fresh start only, since
            // a restored state already carries them; a running expansion shows the progress
            // indicator.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589846249_c88643ee22_track_types,
                        R.array.Audioplayer_1589846249_c88643ee22_track_files);
            }
            if (Audioplayer_1589846249_c88643ee22_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info; its view is kept in trackInfoView for onPrepareDialog
            // and the scroll save.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both closing paths clear the flag so a later recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Dialog 3 is the indeterminate progress shown while a lookup runs.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops a running lookup and removes the dialog; with no task
                        // running the cancel only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when enabled, and the refresh item is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed is replayed here once the item is available.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The repeating blink would otherwise keep running, and keep this activity, after it.
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Returns true for handled items; otherwise the superclass also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before the list is replaced by the expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                EventTracker.trackEvent("Audio", "Refresh", "Audioplayer_1589846249_c88643ee22");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat items need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle items apply the mode and then still pass to the superclass, as handled
            // stays false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Prefers the service's now-playing text, adding the uri of a remote track; without a
            // service track it uses describeItem on the playlist's current item. Example: text
            // "Song" on a remote item gives the listening_to text for "Song", a space and the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else {
                    // An index of -1 means no current item, leaving the text empty for the
                    // app-name fallback.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, defaultNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that will later
     * replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its text
                // is non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text has not been laid out yet, so
                        // scrolling at once would be clamped; it runs only when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Three routes: live streams query the stream status, assets are read through an
            // AssetFileDescriptor, and anything else is fetched by its uri.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the lookup and shows the info
                    // without stream status.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;
                        Lookup lookup = new Lookup(new Audioplayer_1589846249_c88643ee22_TrackLookupListener(this, track));
                        metadataTask = lookup;
                        lookup.execute(new String[]{track.uri});
                        return;
                    }
                    handler.post(new Audioplayer_1589846249_c88643ee22_ShowTrackInfoTask(this, track));
                    return;
                }
                pendingTrackItem = track;
                TrackInfoListener listener = new Audioplayer_1589846249_c88643ee22_TrackInfoCallback(this, track);
                // Asset paths are relative to the playlist folder. Example: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = track.uri;
                        // The list may still be loading after the screen was recreated.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1589846249_c88643ee22_ShowTrackInfoTask(this, track));
                        }
                        return;
                    }
                }
                // Other tracks are fetched by their uri on the URL task.
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // Without a pending track, as when the item was lost on recreation, the progress
            // dialog is removed on a later handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission, and only the first grant result is checked; a
     * grant runs the pending action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable list, an EXPANDED status triggers a new expansion and a SAVED one a load
     * no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audioplayer_1589846249_c88643ee22_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate; the scroll position is read from the view only while
     * dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three receivers; each is registered only if absent,
     * matching onStop, which unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        // The START action with player type 0 only binds; playback begins later through play
        // intents.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app747038.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app747038.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app747038.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app747038.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app747038.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the bind completes, so the controls first show the idle state and are
        // refreshed again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, then unbinds, unregisters and
     * drops the cached views so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1589846249_c88643ee22_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no background colour; the tint is passed on, where -1 again means take it from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart and reads the action
     * without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app747038.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager's answers: a loaded or expanded list replaces the activity's list, a
     * list that failed to load triggers an expansion, and an expansion error hides the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // The service is given the new list directly only when it exists and holds no playlist
            // or the same playlist; a service on another list keeps it.
            boolean updateService = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589846249_c88643ee22_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateRepeatAndShuffleIcons();
                    // The loaded list is saved again right away, so the JSON file matches the
                    // modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // No saved list could be loaded, so it is built again by expanding the resource
            // arrays.
            if ("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load, without the save, and the refresh indicator is hidden whether
            // or not a list came back.
            if ("com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1589846249_c88643ee22_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateRepeatAndShuffleIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only the ERROR broadcast reaches this block; its status extra is parsed with
            // valueOf, and only ERROR_EXPANDING hides the progress indicator.
            if (!"com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app747038.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Updates the controls from the service's broadcasts, ignoring all of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev5820.app747038.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.STATE");
                // Preparing and Playing show the pause button and stop the blink, Paused shows
                // play and starts the blink, and Stopped resets the bar; the list is redrawn
                // afterwards in every case.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped service leaves the title blank, unless it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev5820.app747038.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app747038.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                    return;
                }
                return;
            }
            // Empty text becomes no_track; non-empty text is blanked while the service is stopped
            // and the title shows something other than no_track.
            if ("com.ixlerel.dev5820.app747038.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR changes anything here: its message, when present, replaces the title;
            // TRACK_CHANGED is ignored.
            if (!"com.ixlerel.dev5820.app747038.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app747038.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background work reads the activity's playlist and
         * services through it.
         */
        Audioplayer_1589846249_c88643ee22 activity;

        /**
         * Runs on a background thread and reports whether any cache entry changed. With a service
         * it also syncs play states, without one it only reconciles cache entries with the files
         * on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.useCache();
                boolean networkAvailable = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no track of this list matches it.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached whose file is gone, or whose use
                                // NetworkUtils.useCache() disallows, is marked unavailable.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCacheFileReady(cacheItem.filePath))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFileReady(cacheItem.filePath)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued tracks are downloaded when
                                // NetworkUtils.isAutoDownloadEnabled() is true; PLAYING or
                                // STREAMING left on tracks other than the current one become
                                // STOPPED.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and a stopped service
                            // leaves it unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Without a service only the file checks run; entries that already
                                // match skip ahead without flagging a change.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCacheFileReady(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFileReady(cacheItem.filePath)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the list is redrawn only when the background pass reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
