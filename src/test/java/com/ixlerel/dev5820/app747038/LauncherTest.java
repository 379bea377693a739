/*
 * Drives the launcher under Robolectric. It resolves the package's launch intent, starts
 * MainActivity with it and lays the RecyclerView grid out at a fixed phone size. It then checks
 * the three labels and the intent each click starts. A second test, run with the landscape
 * qualifier, checks the grid's span count after the main looper runs, and checks that the count
 * holds when the view is detached and attached again.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start: the launcher that the manifest's MAIN/LAUNCHER intent opens. Run alone, it
 * prints what the screen shows (README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherListsTheEntriesAndOpensEach() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent must resolve to MainActivity, so the manifest's launcher entry and
        // this class have to change together.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The grid is taken as the first child of the content frame, so the test relies on
        // MainActivity setting the RecyclerView itself as its content view.
        final RecyclerView grid = (RecyclerView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Without an explicit measure and layout the RecyclerView creates no child views, and the
        // loop below would print and compare an empty string.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + launcher.getTitle());
        final StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append(((TextView) grid.getChildAt(i)).getText()).append('\n');
        }
        System.out.print(shown);
        assertEquals("Tunes of the Day\nRadio and Podcasts\nRate this app\n", shown.toString());

        // getNextStartedActivity hands back started intents one at a time, oldest first, so each
        // assertion sees only the activity its own click launched.
        grid.getChildAt(0).performClick();
        assertEquals(Audioplayer_1589846249_c88643ee22.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(1).performClick();
        assertEquals(Audioplayer_1589847081_3f26c444ce.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(2).performClick();
        // The third entry opens the store page by data URI rather than by component, so its data
        // string is compared instead of a class name.
        assertEquals("market://details?id=com.ixlerel.dev5820.app747038",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheGridTakesMoreColumnsOnceAndKeepsThemWhenAttachedAgain() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup content = launcher.findViewById(android.R.id.content);
        final RecyclerView grid = (RecyclerView) content.getChildAt(0);
        final GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // Idling runs any work that setup posted, so the span count is read after it has been
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        // 470 px wide, for a count chosen for 320 px
        assertEquals(3, layout.getSpanCount());
        // Removing and re-adding the grid detaches and reattaches it; the count must still be 3,
        // not a value worked out again.
        content.removeView(grid);
        content.addView(grid);
        assertEquals(3, layout.getSpanCount());
    }
}
