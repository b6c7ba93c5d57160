/*
 * Checks the favourites screens: the logged-in user's own liked audios reached from the playlists
 * tab, then a second user's favourites opened through a shared link. The second user logs in and
 * likes audios by calling the backend directly, so the app sees only the server's data. The link
 * goes through OpenUrlActivity, and the test carries on in the MainActivity that it starts.
 */
package com.galtetro.app.mycontent;

import android.content.Intent;
import android.net.Uri;

import com.galtetro.app.R;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.OpenUrlActivity;
import com.galtetro.app.ui.myGaltetro.FavouritesAudiosListFragment;
import com.galtetro.app.ui.myGaltetro.MyPlaylistsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.*;

public class FavouritesTest extends MyContentTestBase {

    @Test
    public void ownFavouritesFromTheListsAndAnotherUsersSharedList() throws Exception {
        MainActivity main = openMyContent(2);
        MyPlaylistsFragment lists = waitForTab(main, MyPlaylistsFragment.class);
        // Clicking before the shortcut has its listener would do nothing, so the test waits for
        // the listener first.
        waitFor("the favourites shortcut", () -> lists.getListView().findViewById(R.id.favouritesAudiosLayout).hasOnClickListeners());
        lists.getListView().findViewById(R.id.favouritesAudiosLayout).performClick();
        FavouritesAudiosListFragment own = waitForContent(main, FavouritesAudiosListFragment.class);
        waitFor("ana's likes", () -> titles(own.getListView()).size() == 2);
        assertEquals(Arrays.asList("Interview with the foreign minister", "Interview with the champions' coach"), titles(own.getListView()));
        assertFalse(visibleTexts(own.getView()).contains("Aún no te ha gustado ningún audio"));

        // bruno likes eleven audios; his shared link opens his list, whose first page holds the newest ten
        String bruno = ask(server.getPort(), "function=loginApp&email=bruno@example.com&pwd=bruno12345").replaceAll(".*\"session\":(\\d+).*", "$1");
        // Ten likes plus the one below make eleven, one more than the first page of ten can show.
        for (long id = 1001; id <= 1010; id++) ask(server.getPort(), "function=addToLike&audiolist=" + id + "&session=" + bruno);
        // This audio is liked last, so it is the newest like.
        ask(server.getPort(), "function=addToLike&audiolist=1017&session=" + bruno);
        Robolectric.buildActivity(OpenUrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audioapp.example/bruno_ak_1002_1.html"))).setup();
        // The test takes the activity that the link handler started.
        MainActivity opened = (MainActivity) startNext();
        FavouritesAudiosListFragment shared = waitForContent(opened, FavouritesAudiosListFragment.class);
        waitFor("bruno's first page", () -> titles(shared.getListView()).size() == 10 && titles(shared.getListView()).get(0).equals("Stand-up: family dinners"));
        // The title is the shared-favourites string, not the title of the user's own favourites.
        assertEquals(opened.getString(R.string.myGaltetro_favourites_shared), opened.getSupportActionBar().getTitle());
    }
}
