/*
 * Exercises the app's audio downloads under Robolectric: a test logs in, taps a button on Home or
 * My audios, runs the DownloadService the app started, and then plays Android's DownloadManager by
 * setting each request's status, sizes and fetched file and sending the completion broadcast.
 * Results are read back from the stored Audio and AudioDownload rows, the views on screen, toasts,
 * dialogs and logs. DeviceDownloads answers the app's queries from the same ShadowRequest objects
 * the tests change, so a value a test sets is the value the app reads. The counter reset before
 * each test gives requests the ids that later tests look up directly.
 */
package com.galtetro.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.alarm.SubscriptionDownloadAlarm;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.downloader.DownloadService;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.DownloadSettings;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.SubscriptionDownload;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.myGaltetro.PlaylistAudiosFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs DeviceDownloads for every test here, so each DownloadManager query the app makes goes
 * through the query method below.
 */
@Config(shadows = DownloadTest.DeviceDownloads.class)
public class DownloadTest extends AppTestBase {

    /** The host's DownloadManager: Robolectric's, with the columns a device reports (local file name, sizes as int). */
    @Implements(DownloadManager.class)
    public static class DeviceDownloads extends ShadowDownloadManager {
        /**
         * Builds a new cursor on each call, with one row for each queried id the shadow still
         * holds; a request no longer held, for example one removed by a cancel, gives no row at
         * all.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_LOCAL_FILENAME});
            // The ids come from the Query's shadow; a query without ids (null) yields an empty
            // cursor rather than every download.
            long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
            for (long id : ids == null ? new long[0] : ids) {
                DownloadManager.Request r = getRequest(id);
                if (r == null) continue;
                ShadowRequest s = Shadow.extract(r);
                // The local file name is the destination URI's path, the same path writeFile
                // creates the file at.
                c.addRow(new Object[]{id, s.getStatus(), s.getBytesSoFar(), s.getTotalSize(), s.getDestination().getPath()});
            }
            return c;
        }
    }

    /**
     * Shared by the helpers that read started services and send broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device numbers its downloads from 1 (Robolectric's from 0). */
    @Before
    public void numberDownloadsFromOne() throws Exception {
        // The counter is static (set with a null target), so without this reset the ids would
        // carry over from earlier tests; the subscription test looks up request 1 and the playlist
        // test requests 1 to 3.
        Field counter = ShadowDownloadManager.class.getDeclaredField("queueCounter");
        counter.setAccessible(true);
        counter.set(null, 0L);
    }

    /**
     * Because of the Config above, the shadow of the app's DownloadManager is a DeviceDownloads.
     */
    private static DeviceDownloads downloads() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The device's free space on external storage, in 4 KiB blocks. */
    private static void freeBlocks(int blocks) {
        // Registers 1000000 total blocks, with the given count as both free and available; 500000
        // blocks is 2048000000 bytes, and 1 block is 4096 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, blocks, blocks);
    }

