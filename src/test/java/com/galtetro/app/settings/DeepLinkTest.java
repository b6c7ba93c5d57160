/*
 * Checks how a web link handed to OpenUrlActivity becomes a screen of MainActivity. The open
 * helper sends a VIEW intent through OpenUrlActivity, takes the intent it started, asserts that it
 * targets MainActivity and builds MainActivity from it, so each case goes through the same
 * hand-off a device would. The logged-in test follows one link of each kind (audio, podcast,
 * playlist, search and a user's favourites) and checks the fragment shown and the id or query in
 * its arguments. The logged-out test checks that the podcast id is kept on the application and
 * that the login screen opens next.
 */
package com.galtetro.app.settings;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.galtetro.app.AppTestBase;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.OpenUrlActivity;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.myGaltetro.FavouritesAudiosListFragment;
import com.galtetro.app.ui.myGaltetro.PlaylistAudiosFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.ui.search.SearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkTest extends AppTestBase {

    /** Opens the link as a browser does, then starts the screen the app asks for. */
    private static ActivityController<MainActivity> open(String page) {
        // Every link shares this host, so a case only supplies the page name, such as
        // "football_sb_1.html".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audioapp.example/" + page));
        Robolectric.buildActivity(OpenUrlActivity.class, link).setup();
        // getNextStartedActivity removes the intent it returns, so each call to open takes only
        // the intent that its own OpenUrlActivity started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // If OpenUrlActivity started some other screen, the test fails here rather than later in
        // an unrelated fragment check.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    private static Fragment content(MainActivity main) {
        // Page screens are expected in content_frame; the result is null until a fragment has been
        // placed there, which is why callers wrap it in waitFor.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void linksOpenTheirScreensWhenLoggedIn() throws Exception {
        logIn("ana@example.com", "ana12345");
        // logIn can leave started intents queued, and open would read the first of them, so the
        // queue is emptied before the first link.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // The audio id 1001 follows "_rf_" and is followed by "_1", and the dialog is expected
        // under the tag "1001".
        ActivityController<MainActivity> audio = open("markets-open-higher_rf_1001_1.html");
        waitFor("the audio dialog", () -> audio.get().getSupportFragmentManager().findFragmentByTag("1001") instanceof ContentDialogFragment);
        // Each MainActivity is taken through pause, stop and destroy before the next link, so only
        // one of them is alive at a time.
        audio.pause().stop().destroy();

        // A link whose id has no underscore after it names nothing to open.
        Robolectric.buildActivity(OpenUrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audioapp.example/markets-open-higher_rf_1001.html"))).setup();
        // Null also shows that a link it cannot read does not fall back to starting MainActivity
        // on some default page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The segment after "_sq_" is "f1106", and the test expects the "podcast" argument to hold
        // a Podcast with id 106.
        ActivityController<MainActivity> podcast = open("morning-briefing_sq_f1106_1.html");
        waitFor("the podcast page", () -> content(podcast.get()) instanceof AudioPodcastListFragment);
        assertEquals(106L, (long) ((Podcast) content(podcast.get()).getArguments().getParcelable("podcast")).getId());
        podcast.pause().stop().destroy();

        // The id 301 after "_bk_list_" is expected back as the id of the "playlist" argument.
        ActivityController<MainActivity> playlist = open("staff-picks_bk_list_301_1.html");
        waitFor("the playlist", () -> content(playlist.get()) instanceof PlaylistAudiosFragment);
        assertEquals(301L, (long) ((AudioPlaylist) content(playlist.get()).getArguments().getParcelable("playlist")).getId());
        playlist.pause().stop().destroy();

        // The query "football" is the text in front of "_sb_", and it arrives under
        // SearchFragment.SEARCH_QUERY.
        ActivityController<MainActivity> search = open("football_sb_1.html");
        waitFor("the search", () -> content(search.get()) instanceof SearchFragment);
        assertEquals("football", content(search.get()).getArguments().getString(SearchFragment.SEARCH_QUERY));
        search.pause().stop().destroy();

        // The link carries the name "ana" and the id 1001, but only the id reaches the fragment,
        // under USER_ID_ARG.
        ActivityController<MainActivity> favourites = open("ana_ak_1001_1.html");
        waitFor("ana's favourites", () -> content(favourites.get()) instanceof FavouritesAudiosListFragment);
        assertEquals(1001L, content(favourites.get()).getArguments().getLong(FavouritesAudiosListFragment.USER_ID_ARG));
        favourites.pause().stop().destroy();
    }

    @Test
    public void loggedOutLinkIsKeptAndOpensTheLoginScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audioapp.example/morning-briefing_sq_f1106_1.html"));
        Robolectric.buildActivity(OpenUrlActivity.class, link).setup();
        // The podcast id is kept as the string "106" on the application, so it is still available
        // after the user logs in.
        assertEquals("106", ((GaltetroApplication) RuntimeEnvironment.getApplication()).getPodcastFromLink());
        GaltetroJobManager jobs = GaltetroJobManager.getInstance(RuntimeEnvironment.getApplication());
        jobs.stop(); // the server answers once the screen is up, as over a real network
        // With nobody logged in, the screen that opens next is the login screen, not MainActivity.
        assertEquals(LoginMainActivity.class, startNext().getClass());
        jobs.start();
        // Once the job manager runs again, the test ends only when UserPreferences reports an
        // anonymous session.
        waitFor("the anonymous session", () -> new UserPreferences(RuntimeEnvironment.getApplication()).isAnonymous());
    }
}
