/*
 * These tests cover three things: playback when no Cast device is connected, the ad request on the
 * queue screen, and the session messages of the Flurry analytics agent. They reuse DownloadTest's
 * helpers to reach the home screen and start playback. Before each test, every media source is
 * given a duration, so local playback can prepare.
 */
package com.galtetro.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.dialog.cast.AudioMediaRouteControllerDialog;
import com.galtetro.app.ui.dialog.cast.AudioMediaRouteDialogFactory;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Cast with no Cast device chosen, the queue screen's ad and the analytics and crash-logging calls (stand-ins). */
public class CastAndAdsTest extends AppTestBase {

    @Before
    public void anyMediaPlays() {
        // Each data source gets a 60,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void withoutACastDevicePlaybackStaysLocal() throws Exception {
        MainActivity main = DownloadTest.homeOfAna();
        AudioCastManager cast = GaltetroApplication.getCastManager(main);
        assertFalse(cast.isConnected());

        // what the media route button shows: the app's controller dialog
        new AudioMediaRouteDialogFactory().onCreateControllerDialogFragment().show(main.getSupportFragmentManager(), "cast");
        // Runs the show transaction now, so the dialog exists before it is checked.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AudioMediaRouteControllerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        assertNotNull(DownloadTest.playFirstHomeAudio(main).getDataSource());
        // Without a connection the cast manager throws NoConnectionException; reaching fail would
        // mean media was sent to it.
        try {
            cast.getRemoteMediaInformation();
            fail("media reached the cast manager");
        } catch (NoConnectionException expected) {
        }
    }

    @Test
    public void queueScreenRequestsAnAdAndScreensTrackTheirSessions() throws Exception {
        logIn("ana@example.com", "ana12345");
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        // The intent is started by hand here, instead of through startNext, so that the
        // ActivityController is kept for pausing and stopping the screen later.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = screen.get();
        waitFor("Home rows", () -> DownloadTest.downloadButton(main) != null);
        // The agent's calls are read from ShadowLog under its tag.
        assertTrue(flurry().contains("Session started for MainActivity with key YOUR_FLURRY_API_KEY"));

        DownloadTest.playFirstHomeAudio(main);
        waitFor("the queue screen's ad", () -> adRequest(main.getWindow().getDecorView()) != null);

        // Pausing and stopping the screen must end its analytics session.
        screen.pause().stop();
        assertTrue(flurry().contains("Session ended for MainActivity"));
    }

    private static List<String> flurry() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) messages.add(item.msg);
        return messages;
    }

    /** The request the stand-in ad view recorded from loadAd, or null. */
    private static Object adRequest(View view) throws Exception {
        // The request is read from the view's private field through reflection.
        if (view instanceof PublisherAdView) {
            Field f = PublisherAdView.class.getDeclaredField("mAdRequest");
            f.setAccessible(true);
            return f.get(view);
        }
        // Searches depth first and returns the first request found; views that are not groups end
        // the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Object found = adRequest(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
