/*
 * Checks that when the status alarm fires and the server reports DOWN, the maintenance dialog is
 * shown and playlist requests come back without data, and that an UP status brings the data back.
 * Answers is registered on the default EventBus and collects GetPlaylistsJob responses; its next
 * method queues one job and returns the first response that arrives after it. fireStatusAlarm
 * sends the PendingIntent that was scheduled for ServerStatusAlarm, and status reads the resulting
 * state from the application.
 */
package com.galtetro.app.settings;

import android.app.AlarmManager;
import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.AppTestBase;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.alarm.ServerStatusAlarm;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.playlist.GetPlaylistsJob;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.ServerStatus;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.login.LoginMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServerStatusTest extends AppTestBase {

    /** Keeps the playlist answers the app's jobs post. */
    public static class Answers {
        /**
         * The list is filled from EventBus delivery and read by the test thread, so every access
         * locks on it.
         */
        public final List<GetPlaylistsJob.Response> list = new ArrayList<>();
        /**
         * EventBus 2 finds subscriber methods by the name onEvent, and they must be public.
         */
        public void onEvent(GetPlaylistsJob.Response response) {
            synchronized (list) { list.add(response); }
        }
        GetPlaylistsJob.Response next() throws Exception {
            int before;
            // The size is taken before the job is queued, so the result is the first response
            // added afterwards. With one response already kept, before is 1 and the method returns
            // list.get(1).
            synchronized (list) { before = list.size(); }
            GaltetroJobManager.getInstance(RuntimeEnvironment.getApplication()).addJob(new GetPlaylistsJob(RuntimeEnvironment.getApplication(), 1));
            waitFor("the playlists", () -> { synchronized (list) { return list.size() > before; } });
            synchronized (list) { return list.get(before); }
        }
    }

    /** Fires the alarm MainActivity set, as the system does when it is due. */
    private static void fireStatusAlarm() throws Exception {
        // Other alarms may be scheduled too, so the loop picks the one whose intent targets
        // ServerStatusAlarm.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ServerStatusAlarm.class.getName())) {
                // Sending the PendingIntent delivers the broadcast the same way a due alarm would,
                // rather than calling the receiver directly.
                alarm.operation.send();
                return;
            }
        }
        fail("no server status alarm");
    }

    private static ServerStatus status() {
        return ((GaltetroApplication) RuntimeEnvironment.getApplication()).getServerStatus().getStatus();
    }

    @Test
    public void downStatusIsShownAndStopsApiCallsUntilUpAgain() throws Exception {
        logIn("ana@example.com", "ana12345");
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        // The cast and the alarm lookup both depend on the login screen forwarding to
        // MainActivity, which the doc comment above says schedules the status alarm.
        MainActivity main = (MainActivity) startNext();
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        // This is the baseline: while the server is UP, the playlists come back with data.
        assertFalse(answers.next().getData().isEmpty());

        server.setStatus("DOWN");
        fireStatusAlarm();
        waitFor("the DOWN status", () -> status() == ServerStatus.DOWN);
        GetPlaylistsJob.Response down = answers.next();
        // While the server is DOWN, the job still reports SUCCESS, but with null data instead of
        // an error status.
        assertEquals(ResponseStatus.SUCCESS, down.getStatus());
        assertNull(down.getData());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        assertEquals("The service is under maintenance. Please try again later.",
                ((MaterialDialog) dialog).getContentView().getText().toString());

        server.setStatus("UP");
        fireStatusAlarm();
        waitFor("the UP status", () -> status() == ServerStatus.UP);
        assertFalse(answers.next().getData().isEmpty());
        // The default bus outlives this test, so the collector is removed to keep it from
        // receiving events in later tests.
        EventBus.getDefault().unregister(answers);
    }
}
