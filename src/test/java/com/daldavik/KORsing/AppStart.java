/*
 * Drives the app's first screen under Robolectric without a device. startPlayer builds the
 * Audioplayer_1592881945_b2a56b07d5 activity and only then lets runStartedServices execute the
 * services it started and deliver their broadcasts, so the grid holds loaded data before it is
 * read. Controllers are kept in a static list for stopPlayers, and other tests reuse these
 * helpers.
 */
package com.daldavik.KORsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app in Robolectric, its host: builds the player screen, runs the services it starts,
 * as Android would, and prints the titles that the screen shows.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Does Android's part for started services: runs each one that has been started, in order,
     * until none is left, delivering local broadcasts after each.
     */
    static void runStartedServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first runs work already posted to the main thread, which may itself start
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A service started while another runs is queued too and picked up by a later pass.
        while ((intent = application.getNextStartedService()) != null) {
            // Every started service must be an IntentService; another kind fails the cast.
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent on this thread, so each service finishes before the
            // next starts.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final List<ActivityController<?>> players = new ArrayList<>();

    /**
     * Builds the player screen, runs the services it starts and lays it out.
     * @return the screen's track grid.
     */
    static RecyclerView startPlayer() throws ClassNotFoundException {
        ActivityController<Audioplayer_1592881945_b2a56b07d5> player =
                Robolectric.buildActivity(Audioplayer_1592881945_b2a56b07d5.class).setup();
        players.add(player);
        runStartedServices();
        ViewGroup content = player.get().findViewById(android.R.id.content);
        // Assumes the screen's content root has the track grid as its first child.
        return (RecyclerView) content.getChildAt(0);
    }

    /**
     * Destroys the player screens started, as Android does when the app ends; their receivers
     * would otherwise outlive the test in the process-wide LocalBroadcastManager.
     */
    static void stopPlayers() {
        for (ActivityController<?> player : players) player.destroy();
        players.clear();
    }

    @Test
    public void start() throws Exception {
        RecyclerView grid = startPlayer();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each visible grid row is expected to be a TextView.
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
        stopPlayers();
    }
}
