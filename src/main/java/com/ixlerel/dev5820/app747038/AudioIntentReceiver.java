/*
 * Receives broadcasts but does nothing with them: onReceive ignores both its context and intent.
 */
package com.ixlerel.dev5820.app747038;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
