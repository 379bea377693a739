/*
 * Lets screen tests run activities and the app's services together under Robolectric. The
 * constructor fixes MediaPlayer timing and routes every bind for AudioService to one instance.
 * open and finish drive screens through their lifecycle and then call settle. settle drains the
 * intents the screens started: AudioService gets them through onStartCommand, and any other
 * service is created fresh and calls onHandleIntent directly. Tests read actions to see what was
 * requested, and must call close so shared lists do not leak.
 */
package com.ixlerel.dev5820.app747038;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a player screen with the app's services as a device would: the screen binds the one
 * AudioService, and every service intent it starts (playback actions, playlist managers, ringtone)
 * reaches its service. Robolectric's MediaPlayer gives each track 2 s of sound after 50 ms.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController;
    final AudioService audio;
    /**
     * Kept so close can destroy whatever is still open; finish removes screens it has already
     * destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /** The action of each service intent handed on (or its service), the last part of its name. */
    final List<String> actions = new ArrayList<>();
    /**
     * Increases with every command given to AudioService, matching the growing ids a real service
     * receives.
     */
    private int startId;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 50));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // Binding to AudioService's component returns this instance's binder, so every screen
        // talks to the same audio.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    <T extends Activity> T open(final Class<T> screen) {
        return open(screen, null);
    }

    /**
     * Opens the screen as the system recreates it from its saved state.
     */
    <T extends Activity> T open(final Class<T> screen, final Bundle state) {
        // setup runs the lifecycle up to resumed; with a state bundle it also restores that state,
        // as after the process was recreated.
        final ActivityController<T> controller = state == null ? Robolectric.buildActivity(screen).setup()
                : Robolectric.buildActivity(screen).setup(state);
        screens.add(controller);
        // Settling here means requests the screen made while starting have reached their services
        // before the caller looks.
        settle();
        return controller.get();
    }

    /**
     * Closes the screen as the back key does.
     */
    void finish(final Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                // pause, stop and destroy in that order, as leaving the screen does; the break is
                // needed because the loop removes from the list it is iterating.
                controller.pause().stop().destroy();
                screens.remove(controller);
                break;
            }
        }
        settle();
    }

    /**
     * Lets the main thread run for 100 ms, long enough for a track to prepare, and hands each
     * started service intent to its service, until nothing is left to do.
     */
    void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            // Only the last dotted part is recorded: "...action.LOAD" becomes "LOAD"; an intent
            // with no action records the last part of its class name.
            final String action = intent.getAction() != null ? intent.getAction() : name;
            actions.add(action.substring(action.lastIndexOf('.') + 1));
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    // Every other service gets a new instance built with the intent and handled
                    // synchronously here; invoking IntentService's method reaches the subclass
                    // override by normal dispatch.
                    final ServiceController<?> service = Robolectric.buildService(
                            Class.forName(name).asSubclass(IntentService.class), intent).create();
                    services.add(service);
                    final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service.get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets any intents it caused be picked up by this same loop,
            // which ends only when none are left.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    View row(final Activity screen, final int position) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Laying out at 1080 by 1920 px creates view holders; a position not laid out gives null
        // and fails on itemView.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The shared pieces (the service's list, the managers' lists) are cleared for the next test.
     */
    void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // The service's list is cleared before the service is destroyed, so the next host starts
        // without a list.
        audio.setPlaylist(null);
        audioController.destroy();
        // These two managers keep their lists in static fields that outlive the test, so they are
        // reset here.
        Audioplayer_1589846249_c88643ee22_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589847081_3f26c444ce_PlaylistManager.setCurrentPlaylist(null);
    }
}
