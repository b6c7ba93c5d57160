/*
 * Covers the radio flow end to end: category grid, a category's radio list, playback through
 * PlayerService, switching radios after a pause, related radios, favourites on the server, the
 * Wi-Fi-only prompt, and car mode. Robolectric records service start requests but does not run
 * them, so after each action that may start playback the test calls startServices. It then waits
 * on PlayerService's static player state. Each of the two stream URLs is registered with
 * ShadowMediaPlayer before anything plays. favourites reads the server's list directly, so like
 * and unlike are checked where they end up rather than on screen.
 */
package com.galtetro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioRelated;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.player.PlaylistFragment;
import com.galtetro.app.ui.radio.RadioCategoriesFragment;
import com.galtetro.app.ui.radio.RadioCarModeActivity;
import com.galtetro.app.ui.radio.RadioListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio categories, a category's radios, the radio player, favourites and car mode. */
public class RadioTest extends AppTestBase {

    /** Starts the service the app asked the host for, as Android does. */
    static void startServices() {
        // Drains every queued start-service intent. For each one it builds a new PlayerService and
        // runs create and then startCommand with flags 0 and start id 1. The loop ends when the
        // shadow returns null. Player state is read from PlayerService statics, so it carries over
        // between these instances.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null; i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
            Robolectric.buildService(PlayerService.class, i).create().startCommand(0, 1);
    }

