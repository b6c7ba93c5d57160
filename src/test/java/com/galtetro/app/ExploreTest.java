/*
 * Drives the Explore screen the way a user would and checks what it shows. It goes from the
 * category grid into one category's audio list, then narrows that list with date, duration and
 * genre filters. After each filter it compares the AudioCategory table with the expected titles,
 * so the stored rows are treated as what the list shows. It then points HTTP traffic at a local
 * server that fails every request, and checks that a failing subcategory produces exactly one
 * error dialog. The filter and titles helpers are shared with other tests through their
 * package-private static access.
 */
package com.galtetro.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.model.AudioCategory;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.explore.ExploreCategoriesFragment;
import com.galtetro.app.ui.explore.ExploreSubcategoriesFragment;

import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Explore's categories and a category's audios with filters. */
public class ExploreTest extends AppTestBase {

    /**
     * Reads every stored AudioCategory row and maps it to its audio's title. Ordering by _id
     * ascending yields insertion order, which is the order the server sent. The cast is needed
     * because execute returns an untyped list here.
     */
    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Object o : new Select().from(AudioCategory.class).orderBy("_id ASC").execute()) titles.add(((AudioCategory) o).getAudio().getTitle());
        return titles;
    }

    /**
     * Opens one filter dialog from the header and picks an item through SearchTest.choose. It then
     * waits until the stored titles equal expected exactly, in order and in count. A list that is
     * only a superset or in another order keeps it waiting. Arrays.toString(expected) names the
     * wait.
     */
    static void filter(MainActivity main, View header, int button, int item, String... expected) throws Exception {
        header.findViewById(button).performClick();
        SearchTest.choose(main, item);
        waitFor(Arrays.toString(expected), () -> titles().equals(Arrays.asList(expected)));
    }

    @Test
    public void aCategoryListsItsAudiosWithFilters() throws Exception {
        MainActivity main = DrawerTest.logInAsAna();
        DrawerTest.menu(main, main.getString(R.string.menu_explore));
        ExploreCategoriesFragment categories = (ExploreCategoriesFragment) DrawerTest.currentTab(DrawerTest.content(main));
        RecyclerView grid = (RecyclerView) categories.getView().findViewById(R.id.categoriesList);
        // The adapter count covers all 12 categories, but the loop below only sees laid-out
        // children, so the sports tile must be on screen. If the text matches several tiles, the
        // last one found wins.
        assertEquals(12, grid.getAdapter().getItemCount());
        View sports = null;
        for (int i = 0; i < grid.getChildCount(); i++) if (visibleTexts(grid.getChildAt(i)).contains(main.getString(R.string.cat_sports))) sports = grid.getChildAt(i);
        sports.findViewById(R.id.categoryImage).performClick();
        DrawerTest.settle(main);

        // The category's audios from the server, newest first; then date, duration and genre filters.
        ExploreSubcategoriesFragment list = (ExploreSubcategoriesFragment) DrawerTest.content(main);
        // Six titles in this order; the filter steps below are all measured against this full
        // list.
        waitFor("the audios", () -> titles().equals(Arrays.asList("Derby preview and predictions", "Playoff race heats up",
                "Transfer window round-up", "Interview with the champions' coach", "A conversation with a rookie", "The greatest comebacks")));
        // The filter controls are looked up through the list view, because they live in its header
        // rather than in the fragment's own layout.
        View header = list.getListView();
        header.findViewById(R.id.buttonFilter).performClick();
        // Date item 2 keeps the three newest audios; duration item 2 narrows them to one. Duration
        // item 0 brings back the three, and date item 0 brings back all six, so item 0 clears the
        // filter in both dialogs.
        filter(main, header, R.id.date, 2, "Derby preview and predictions", "Playoff race heats up", "Transfer window round-up");
        filter(main, header, R.id.duration, 2, "Transfer window round-up");
        filter(main, header, R.id.duration, 0, "Derby preview and predictions", "Playoff race heats up", "Transfer window round-up");
        filter(main, header, R.id.date, 0, "Derby preview and predictions", "Playoff race heats up",
                "Transfer window round-up", "Interview with the champions' coach", "A conversation with a rookie", "The greatest comebacks");
        assertEquals(View.VISIBLE, header.findViewById(R.id.gender).getVisibility());
        header.findViewById(R.id.gender).performClick();
        // The genre dialog's items come from a request, so the test waits for all 9 before
        // picking; choose taps child 1, which must already be laid out.
        waitFor("the genres", () -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 9);
        SearchTest.choose(main, 1);
        waitFor("the interviews", () -> titles().equals(Arrays.asList("Interview with the champions' coach", "A conversation with a rookie")));

        // A subcategory whose audios the server fails to give: one error, from its own screen, not also from the category under it.
        jobsDone();
        // Port 0 lets the system pick a free port on loopback. Every path answers 500 with no
        // body, since -1 means no response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        failing.start();
        // Setting http.proxyPort sends proxied HTTP requests to the failing server from now on.
        // evictAll drops pooled OkHttp connections, so none to the old proxy are reused.
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        ConnectionPool.getDefault().evictAll();
        ViewGroup chips = (ViewGroup) header.findViewById(R.id.subcategoriesList);
        for (int i = 0; i < chips.getChildCount(); i++) if (visibleTexts(chips.getChildAt(i)).contains(main.getString(R.string.cat_football))) chips.getChildAt(i).performClick();
        String error = main.getString(R.string.error_dialog_title);
        waitFor("the error", () -> AccountTest.shownDialogsTitled(error) > 0);
        failing.stop(0);
        // Checked after the server is stopped: a single dialog shows that the failure was reported
        // once, by the subcategory's screen only.
        assertEquals(1, AccountTest.shownDialogsTitled(error));
    }
}