    /** Plays the first Home audio from its dialog; Android runs the player service; returns the media player that got a source. */
    static ShadowMediaPlayer playFirstHomeAudio(MainActivity main) throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the loop can find the
        // one the player service made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Starts from the row's download button and climbs to the list's direct child, the view
        // performItemClick expects.
        View audioRow = downloadButton(main);
        while (audioRow.getParent() != list) audioRow = (View) audioRow.getParent();
        list.performItemClick(audioRow, list.getPositionForView(audioRow), 0);
        waitFor("the audio dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.playButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.playButton).performClick();
        ServiceController<PlayerService> player = null;
        long end = System.currentTimeMillis() + 15000;
        // Loops until the newest player has a data source; each PlayerService start is handed to
        // one controller, created for the first intent and reused with withIntent afterwards so
        // the service is created only once.
        while (players.isEmpty() || players.get(players.size() - 1).getDataSource() == null) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && PlayerService.class.getName().equals(next.getComponent().getClassName())) {
                player = player == null ? Robolectric.buildService(PlayerService.class, next).create() : player.withIntent(next);
                player.startCommand(0, 1);
            }
            // A condition that holds at once, so each pass still goes through waitFor between
            // polls of the started services.
            waitFor("the player", () -> true);
            // Fails once the 15-second deadline set above has passed instead of looping forever.
            assertTrue("the player got no data source", System.currentTimeMillis() < end);
        }
        return players.get(players.size() - 1);
    }

    static MainActivity homeOfAna() throws Exception {
        return homeOf("ana@example.com", "ana12345");
    }

    static MainActivity homeOf(String email, String password) throws Exception {
        logIn(email, password);
        // After logIn, the login activity is set up, and the activity it starts next is taken as
        // MainActivity.
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        MainActivity main = (MainActivity) startNext();
        // Every helper below needs a Home row whose download button carries an Audio.
        waitFor("Home rows", () -> downloadButton(main) != null);
        return main;
    }

    /** The download button of the first audio row on Home. */
    static View downloadButton(MainActivity main) {
        // Returns null while another fragment fills the content frame, so waits that poll this
        // keep waiting instead of failing.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment)) return null;
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(R.id.downloadButton);
            // Only buttons tagged with an Audio count; firstAudioId and the status waits read that
            // tag.
            if (b != null && b.getTag() instanceof Audio) return b;
        }
        return null;
    }

    /** Android starts the service the app asked for. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService consumes the intent, so each call handles exactly one start, and
        // it fails if that start is not DownloadService.
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the intent with start id 1, as Android would.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** The view with this id that is on screen (pages of a pager hold the same ids). */
    static View shown(View view, int id) {
        // Depth-first in child order, so the first shown match wins and hidden pager pages are
        // passed over.
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Null when the audio has no download row, which the delete and low-storage tests assert.
     */
    private static AudioDownload row(long audioId) {
        return new Select().from(AudioDownload.class).where("audio=?", audioId).executeSingle();
    }

    private static Audio stored(long audioId) {
        return new Select().from(Audio.class).where("_id=?", audioId).executeSingle();
    }

    /** Taps the first Home audio's download button; Android runs the service; returns the system's request. */
    private ShadowDownloadManager.ShadowRequest queueFirstAudio(MainActivity main, long previousQueueId) {
        downloadButton(main).performClick();
        runStartedService();
        long audioId = firstAudioId(main);
        try {
            // Requires a queue id above previousQueueId, so a retry is not satisfied by the row of
            // the failed request; after a failed request 1, it waits for a larger id.
            waitFor("the queued download", () -> row(audioId) != null && row(audioId).getQueueid() > previousQueueId);
        } catch (Exception e) {
            // waitFor throws checked exceptions; wrapping them keeps the helper free of a throws
            // clause.
            throw new AssertionError(e);
        }
        // The system's request is looked up by the queue id the app stored in the row.
        return Shadow.extract(downloads().getRequest(row(audioId).getQueueid()));
    }

    private static long firstAudioId(MainActivity main) {
        return ((Audio) downloadButton(main).getTag()).getId();
    }

    /** The system ends the download and tells the app, as DownloadManager does. */
    private void finish(ShadowDownloadManager.ShadowRequest system, int status) {
        // The status is set before the broadcast, so the app's query made on receipt already sees
        // the final status.
        system.setStatus(status);
        // setPackage limits the completion broadcast to this app's receivers.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, system.getId()));
    }

    /** The system fetches the request's URL into its destination file. */
    private static File writeFile(ShadowDownloadManager.ShadowRequest system) throws Exception {
        File file = new File(system.getDestination().getPath());
        file.getParentFile().mkdirs();
        // Fetches the request's URI through java.net.URL and replaces any file left at the
        // destination.
        try (InputStream in = new URL(system.getUri().toString()).openStream()) { Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        // Setting both sizes to the file length reports the download as fully received.
        system.setTotalSize(file.length());
        system.setBytesSoFar(file.length());
        return file;
    }

    @Test
    public void downloadFromHomeShowsProgressStoresTheFileAndPlaysIt() throws Exception {
        // 500000 free blocks is about 2 GB, enough for the download to go ahead.
        freeBlocks(500000);
        MainActivity main = homeOfAna();
        long audioId = firstAudioId(main);
        ShadowDownloadManager.ShadowRequest system = queueFirstAudio(main, 0);
        // The audio is marked DOWNLOADING as soon as its request is queued.
        assertEquals(Audio.Status.DOWNLOADING, stored(audioId).getStatus());

        // 512 of 2048 bytes is 512 / 2048 = 25%, the text Home must show while the download runs.
        system.setStatus(DownloadManager.STATUS_RUNNING);
        system.setTotalSize(2048);
        system.setBytesSoFar(512);
        waitFor("25% on Home", () -> visibleTexts(main.getWindow().getDecorView()).contains("25%"));

        File file = writeFile(system);
        finish(system, DownloadManager.STATUS_SUCCESSFUL);
        waitFor("the audio downloaded", () -> stored(audioId).getStatus() == Audio.Status.DOWNLOADED);
        // On success the row records the file's path, its size and a content type starting with
        // audio/.
        assertEquals(file.getAbsolutePath(), row(audioId).getFile());
        assertEquals(row(audioId).getSize(), file.length());
        assertTrue(row(audioId).getContentType(), row(audioId).getContentType().startsWith("audio/"));

        // played from Home's audio dialog: the player gets the local file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player must get the local file, not a remote address.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), playFirstHomeAudio(main).getDataSource());
    }

    @Test
    public void failedDownloadRestartsAndARunningOneIsCancelled() throws Exception {
        freeBlocks(500000);
        MainActivity main = homeOfAna();
        long audioId = firstAudioId(main);
        ShadowDownloadManager.ShadowRequest failed = queueFirstAudio(main, 0);
        // A failed download leaves the audio in ERROR with no file recorded.
        finish(failed, DownloadManager.STATUS_FAILED);
        waitFor("the audio in error", () -> stored(audioId).getStatus() == Audio.Status.ERROR);
        assertNull(row(audioId).getFile());

        // Waits until the Home row's Audio also shows ERROR, so the next tap is treated as a
        // retry.
        waitFor("the row in error", () -> ((Audio) downloadButton(main).getTag()).getStatus() == Audio.Status.ERROR);
        // Passing the failed request's id makes the wait hold out for the new request.
        ShadowDownloadManager.ShadowRequest again = queueFirstAudio(main, failed.getId());
        // The retry asks for the same URI as the failed request.
        assertEquals(failed.getUri(), again.getUri());

        waitFor("the row downloading", () -> ((Audio) downloadButton(main).getTag()).getStatus() == Audio.Status.DOWNLOADING);
        // Tapping a row that is downloading opens a dialog; its positive button confirms the
        // cancel.
        downloadButton(main).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The cancel puts the audio back to ONLINE and removes the request, so a query returns no
        // row for it.
        waitFor("the download cancelled", () -> stored(audioId).getStatus() == Audio.Status.ONLINE);
        assertNull(downloads().getRequest(again.getId()));
    }

    @Test
    public void downloadedAudioIsDeletedFromMyAudios() throws Exception {
        freeBlocks(500000);
        MainActivity main = homeOfAna();
        long audioId = firstAudioId(main);
        ShadowDownloadManager.ShadowRequest system = queueFirstAudio(main, 0);
        File file = writeFile(system);
        finish(system, DownloadManager.STATUS_SUCCESSFUL);
        waitFor("the audio downloaded", () -> stored(audioId).getStatus() == Audio.Status.DOWNLOADED);

        // My audios lists downloaded audios; buttonDelete shows a delete_audio button on the row.
        main.findViewById(R.id.myAudiosButton).performClick();
        View root = main.getWindow().getDecorView();
        waitFor("My audios", () -> shown(root, R.id.buttonDelete) != null);
        shown(root, R.id.buttonDelete).performClick();
        waitFor("the delete button", () -> shown(root, R.id.delete_audio) != null);
        // Checks that the delete button shown belongs to the audio downloaded above.
        assertEquals(audioId, (long) ((Audio) shown(root, R.id.delete_audio).getTag()).getId());
        shown(root, R.id.delete_audio).performClick();
        waitFor("the audio online", () -> stored(audioId).getStatus() == Audio.Status.ONLINE);
        // Deleting removes both the download row and the file on disk.
        assertNull(row(audioId));
        assertFalse(file.exists());
    }

    @Test
    public void deadLinkIsReportedAndNotDownloaded() throws Exception {
        freeBlocks(500000);
        // A second account, whose first Home audio takes the failing path below.
        MainActivity main = homeOf("bruno@example.com", "bruno12345");
        long audioId = firstAudioId(main);
        downloadButton(main).performClick();
        runStartedService();
        // The audio goes to ERROR, a toast shows the download_link_error text, and no request
        // reaches DownloadManager.
        waitFor("the audio in error", () -> stored(audioId).getStatus() == Audio.Status.ERROR);
        waitFor("the dead link message", () -> main.getString(R.string.download_link_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void notEnoughStorageIsReported() throws Exception {
        MainActivity main = homeOfAna();
        long audioId = firstAudioId(main);
        // Free space drops to one 4096-byte block only after Home has loaded.
        freeBlocks(1);
        downloadButton(main).performClick();
        // Runs the main looper so the dialog the tap opens is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.not_enough_storage_message)));
        // The shortage stops everything before the service: no start, no request and no row.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, downloads().getRequestCount());
        assertNull(row(audioId));
        boolean logged = false;
        // Looks through the logs tagged Crashlytics for a throwable carrying exactly this message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics"))
            logged |= item.throwable != null && "No hay suficiente espacio para descargar el audio".equals(item.throwable.getMessage());
        assertTrue("the shortage reached crash logging", logged);
    }

    /** The device's network, as a device reports it, and the broadcast Android sends on a change. */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(type == ConnectivityManager.TYPE_WIFI);
        // The broadcast Android sends on a change; idling the main looper then runs its receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's alarm goes off: the scheduled subscription download alarm is delivered. */
    private void fireSubscriptionAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the intent saved in the PendingIntent
            // identifies the alarm's receiver.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && SubscriptionDownloadAlarm.class.getName().equals(intent.getComponent().getClassName())) {
                // Sends only the first matching alarm, then idles so its receiver runs.
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when no scheduled alarm targets SubscriptionDownloadAlarm.
        throw new AssertionError("no subscription download alarm scheduled");
    }

    @Test
    public void subscriptionAlarmQueuesTheNewestEpisodeOnWifiOnly() throws Exception {
        homeOfAna();
        // Waits until ana's subscriptions are stored before one is picked.
        waitFor("ana's subscriptions", () -> new Select().from(Subscription.class).execute().size() > 0);
        // Auto-download of the newest episode for the first stored subscription.
        SubscriptionDownload auto = new SubscriptionDownload();
        auto.setSubscription(new Select().from(Subscription.class).executeSingle());
        auto.setDownloadSettings(DownloadSettings.DOWNLOAD_LAST);
        auto.save();
        // Wi-Fi-only downloads, so the mobile alarm below must start nothing.
        new UserPreferences(app).setWifiDownload(true);
        // Cleared so the checks below see only starts the alarms cause.
        shadowOf(app).clearStartedServices();

        // On mobile with Wi-Fi-only set, the alarm queues nothing.
        network(ConnectivityManager.TYPE_MOBILE);
        fireSubscriptionAlarm();
        // Set to "no download", the subscription gets nothing on Wi-Fi either.
        auto.setDownloadSettings(DownloadSettings.NO_DOWNLOAD);
        auto.save();
        // On Wi-Fi again, this alarm runs while the setting is NO_DOWNLOAD.
        network(ConnectivityManager.TYPE_WIFI);
        fireSubscriptionAlarm();
        // Jobs are added in turn: once a job added after the alarm's is in and all have run, none downloaded.
        boolean[] added = new boolean[1];
        // A marker job with no work; its callback sets the flag once the job is added.
        GaltetroJobManager.getInstance(app).addJobInBackground(new JobImpl(1) {
            @Override
            public void onRun() {
            }
        }, jobId -> added[0] = true);
        waitFor("a job added after the alarm's", () -> added[0]);
        // Once jobsDone has run after the marker, no service start was recorded from either alarm.
        jobsDone();
        assertNull(shadowOf(app).getNextStartedService());

        auto.setDownloadSettings(DownloadSettings.DOWNLOAD_LAST);
        auto.save();
        // With DOWNLOAD_LAST saved again and the network still on Wi-Fi, this alarm starts the
        // download service.
        fireSubscriptionAlarm();
        waitFor("the download service", () -> shadowOf(app).peekNextStartedService() != null);
        runStartedService();
        waitFor("the queued episode", () -> downloads().getRequestCount() == 1);
        long lastId = ((SubscriptionDownload) new Select().from(SubscriptionDownload.class).executeSingle()).getLastId();
        // Id 1 holds because the counter is reset before each test.
        ShadowDownloadManager.ShadowRequest system = Shadow.extract(downloads().getRequest(1));
        // The queued URI path ends in /a/ followed by the subscription's lastId and .mp3.
        assertTrue(system.getUri().toString(), system.getUri().getPath().endsWith("/a/" + lastId + ".mp3"));
        // The Wi-Fi-only preference carries over to the request's allowed network types.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, system.getAllowedNetworkTypes());
    }

    private static Fragment fragment(FragmentManager fm, Class<?> type) {
        // Walks fragments depth-first through child managers and returns the first visible
        // instance of the type; a null fragment list is read as empty.
        for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f) && f.isVisible()) return f;
            Fragment child = fragment(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    private static View text(View view, String text) {
        // The first shown TextView whose text equals the given string, searched depth-first.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void playlistDownloadQueuesEachOfItsAudios() throws Exception {
        MainActivity main = homeOfAna();
        main.findViewById(R.id.myAudiosButton).performClick();
        View root = main.getWindow().getDecorView();
        // Waits for ana's playlist named Commute in My audios.
        waitFor("ana's playlist", () -> text(root, "Commute") != null);
        View row = text(root, "Commute");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView lists = (ListView) row.getParent();
        lists.performItemClick(row, lists.getPositionForView(row), 0);
        // The playlist fragment must be visible and show its count of 3 audios.
        waitFor("the playlist's audios", () -> fragment(main.getSupportFragmentManager(), PlaylistAudiosFragment.class) != null
                && text(fragment(main.getSupportFragmentManager(), PlaylistAudiosFragment.class).getView(), "3 audios") != null);
        shown(fragment(main.getSupportFragmentManager(), PlaylistAudiosFragment.class).getView(), R.id.menuButton).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        // Clicks the first entry of the popup menu opened by the playlist's menu button.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);

        List<String> queued = new ArrayList<>();
        // Each poll runs any pending DownloadService start, since the playlist may start the
        // service more than once, until three requests exist.
        waitFor("three downloads", () -> {
            if (shadowOf(app).peekNextStartedService() != null) runStartedService();
            return downloads().getRequestCount() == 3;
        });
        // Reads requests 1 to 3, then sorts their paths so the order of queueing does not matter.
        for (long id = 1; id <= 3; id++) queued.add(((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(id))).getUri().getPath());
        Collections.sort(queued);
        assertEquals(Arrays.asList("/a/1001.mp3", "/a/1005.mp3", "/a/1012.mp3"), queued);
    }
}
