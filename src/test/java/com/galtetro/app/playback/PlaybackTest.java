/*
 * Exercises audio playback from Home through PlayerService under Robolectric: choosing, queueing
 * and reordering audios, the player screen's buttons, continuous play, saving the position, the
 * notification, media keys, audio focus, casting, car mode and a device without speed change.
 * Android's delivery of started-service intents is simulated here. The shadow application collects
 * the intents the app starts, and deliverToService hands them to one ServiceController. For that
 * reason most waits call it inside their polling loop, since otherwise the service would never see
 * the commands. Every audio is made a ten-minute track before each test, and the service is
 * destroyed after each one. The helpers home, homeDialog, play and queue build on one another, and
 * only the first call logs in.
 */
package com.galtetro.app.playback;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.activeandroid.query.Select;
import com.galtetro.app.AppTestBase;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.R;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioListened;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.dialog.cast.AudioMediaRouteControllerDialog;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.player.PlaylistFragment;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers such as waitFor, logIn, startNext and visibleTexts come from AppTestBase; the fields
 * below carry state across one test's steps.
 */
public class PlaybackTest extends AppTestBase {

    /**
     * Ten minutes in milliseconds; continuous play passes exactly this much time to reach a
     * track's end.
     */
    static final int TEN_MINUTES = 600000;
    /**
     * Null until the first PlayerService intent arrives; deliverToService creates it, and
     * stopService destroys it.
     */
    ServiceController<PlayerService> service;
    /**
     * Set by home() on first use; the notification test replaces it with the activity the
     * notification intent starts.
     */
    MainActivity main;

    @Before
    public void tenMinuteTracks() {
        // The device knows every audio file as a 10-minute track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(TEN_MINUTES, 0));
    }

    /** The app starts again in a new process: no playlist, player manager or player from before. */
    void freshProcess() throws Exception {
        Object old = setStatic(PlayList.class, "sInstance", null);
        // The old playlist is unregistered from the default EventBus so it stops receiving events
        // alongside the one built after the restart.
        if (old != null) EventBus.getDefault().unregister(old);
        // With these static fields cleared, the next use builds fresh objects, as a new process
        // would.
        setStatic(PlayerManager.class, "sInstance", null);
        setStatic(PlayerService.class, "mPlayer", null);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * Sets a private static field by reflection and returns its previous value so callers can
     * clean up what they replace; a missing field throws NoSuchFieldException.
     */
    static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    /** Hands the intents the app sent to PlayerService to the one running service, as Android does. */
    void deliverToService() {
        Intent next;
        // getNextStartedService consumes one intent per call, so the loop drains every pending
        // start in the order it was sent.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are consumed and dropped.
            if (!PlayerService.class.getName().equals(next.getComponent().getClassName())) continue;
            // Only the first intent creates the service, matching one onCreate before the first
            // onStartCommand; later intents reuse it.
            if (service == null) service = Robolectric.buildService(PlayerService.class, next).create();
            // Every intent is delivered with flags 0 and startId 1.
            service.withIntent(next).startCommand(0, 1);
        }
    }

    void waitForPlayer(String what, long audioId, PlayerState state) throws Exception {
        // Delivery runs inside the poll because the app may send new intents while the test waits;
        // the check passes only when both the state and the current track id match.
        waitFor(what, () -> {
            deliverToService();
            return PlayerService.getPlayerState() == state && PlayerService.getCurrentTrack() != null
                    && PlayerService.getCurrentTrack().getId() == audioId;
        });
    }

    /** Lets time pass on the device, with the service getting what the app sends it. */
    void pass(long millis) throws Exception {
        // idleFor advances the main looper's clock and runs the delayed messages that fall within
        // it, such as a sleep timer or a track's end. The wait then passes at its first check and
        // serves only to deliver the intents those messages sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        waitFor("the service", () -> { deliverToService(); return true; });
    }

