/*
 * Drives the Settings screen the way a user would. openSettings goes from LoginMainActivity to
 * MainActivity, opens the left drawer, clicks its fifth group and takes the SettingsActivity that
 * starts; clickPreference clicks the row of a preference found by its key. The tests cover the
 * registered and anonymous variants and logout. They also cover the Wi-Fi-only option restarting a
 * waiting download through DownloadService, and saving favourite topics in
 * FavouriteCategoriesActivity and reading them back. The last two tests cover the download folder
 * chosen in the app's file explorer or in the system folder picker.
 */
package com.galtetro.app.settings;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.galtetro.app.AppTestBase;
import com.galtetro.app.R;
import com.galtetro.app.adapters.CategoryAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.downloader.DownloadService;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.filexplorer.FileExplorerActivity;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.settings.FavouriteCategoriesActivity;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.ui.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /** Draws a second of frames, as the display would, so the drawer's slide runs to its end. */
    static void frames(DrawerLayout drawer) {
        // 60 steps of 16 ms come to 960 ms, about one second at 60 frames per second.
        // computeScroll is called on each step to move the drawer's slide forward.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** From the start (logged in), opens Settings through the drawer of MainActivity. */
    static SettingsActivity openSettings() throws Exception {
        // Callers must already have a session, registered or anonymous. Otherwise the next screen
        // would not be MainActivity and the cast would fail.
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        MainActivity main = (MainActivity) startNext();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        // The drawer has to finish sliding open before its list is clicked.
        frames(drawer);
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // Group index 4 is the fifth group. The packed group position is converted to the flat row
        // index that the ListView click expects, and the view argument is null because only the
        // position is used.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4)), 0);
        // Running the looper again lets the work posted by the click take place before the started
        // activity is read.
        frames(drawer);
        return (SettingsActivity) startNext();
    }

    static SettingsFragment fragment(Activity settings) {
        return (SettingsFragment) ((SettingsActivity) settings).getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
    }

    /** Clicks the row of the preference with this key in the settings list. */
    static void clickPreference(SettingsFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                // The row view is built for the click, and the row index is passed as the id.
                // Idling the main looper runs whatever the click posted before the caller goes on
                // to check.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // This is reached, for example, for LogoutPref when the user is anonymous.
        fail("no preference " + key);
    }

    @Test
    public void registeredUserSeesTheSettingsWithLogout() throws Exception {
        logIn("ana@example.com", "ana12345");
        SettingsActivity settings = openSettings();
        assertTrue(visibleTexts(settings.getWindow().getDecorView()).contains("Descargar solo con Wi-Fi"));
        // The logout summary names the email of the logged-in user.
        assertEquals("Sesión iniciada como ana@example.com", fragment(settings).findPreference("LogoutPref").getSummary().toString());
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheLogin() throws Exception {
        logIn("ana@example.com", "ana12345");
        SettingsActivity settings = openSettings();
        clickPreference(fragment(settings), "LogoutPref");
        assertTrue(settings.isFinishing());
        // Logout leaves no positive session id, and the settings screen finishes in favour of the
        // login screen.
        assertFalse(new UserPreferences(settings).getSession() > 0);
        assertEquals(LoginMainActivity.class, startNext().getClass());
    }

    @Test
    public void anonymousUserSeesTheAnonymousSettings() throws Exception {
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        login.findViewById(R.id.anonymousRegister).performClick();
        waitFor("the anonymous session", () -> new UserPreferences(RuntimeEnvironment.getApplication()).isAnonymous());
        // Anonymous sign-up also starts the onboarding screen. It is removed from the queue here,
        // or the startNext inside openSettings would read it first.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // onboarding
        SettingsActivity settings = openSettings();
        assertNotNull(fragment(settings).findPreference("favourite_topics_key"));
        assertNull(fragment(settings).findPreference("LogoutPref"));
    }

    @Test
    public void wifiOnlyOptionRestartsTheWaitingDownloads() throws Exception {
        logIn("ana@example.com", "ana12345");
        // A downloading audio and its AudioDownload row, which holds a real queue id from the
        // DownloadManager, give the settings code a waiting download to restart.
        Audio audio = new Audio();
        audio.setId(1001L);
        audio.setTitle("Markets open higher after the rate decision");
        audio.setStatus(Audio.Status.DOWNLOADING);
        audio.save();
        AudioDownload download = new AudioDownload();
        download.setAudio(audio);
        download.setQueueid(((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class))
                .enqueue(new DownloadManager.Request(android.net.Uri.parse("http://audios.example/1001.mp3"))));
        download.save();

        SettingsFragment fragment = fragment(openSettings());
        CheckBoxPreference wifi = (CheckBoxPreference) fragment.findPreference("DownloadPref");
        // A disabled preference ignores clicks, so the test waits for the download rows to load
        // before clicking.
        waitFor("the download rows", wifi::isEnabled);
        clickPreference(fragment, "DownloadPref");

        assertTrue(wifi.isChecked());
        assertTrue(new UserPreferences(RuntimeEnvironment.getApplication()).getWifiDownload());
        // The array serves as an out-parameter because the lambda can only capture variables that
        // are effectively final.
        Intent[] started = new Intent[1];
        waitFor("the download restarted", () -> nextDownloadService(started));
        assertEquals(1001L, (long) ((Audio) started[0].getParcelableExtra(DownloadService.EXTRA_AUDIO)).getId());
    }

    private static boolean nextDownloadService(Intent[] into) {
        // Each call removes the started-service intents it reads, so intents for other services
        // are discarded, and it returns false once the queue is empty.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(i.getComponent().getClassName())) {
                into[0] = i;
                return true;
            }
        }
        return false;
    }

    @Test
    public void favouriteTopicsAreSavedAsSuggestionSources() throws Exception {
        logIn("ana@example.com", "ana12345");
        SettingsFragment fragment = fragment(openSettings());
        jobs().stop(); // the server answers once the screen is up, as over a real network
        clickPreference(fragment, "favourite_topics_key");
        FavouriteCategoriesActivity topics = (FavouriteCategoriesActivity) startNext();
        jobs().start();
        CategoryAdapter adapter = topicsAdapter(topics);
        // The topics are loaded only after the job manager is restarted.
        waitFor("ana\'s topics", () -> adapter.getOriginalCategories().size() == 5);

        click(topics, adapter, 5L);   // Pop & rock off
        click(topics, adapter, 3L);   // Current affairs on
        shadowOf(topics).clickMenuItem(R.id.save);
        // Saving finishes the activity once the request completes, which is why the test waits on
        // isFinishing.
        waitFor("the topics saved", topics::isFinishing);

        jobs().stop();
        // A fresh activity loads the topics again from the server, so the check reads what was
        // saved rather than the state of the old screen.
        FavouriteCategoriesActivity again = Robolectric.buildActivity(FavouriteCategoriesActivity.class).setup().get();
        jobs().start();
        CategoryAdapter reloaded = topicsAdapter(again);
        waitFor("the saved topics", () -> reloaded.getOriginalCategories().size() == 5);
        // Turning topic 5 off and topic 3 on leaves five topics, so the saved list is the earlier
        // one without 5 and with 3.
        assertEquals(java.util.Arrays.asList(3L, 4L, 27L, 31L, 51L), ids(reloaded.getOriginalCategories()));
    }

    private static GaltetroJobManager jobs() {
        return GaltetroJobManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static CategoryAdapter topicsAdapter(FavouriteCategoriesActivity topics) {
        return (CategoryAdapter) ((ListView) topics.findViewById(android.R.id.list)).getAdapter();
    }

    private static void click(Activity topics, CategoryAdapter adapter, long id) {
        ListView list = (ListView) topics.findViewById(android.R.id.list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only a row whose id matches and that has no subcategories counts, so a parent group
            // with the same id is skipped. The row's categoryName CheckBox is then clicked.
            if (adapter.getItemId(i) == id && adapter.getItem(i).getSubCategories() == null) {
                View row = adapter.getView(i, null, list);
                ((CheckBox) row.findViewById(R.id.categoryName)).performClick();
                return;
            }
        }
        fail("no topic " + id);
    }

    private static List<Long> ids(List<Category> categories) {
        List<Long> ids = new ArrayList<>();
        for (Category c : categories) ids.add(c.getId());
        // The ids are sorted so the check does not depend on the order the server returns them in.
        java.util.Collections.sort(ids);
        return ids;
    }

    @Test
    public void downloadFolderChosenInTheExplorerShowsInSettings() throws Exception {
        logIn("ana@example.com", "ana12345");
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Podcasts");
        assertTrue(folder.mkdirs());
        // The saved folder points at a subfolder that does not exist. The expected summary is the
        // existing parent, in canonical form, after the explorer's choose button is clicked.
        new UserPreferences(RuntimeEnvironment.getApplication()).setDownloadFolder(folder.getPath() + "/missing");
        ActivityController<FileExplorerActivity> explorer = Robolectric.buildActivity(FileExplorerActivity.class).setup();
        explorer.get().findViewById(R.id.file_explorer_choose).performClick();
        assertTrue(explorer.get().isFinishing());

        SettingsFragment fragment = fragment(openSettings());
        assertEquals(folder.getCanonicalPath(), fragment.findPreference("download_folder").getSummary().toString());
    }

    @Test
    public void folderPickedInTheSystemPickerIsStoredAndShown() throws Exception {
        logIn("ana@example.com", "ana12345");
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = fragment(settings);
        clickPreference(fragment, "download_folder");
        // The preference opens the system folder picker (ACTION_OPEN_DOCUMENT_TREE) and waits for
        // its result.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // This is the tree URI for primary:Podcasts with read and write grants, and it is expected
        // to be stored as the canonical path of Podcasts under external storage.
        Intent picked = new Intent().setData(android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APodcasts"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
        String folder = new File(android.os.Environment.getExternalStorageDirectory(), "Podcasts").getCanonicalPath();
        assertEquals(folder, new UserPreferences(settings).getDownloadFolder());
        // A new SettingsActivity shows the same path, which shows that the path was saved and not
        // only shown on the fragment that was already open.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(folder, fragment(again).findPreference("download_folder").getSummary().toString());
    }
}
