/*
 * Opens the playlist-file screen through ScreenHost and checks, from the service actions the host
 * records, what the screen asks of its PlaylistManager. A first run asks for LOAD then EXPAND, and
 * a run after a list was saved asks for LOAD then SAVE. Tapping the refresh menu item asks for
 * EXPAND alone. The test also checks the row counts, and checks that the refresh action view
 * collapses once expanding has finished.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player screen whose list holds a playlist file: it loads its saved list through its
 * PlaylistManager, or expands the list when none is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileScreenTest {
    /**
     * One host per test; tearDown closes it so screens, services and the managers' static lists do
     * not carry over into the next test.
     */
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Counts adapter items rather than laid-out views, so no measure or layout pass is needed.
     */
    private static int rows(final Audioplayer_1589847081_3f26c444ce screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void expandsWithoutASavedListLoadsASavedOneAndRefreshesFromTheMenu() {
        final Audioplayer_1589847081_3f26c444ce first = host.open(Audioplayer_1589847081_3f26c444ce.class);
        assertEquals(Arrays.asList("LOAD", "START", "EXPAND"), host.actions);
        assertTrue(host.app.getFileStreamPath("Audioplayer_1589847081_3f26c444ce_playlist.json").exists());
        // welcome, the jazz stream, and the three entries of shows.m3u
        assertEquals(5, rows(first));
        assertEquals("Weather Report", host.audio.getPlaylist().getItem(3).title);

        // Finishing the first screen and clearing the recorded actions isolates exactly what the
        // second screen requests when it finds the file saved above.
        host.finish(first);
        host.actions.clear();
        final Audioplayer_1589847081_3f26c444ce second = host.open(Audioplayer_1589847081_3f26c444ce.class);
        assertEquals(Arrays.asList("LOAD", "START", "SAVE"), host.actions);
        assertEquals(5, rows(second));

        host.actions.clear();
        final MenuItem refresh = ((Toolbar) second.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(second).clickMenuItem(R.id.refresh));
        // The action view stays expanded while the request is queued; settle hands the EXPAND
        // intent to the manager, and once that finishes the view has collapsed.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals(Arrays.asList("EXPAND"), host.actions);
        assertFalse(refresh.isActionViewExpanded());
    }
}