    HomeFragment home() throws Exception {
        if (main == null) {
            logIn("ana@example.com", "ana12345");
            Robolectric.buildActivity(LoginMainActivity.class).setup();
            main = (MainActivity) startNext();
        }
        // More than 5 rows means the suggestions have loaded, which covers rows 1 to 3 that the
        // tests pick.
        waitFor("Home suggestions", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof HomeFragment && ((HomeFragment) f).getListView().getCount() > 5;
        });
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the audio dialog of Home's row and clicks one of its buttons; returns the audio. */
    Audio homeDialog(int row, int button) throws Exception {
        HomeFragment home = home();
        ListView list = home.getListView();
        // The audio is read from the adapter before the click so callers can compare ids against
        // it.
        Audio audio = ((com.galtetro.app.model.AudioSuggestion) list.getItemAtPosition(row)).getAudio();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        waitFor("the audio dialog", () -> {
            // The dialog is a child fragment tagged "error" that holds a nested
            // "infoAudioFragment". The fragments, the view and the button's visibility are all
            // checked, so the click below never reaches a null.
            Fragment dialog = home.getChildFragmentManager().findFragmentByTag("error");
            Fragment info = dialog == null ? null : dialog.getChildFragmentManager().findFragmentByTag("infoAudioFragment");
            return info != null && info.getView() != null && info.getView().findViewById(button).isShown();
        });
        home.getChildFragmentManager().findFragmentByTag("error").getChildFragmentManager()
                .findFragmentByTag("infoAudioFragment").getView().findViewById(button).performClick();
        // Idling runs the click's posted work before the caller checks the player or the playlist.
        shadowOf(Looper.getMainLooper()).idle();
        return audio;
    }

    Audio play(int row) throws Exception {
        Audio audio = homeDialog(row, R.id.playButton);
        // Waiting on this audio's id means a track that was already playing does not satisfy the
        // wait.
        waitForPlayer("playing " + audio.getTitle(), audio.getId(), PlayerState.PLAYING);
        return audio;
    }

    Audio queue(int row) throws Exception {
        // The size is captured first so the wait can see the add take effect; for example, 1
        // queued audio becomes 2.
        int before = PlayList.getInstance(main).getNumAudios();
        Audio audio = homeDialog(row, R.id.addButton);
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clicks the first entry of the add dialog; the wait below confirms that it appended the
        // audio.
        choice.getListView().performItemClick(choice.getListView().getChildAt(0), 0, 0);
        waitFor("queued", () -> PlayList.getInstance(main).getNumAudios() == before + 1);
        return audio;
    }

    PlaylistFragment playerScreen() {
        // The player screen sits in player_frame, separate from content_frame, so it is found
        // whatever content shows.
        return (PlaylistFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_frame);
    }

    View playerButton(int id) {
        // The playback controls sit in the player_header child fragment of the player screen.
        return playerScreen().getChildFragmentManager().findFragmentById(R.id.player_header).getView().findViewById(id);
    }

    /** The playing position, give or take the half second the device's clock moves meanwhile. */
    static boolean near(int millis, Audio audio) {
        // Tolerance of 500 ms; for example, after +30 s and then -10 s the target is 20000, and
        // both 19600 and 20400 pass.
        return Math.abs(PlayerService.getPlaybackProgress(audio.getId()) - millis) < 500;
    }

