/*
 * Runs the fixed-list player screen's jobs through a ScreenHost, which opens screens, hands out
 * list rows, exposes the audio service as host.audio and is settled after every action so
 * broadcasts reach the views. Each test taps views or menu items and then checks both what the
 * screen shows and what the service and its list hold. The host is closed after every test.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the player screen with a fixed list, run as the app runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedListScreenTest {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.close();
    }

    private static String text(final Audioplayer_1589846249_c88643ee22 screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Visible only; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(final Audioplayer_1589846249_c88643ee22 screen, final int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(final Audioplayer_1589846249_c88643ee22 screen, final int id) {
        // Settles after the click so the service's reply has reached the screen before anything is
        // asserted.
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        // One row for each of the fixed list's four tracks, and before anything plays the title
        // shows the no-track text.
        assertEquals(4, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        host.row(screen, 1).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Noon Tune", text(screen, R.id.track_title));
        // While a track plays, Pause replaces Play; pausing swaps them back.
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());

        click(screen, R.id.next);
        assertEquals("Evening Tune", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Noon Tune", text(screen, R.id.track_title));

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum follows the 2000 ms duration.
        assertEquals(2000, seekBar.getMax());
        // fromUser is true, which is what makes the screen pass the change on to the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        // The 100 ms of playback during settle is added to the 1500 ms seek.
        assertEquals(1500 + 100, host.audio.getCurrentPosition());
        // The time shows minutes and whole seconds, with the fraction dropped.
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchTheirIconTheListAndTheServiceAndAreRemembered() {
        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        final ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The icon's filter before any toggle; the tests compare the later states against it.
        final Object inactive = shuffle.getColorFilter();
        final Playlist list = host.audio.getPlaylist();

        // A single tap sets shuffle both on the screen's list and in the service.
        click(screen, R.id.indicator_shuffle);
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with each tap; the third tap
        // follows on the second screen.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertNotEquals(inactive, repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // A second screen opened afterwards shows the same icons, so the modes outlive the screen
        // that set them.
        final Audioplayer_1589846249_c88643ee22 again = host.open(Audioplayer_1589846249_c88643ee22.class);
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(repeat.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        click(again, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        click(again, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(inactive, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void theMenusShareStopShowTheModesOfferTheTrackActionsAndLeadUp() {
        final Audioplayer_1589846249_c88643ee22 screen = host.open(Audioplayer_1589846249_c88643ee22.class);
        host.row(screen, 1).performClick();
        host.settle();
        // Share sends "Listening to" followed by the playing track's title.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        final Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Noon Tune", shared.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio.isStopped());

        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);
        final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Called directly so that the check marks are refreshed from the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(screen, R.id.indicator_repeat);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        final ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        final View row = host.row(screen, 2);
        // The row's listener fills the menu, given no menu info; each item's id is the row
        // position 2, not a separate action id.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(rowMenu, row, null);
        final StringBuilder items = new StringBuilder();
        for (int i = 0; i < rowMenu.size(); i++) {
            items.append(rowMenu.getItem(i).getTitle()).append(" #").append(rowMenu.getItem(i).getItemId()).append('\n');
        }
        assertEquals("Track info #2\nSet as ringtone #2\nSet as notification sound #2\nSet as alarm sound #2\nShare #2\n",
                items.toString());

        // Up opens MainActivity and finishes this screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
