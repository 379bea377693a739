/*
 * Gives every screen the same start. onCreate lets the subclass set its layout, installs the
 * toolbar when the subclass enables it and the layout has one, and logs a View event. onPostCreate
 * then hands the subclass the theme's toolbar colours and posts onDelayedAdLoad so it runs after
 * creation has finished. Up in the action bar starts the first parent class with clear-top and
 * single-top, then finishes this screen. ParentHelper lets a subclass answer isParentReachable by
 * checking its parent list against the installed activities.
 */
package com.ixlerel.dev5820.app747038;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the toolbar, leads Up to the parent screen and
 * reports the screen to the analytics service.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout. Called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens Up may lead to, the first being the parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the subclass's onCreate has run, with the toolbar's background colour and the
     * colour that reads on it, or -1 and -1 without a toolbar.
     */
    protected abstract void onToolbarSwatchReady(int color, int swatchColor);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Both must hold. A layout without a toolbar view keeps the default action bar, and the Up
        // arrow is shown only where isParentReachable says a parent exists.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        EventTracker.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            final int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            // Both colours come from the theme's colorPrimary, not from the toolbar view.
            // getContrastColor picks the colour that reads on it.
            onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
        // Posting to the decor view defers the ad load until the message queue reaches it, after
        // onCreate and onPostCreate have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(final int titleResId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Runs once the screen is shown, when an ad may load without holding up the start.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The menu is shown when showMenu is true.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu) {
        // Needs both the framework's result and showMenu, so a false showMenu hides a menu even
        // when it was built.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // When Up is not enabled, the home item falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP reuses a parent already on the back stack instead of
            // stacking a new copy, and finish() then removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether Up has a screen to lead to.
     */
    public static class ParentHelper {

        /**
         * True when the activity names a parent screen that this app declares.
         */
        public boolean isParentReachable(final Activity activity, final String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // Three checks must pass. A parent is named, it is not this same class (Up would
            // reopen the screen itself), and the package manager resolves an activity for it.
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName())
                    && new Intent().setClassName(activity, parents[0])
                            .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
