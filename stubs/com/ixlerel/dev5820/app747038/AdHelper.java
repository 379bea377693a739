// Stand-in for the ad service, which is not part of this app: it shows no ad and lets the screens run.
package com.ixlerel.dev5820.app747038;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