    /** The user's favourite radios as the server has them. */
    static String favourites(MainActivity main) throws Exception {
        // The request uses the stored session, so the list is that of the logged-in user.
        URL url = new URL("http://api.galtetro.com/1-1/?function=getFavouriteRadios&format=json&session=" + new UserPreferences(main).getSession());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next returns the whole body
            // as one string; an empty body would throw NoSuchElementException. The try block
            // closes the scanner and, with it, the response stream.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Taps the shown row of the list that holds this title. */
    static void click(ListView list, String title) {
        // Only laid-out children are searched, and the last row whose texts include the title is
        // used. The adapter position is the first visible position plus that child index, and the
        // item id comes from the adapter at that position.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) if (visibleTexts(list.getChildAt(i)).contains(title)) row = i;
        int pos = list.getFirstVisiblePosition() + row;
        list.performItemClick(list.getChildAt(row), pos, list.getItemIdAtPosition(pos));
    }

    @Test
    public void aRadioPlaysFromItsCategoryAndBecomesAFavourite() throws Exception {
        // Registers each stream with a one-hour duration (3600000 ms) and no preparation delay, so
        // the shadowed MediaPlayer can prepare these sources at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.audio-host.example/jazz.mp3"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.audio-host.example/r5.mp3"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity main = DrawerTest.logInAsAna();
        DrawerTest.menu(main, main.getString(R.string.menu_explore));
        DrawerTest.expand(main, main.getString(R.string.menu_explore));
        DrawerTest.menu(main, main.getString(R.string.explore_tab_radio));
        RadioCategoriesFragment categories = (RadioCategoriesFragment) DrawerTest.currentTab(DrawerTest.content(main));
        RecyclerView grid = (RecyclerView) categories.getView().findViewById(R.id.categoriesList);
        // The null check keeps the wait from throwing before the fragment's view is there; the
        // test then needs exactly 4 categories.
        waitFor("the categories", () -> grid != null && grid.getAdapter().getItemCount() == 4);
        DrawerTest.settle(main);
        assertTrue(visibleTexts(categories.getView()).containsAll(Arrays.asList("News", "Music", "Sports", "Hits FM")));
        View music = null;
        for (int i = 0; i < grid.getChildCount(); i++) if (visibleTexts(grid.getChildAt(i)).contains("Music")) music = grid.getChildAt(i);
        music.findViewById(R.id.categoryImage).performClick();
        DrawerTest.settle(main);
        RadioListFragment radios = null;
        // The radio list is found by scanning the activity's fragments; if several match, the last
        // one is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof RadioListFragment) radios = (RadioListFragment) f;
        ListView list = radios.getListView();
        // Counts only data rows by taking headers and footers out of the adapter count.
        waitFor("the radios", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 3);
        DrawerTest.settle(main);
        assertEquals(Arrays.asList("Hits FM", "Jazz Lounge", "Classic Waves"), visibleTexts(list));
        click(list, "Jazz Lounge");
        startServices();
        waitFor("the stream playing", () -> PlayerService.getPlayerState() == PlayerState.PLAYING);
        assertEquals("http://stream.audio-host.example/jazz.mp3", ((Radio) PlayerService.getCurrentTrack()).getFile());
        DrawerTest.settle(main);

        // Paused, then another radio chosen from the list: that radio plays, not the paused one.
        for (String title : new String[]{"Classic Waves", "Jazz Lounge"}) {
            // Pausing through PlayerManager also queues a service start, so startServices must run
            // before the paused state can show up.
            PlayerManager.getInstance(main).pause((Radio) PlayerService.getCurrentTrack());
            startServices();
            waitFor("paused", () -> PlayerService.getPlayerState() == PlayerState.PAUSE);
            click(list, title);
            startServices();
            waitFor(title + " playing", () -> PlayerService.getPlayerState() == PlayerState.PLAYING
                    && title.equals(((Radio) PlayerService.getCurrentTrack()).getTitle()));
        }

        // The player shows the radio and its related radios (the category's, from the server).
        PlaylistFragment player = (PlaylistFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PLAYER_TAG);
        assertTrue(visibleTexts(player.getView()).contains("Jazz Lounge"));
        // Three RadioRelated rows are expected, the same count as the category's radios listed
        // earlier.
        waitFor("the related radios", () -> new Select().from(RadioRelated.class).execute().size() == 3);
        ListView related = player.getListView();
        // Each check scrolls the related list to its end and settles it, because Classic Waves may
        // only be laid out near the bottom.
        waitFor("Classic Waves among the related radios", () -> {
            related.setSelection(related.getCount() - 1);
            DrawerTest.settle(main);
            return visibleTexts(related).contains("Classic Waves");
        });

        // Favourite on, then off: the server's list changes.
        player.getView().findViewById(R.id.likes_layout).performClick();
        // The raw JSON body is searched for the id field of the radio now in the player, which the
        // loop below checks is id 4.
        waitFor("a favourite", () -> favourites(main).contains("\"id\":4"));
        DrawerTest.settle(main);
        player.getView().findViewById(R.id.likes_layout).performClick();
        waitFor("no favourite", () -> !favourites(main).contains("\"id\":4"));
        DrawerTest.settle(main);

        // On mobile data, listening on Wi-Fi only: the app asks first, "Sí" plays the radio, and play/pause goes on.
        new UserPreferences(main).setListenWifi(true);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        View play = player.getView().findViewById(R.id.player_button);
        // The expected states in order: play stops the playing radio; play again asks
        // (LISTEN_WIFI); the dialog's positive button plays; play stops it; play asks again. Every
        // step must keep track id 4.
        for (PlayerState state : new PlayerState[]{PlayerState.STOP, PlayerState.LISTEN_WIFI, PlayerState.PLAYING, PlayerState.STOP, PlayerState.LISTEN_WIFI}) {
            if (state == PlayerState.PLAYING) ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            else play.performClick();
            startServices();
            waitFor(state.name(), () -> PlayerService.getPlayerState() == state);
            assertEquals(4L, (long) PlayerService.getCurrentTrack().getId());
        }
        // The last step ends in LISTEN_WIFI, so its question dialog must still be on screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Car mode.
        player.getView().findViewById(R.id.car_mode_button).performClick();
        // startNext returns the activity the app asked to start; car mode must show the radio's
        // title and its category.
        Activity car = startNext();
        assertEquals(RadioCarModeActivity.class, car.getClass());
        assertTrue(visibleTexts(car.getWindow().getDecorView()).containsAll(Arrays.asList("Jazz Lounge", "Music")));
    }
}
