/*
 * Checks which store page Googleplay_1589920769_c8f80cd199.runIntent opens for this package, by
 * taking the next activity Robolectric records as started. The cases are: a market link, with an
 * http fallback when nothing handles market; manufacturer-specific Amazon and Samsung links; and
 * an Amazon sublink with no id, which starts nothing and shows a toast.
 */
package com.ixlerel.dev5820.app747038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private String openedUrl() {
        // Consumes one recorded intent per call. If nothing was started this returns null and the
        // next line throws, so each runIntent must be matched by exactly one openedUrl.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Registers one fake viewer activity for the scheme. With checkActivities(true), starting an
     * intent that no activity matches throws ActivityNotFoundException, and that failure is what
     * drives the fallback.
     */
    private void addViewHandler(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "store.Viewer"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("store", "store.Viewer"), filter);
    }

    @Test
    public void opensThePlayStorePageAndFallsBackToTheWeb() throws Exception {
        shadowOf(app).checkActivities(true);
        addViewHandler("market");
        new Googleplay_1589920769_c8f80cd199().runIntent(app);
        assertEquals("market://details?id=com.ixlerel.dev5820.app747038", openedUrl());

        // Removing the viewer leaves no handler for market, so the second run has to fall back to
        // the http page.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("store", "store.Viewer"));
        addViewHandler("http");
        new Googleplay_1589920769_c8f80cd199().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev5820.app747038", openedUrl());
    }

    @Test
    public void amazonAndSamsungDevicesGetTheirOwnStore() {
        // Only Build.MANUFACTURER changes here. No viewer is registered and activity checks stay
        // off, so the intent is recorded as started anyway.
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1589920769_c8f80cd199().runIntent(app);
        assertEquals("amzn://apps/com.ixlerel.dev5820.app747038", openedUrl());

        ShadowBuild.setManufacturer("samsung");
        new Googleplay_1589920769_c8f80cd199().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.ixlerel.dev5820.app747038", openedUrl());
    }

    @Test
    public void amazonLinkWithoutAnIdShowsAToast() {
        ShadowBuild.setManufacturer("Amazon");
        final Resources real = app.getResources();
        // Copies the real resources but answers the sublink string with a value holding no id;
        // every other string comes from the real resources.
        final Resources noId = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1589920769_c8f80cd199_sublink ? "search?q=audio" : real.getString(id);
            }
        };
        // The outer wrapper still resolves to the app's real resources; only its
        // getApplicationContext() hands out the substitute.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return noId;
                    }
                };
            }
        };
        new Googleplay_1589920769_c8f80cd199().runIntent(context);
        // No activity started and the app's own failure string shown as a toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