    /** The audios the player screen lists as the queue, in their order. */
    List<Long> queueRows() {
        ListView list = playerScreen().getListView();
        List<Long> ids = new ArrayList<>();
        // Starts after the header views and stops at the first row that is not an Audio with an
        // id, such as the null divider, so related audios after it are not counted.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (!(row instanceof Audio) || ((Audio) row).getId() == null) break;
            ids.add(((Audio) row).getId());
        }
        return ids;
    }

    List<Long> queueIds() {
        List<Long> ids = new ArrayList<>();
        // The playlist's own order, compared with what the screen lists and what the database
        // stores.
        for (Audio a : PlayList.getInstance(main).getPlayList()) ids.add(a.getId());
        return ids;
    }

    @Test
    public void audioChosenOnHomePlaysAndThePlayerScreenControlsIt() throws Exception {
        Audio audio = play(1);
        // With default build settings the service reports speed change as available, unlike the
        // test that sets the manufacturer.
        assertTrue(PlayerService.isSpeedChangeAvailable());
        waitFor("the player screen", () -> visibleTexts(playerScreen().getView()).contains(audio.getTitle()));

        playerButton(R.id.play_pause).performClick();
        waitForPlayer("paused", audio.getId(), PlayerState.PAUSE);
        playerButton(R.id.play_pause).performClick();
        waitForPlayer("resumed", audio.getId(), PlayerState.PLAYING);

        playerButton(R.id.seek_next_30).performClick();
        // The track prepares at once and little device time has passed, so seeks start near 0: +30
        // s gives 30000, and -10 s then gives 20000.
        waitFor("+30 s", () -> { deliverToService(); return near(30000, audio); });
        playerButton(R.id.seek_prev_10).performClick();
        waitFor("-10 s", () -> { deliverToService(); return near(20000, audio); });

        playerButton(R.id.speed_button).performClick();
        // One tap is expected to give exactly 1.35f; the float comparison is exact.
        waitFor("faster", () -> { deliverToService(); return PlayerService.getCurrentSpeed() == 1.35f; });

        playerButton(R.id.sleep_button).performClick();
        // The sleep intent is delivered before getSleepValue is read; otherwise the value read
        // would predate the tap.
        deliverToService();
        int sleep = PlayerService.getSleepValue();
        assertTrue(sleep > 0);
        // Passing exactly the sleep time fires the timer, which is expected to leave the player
        // UNINITIALIZED rather than paused.
        pass(sleep);
        assertEquals(PlayerState.UNINITIALIZED, PlayerService.getPlayerState());
    }

    @Test
    public void theQueueKeepsItsOrderMovesOnReordersByDragAndSurvivesARestart() throws Exception {
        Audio first = play(1);
        Audio second = queue(2);
        Audio third = queue(3);
        // play followed by two queue calls appends the audios in that order.
        assertEquals(java.util.Arrays.asList(first.getId(), second.getId(), third.getId()), queueIds());

        playerButton(R.id.next_track).performClick();
        waitFor("the player screen", () -> visibleTexts(playerScreen().getView()).contains(second.getTitle()));
        waitForPlayer("the next audio", second.getId(), PlayerState.PLAYING);
        playerButton(R.id.prev_track).performClick();
        waitForPlayer("the previous audio", first.getId(), PlayerState.PLAYING);

        // In edit mode the third row is dragged to the top; the first audio stays the current one.
        playerScreen().getView().findViewById(R.id.buttonSettings).performClick();
        assertEquals(queueIds(), queueRows());
        // The list's drop listener is private, so it is read by reflection and called as a
        // finished drag from position 2 to 0 would call it.
        Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(playerScreen().getListView())).drop(2, 0);
        // Moving index 2 to 0 shifts the others down, so [first, second, third] becomes [third,
        // first, second]; the current audio follows its item and not its index.
        assertEquals(java.util.Arrays.asList(third.getId(), first.getId(), second.getId()), queueIds());
        assertEquals(queueIds(), queueRows());
        assertEquals(first.getId(), PlayList.getInstance(main).getCurentAudio().getId());

        // The app starts again: the queue comes back from the database in the same order.
        List<Long> dragged = queueIds();
        // The AudioQueue rows, read in position order, must match the dragged order before the
        // restart, or the reload could read an older order.
        waitFor("the queue stored", () -> {
            List<Long> stored = new ArrayList<>();
            for (Object row : new Select().from(com.galtetro.app.model.AudioQueue.class).orderBy("position ASC").execute()) {
                stored.add(((com.galtetro.app.model.AudioQueue) row).getAudio().getId());
            }
            return stored.equals(dragged);
        });
        freshProcess();
        // getInstance after the reset builds a new playlist that fills from the database, hence
        // the wait for 3 audios.
        PlayList restarted = PlayList.getInstance(main);
        waitFor("the stored queue", () -> restarted.getNumAudios() == 3);
        assertEquals(java.util.Arrays.asList(third.getId(), first.getId(), second.getId()), queueIds());
    }

    @Test
    public void continuousPlayAsksTheServerForTheNextAudiosAndTheNotificationOpensThePlayerWithRelatedOnes() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("ContinuousPlaybackPref", true).commit();
        Audio audio = play(1);

        // The only audio ends: the app offers to load more and asks the server for the next ones.
        pass(TEN_MINUTES);
        waitFor("the offer to load more", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        waitFor("the next audios", () -> PlayList.getInstance(main).getNumAudios() > 1);
        // Index 1 is the first audio loaded after the finished one at index 0.
        Audio next = PlayList.getInstance(main).getPlayList().get(1);
        waitForPlayer("the next audio", next.getId(), PlayerState.PLAYING);

        // The notification opens the player on the playing audio, with audios related to it.
        android.app.Notification shown = shadowOf((android.app.NotificationManager) main.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(R.id.notificationId);
        // The content intent's saved Intent starts a new MainActivity, as tapping the notification
        // would, and main now refers to it.
        main = (MainActivity) Robolectric.buildActivity(MainActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // Half a second lets the new activity open the player and lets the service receive what it
        // sends.
        pass(500);
        waitFor("the player screen", () -> playerScreen() != null && visibleTexts(playerScreen().getView()).contains(next.getTitle()));
        List<Long> related = new ArrayList<>();
        waitFor("related audios", () -> {
            // Related rows follow the divider row that ends the queue.
            ListView list = playerScreen().getListView();
            boolean pastQueue = false;
            related.clear();
            for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
                Object row = list.getItemAtPosition(i);
                // A null item marks the divider; only Audio rows after it are collected, and the
                // list is rebuilt on each poll.
                if (row == null) pastQueue = true;
                else if (pastQueue && row instanceof Audio) related.add(((Audio) row).getId());
            }
            return !related.isEmpty();
        });
        // All the server sends as related to 1018, with no blank row before them.
        assertEquals(java.util.Arrays.asList(1017L, 1019L, 1020L), related);
    }

    @Test
    public void thePositionIsSavedResumedAndListeningMarksTheAudioOnTheServer() throws Exception {
        Audio audio = play(1);
        pass(41000);
        // After 41 s of play, an AudioListened row for this audio is expected in the database.
        waitFor("marked listened", () -> new Select().from(AudioListened.class).where("audio=?", audio.getId()).executeSingle() != null);

        playerButton(R.id.seek_next_30).performClick();
        // 41000 + 30000 = 71000.
        waitFor("+30 s", () -> { deliverToService(); return near(71000, audio); });
        playerButton(R.id.play_pause).performClick();
        waitForPlayer("paused", audio.getId(), PlayerState.PAUSE);
        // Pausing is expected to store the position on the Audio row, within 500 ms of 71000.
        waitFor("the saved position", () -> {
            Audio stored = new Select().from(Audio.class).where("_id=?", audio.getId()).executeSingle();
            return Math.abs(stored.getPlayPosition() - 71000) < 500;
        });

        // Another day the audio is chosen again: it resumes 5 s before where it was left.
        service.destroy();
        service = null;
        freshProcess();
        play(1);
        // 71000 minus 5000 gives the expected 66000.
        waitFor("resumed", () -> near(66000, audio));
    }

    @Test
    public void theNotificationMediaButtonsHeadphonesAndAudioFocusReachThePlayer() throws Exception {
        Audio audio = play(1);
        android.app.Notification shown = shadowOf((android.app.NotificationManager) main.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(R.id.notificationId);
        // The notification's RemoteViews are inflated so their texts can be read.
        assertTrue(visibleTexts(shown.contentView.apply(RuntimeEnvironment.getApplication(), null)).contains(audio.getTitle()));

        // The notification's pause button, as the system sends its PendingIntent.
        notificationButton(shown, R.id.notification_base_play);
        waitForPlayer("paused from the notification", audio.getId(), PlayerState.PAUSE);

        // A headset's play/pause key resumes, unplugging the headphones pauses.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The same ACTION_DOWN play/pause intent toggles the player and is sent again later to
        // resume.
        main.sendBroadcast(key);
        waitForPlayer("resumed by the headset", audio.getId(), PlayerState.PLAYING);
        // A key the app has no action for, such as fast-forward, leaves the player as it is.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForPlayer("paused by unplugging", audio.getId(), PlayerState.PAUSE);

        // Playing again takes the audio focus; a call taking it pauses, and giving it back resumes.
        main.sendBroadcast(key);
        waitForPlayer("resumed by the headset", audio.getId(), PlayerState.PLAYING);
        // This is the listener the app passed when requesting focus, so calling it acts as the
        // system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) main.getSystemService(
                android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitForPlayer("paused by the call", audio.getId(), PlayerState.PAUSE);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForPlayer("resumed after the call", audio.getId(), PlayerState.PLAYING);

        // The collapse button is expected to close the player fully, leaving it UNINITIALIZED.
        notificationButton(shown, R.id.notification_base_collapse);
        waitFor("closed", () -> { deliverToService(); return PlayerService.getPlayerState() == PlayerState.UNINITIALIZED; });
    }

    /** Taps a button of the notification: the system sends the PendingIntent the app set on it. */
    void notificationButton(android.app.Notification notification, int id) throws Exception {
        // The RemoteViews are inflated into a throwaway FrameLayout so their buttons exist as
        // views; performClick fires the PendingIntent set on them, and idling runs its delivery.
        android.content.Context system = RuntimeEnvironment.getApplication();
        android.view.ViewGroup parent = new android.widget.FrameLayout(system);
        View view = notification.contentView.apply(system, parent);
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCastButtonMovesThePlayingAudioToTheCastDeviceUntilItsDialogDisconnects() throws Exception {
        List<ShadowMediaPlayer> local = new ArrayList<>();
        // Records every shadow MediaPlayer the app creates; the last one is the phone's current
        // player, checked while casting and after disconnecting.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> local.add(shadow));
        Audio audio = play(1);
        // At 5 s in, the device can be checked to pick up at that position.
        pass(5000);

        // The cast button offers the stand-in device; choosing it moves the audio there, at its position.
        View castButton = MenuItemCompat.getActionView(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item));
        assertTrue(castButton.isShown());
        castButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // withText finds the device's row in the route chooser by its label.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Living room TV").performClick();
        CastDevice device = MediaRouter.getInstance(main).getSelectedRoute().getCastDevice();
        // Loading on the device goes through service intents, hence the delivery inside the poll.
        waitFor("the audio on the device", () -> { deliverToService(); return device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING; });
        assertEquals("YOUR_CAST_APP_ID", device.getApplicationId());
        assertEquals(audio.getLink(), device.getMedia().getContentId());
        assertEquals(5000, device.getPosition(), 500);
        // The phone's player must no longer be STARTED while the device plays.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, local.get(local.size() - 1).getState());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // While casting, a volume-down key is expected to change the device's volume to 0.95,
        // within 0.001.
        assertEquals(0.95, device.getVolume(), 0.001);
        // The player, slid down and up again, has no speed or car mode button while casting.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
        // The panel is collapsed and expanded so the buttons are checked after the player has been
        // shown again.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, playerButton(R.id.speed_button).getVisibility());
        assertEquals(View.GONE, playerButton(R.id.car_mode_button).getVisibility());

        // Tapped again, it shows the app's controller dialog; a headset's play/pause key reaches the device.
        castButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second tap while connected opens the app's own controller dialog class.
        AudioMediaRouteControllerDialog controller = (AudioMediaRouteControllerDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(controller.getWindow().getDecorView()).contains(audio.getTitle()));
        // The image loads asynchronously, so it is polled.
        waitFor("the audio's image", () -> ((ImageView) controller.findViewById(R.id.iconView)).getDrawable() != null);
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        main.sendBroadcast(key);
        // The service state and the device state are both checked, so the key has to reach the
        // device and not only the phone's player.
        waitForPlayer("paused on the device", audio.getId(), PlayerState.PAUSE);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
        main.sendBroadcast(key);
        waitForPlayer("resumed on the device", audio.getId(), PlayerState.PLAYING);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());

        // Disconnecting from the dialog ends the session; the audio plays on the phone again.
        withText(controller.getWindow().getDecorView(), "Disconnect").performClick();
        // Disconnecting ends the session at once: the manager is no longer connected and the
        // device has no application id.
        assertFalse(GaltetroApplication.getCastManager(main).isConnected());
        assertEquals(null, device.getApplicationId());
        playerButton(R.id.play_pause).performClick();
        waitForPlayer("playing on the phone", audio.getId(), PlayerState.PLAYING);
        // Playback resumes on the phone, where the last MediaPlayer created is STARTED again.
        assertEquals(ShadowMediaPlayer.State.STARTED, local.get(local.size() - 1).getState());
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; returns null
     * when there is none.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The loop condition repeats the instanceof check, so a leaf view ends the loop before any
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void onADeviceWithoutSpeedChangeAudioPlayerPlays() throws Exception {
        // Setting the manufacturer on the shadowed Build makes the service report speed change as
        // unavailable, as the assertion below checks; seeking and pausing must still work.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Amazon");
        Audio audio = play(1);
        assertTrue(!PlayerService.isSpeedChangeAvailable());
        waitFor("the player screen", () -> visibleTexts(playerScreen().getView()).contains(audio.getTitle()));
        // The speed button is hidden in this case.
        assertEquals(View.GONE, playerButton(R.id.speed_button).getVisibility());

        playerButton(R.id.seek_next_30).performClick();
        waitFor("+30 s", () -> { deliverToService(); return near(30000, audio); });
        playerButton(R.id.play_pause).performClick();
        waitForPlayer("paused", audio.getId(), PlayerState.PAUSE);
        playerButton(R.id.play_pause).performClick();
        waitForPlayer("resumed", audio.getId(), PlayerState.PLAYING);
    }

    @Test
    public void carModeShowsAndControlsThePlayingAudio() throws Exception {
        Audio first = play(1);
        Audio second = queue(2);
        waitFor("the player screen", () -> visibleTexts(playerScreen().getView()).contains(first.getTitle()));
        playerButton(R.id.car_mode_button).performClick();
        // car_mode_button starts the car activity, which startNext returns.
        android.app.Activity car = startNext();
        assertEquals(com.galtetro.app.ui.player.CarModeActivity.class, car.getClass());
        assertTrue(visibleTexts(car.getWindow().getDecorView()).contains(first.getTitle()));

        car.findViewById(R.id.play_pause_button).performClick();
        waitForPlayer("paused in the car", first.getId(), PlayerState.PAUSE);
        car.findViewById(R.id.play_pause_button).performClick();
        waitForPlayer("resumed in the car", first.getId(), PlayerState.PLAYING);

        car.findViewById(R.id.next_track).performClick();
        // next_track in the car moves on to the queued second audio.
        waitForPlayer("the next audio in the car", second.getId(), PlayerState.PLAYING);
        assertTrue(visibleTexts(car.getWindow().getDecorView()).contains(second.getTitle()));
        car.findViewById(R.id.seek_next_30).performClick();
        // The second audio starts near 0, so +30 s lands near 30000.
        waitFor("+30 s in the car", () -> { deliverToService(); return near(30000, second); });
    }
}
