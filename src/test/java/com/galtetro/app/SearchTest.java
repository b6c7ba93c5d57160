/*
 * Tests search: the most searched terms, the result tabs that show a count for each kind, paging
 * of audio results, filters, and a query that matches nothing. The tabs helper blocks until the
 * tabs fragment for a given query, not the previous one, is in place and its count labels are
 * shown. After that, the AudioSearch, PodcastSearch and RadioSearch tables are read as what each
 * tab lists. choose is shared with ExploreTest for picking an item in any MaterialDialog.
 */
package com.galtetro.app;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.model.AudioSearch;
import com.galtetro.app.model.PodcastSearch;
import com.galtetro.app.model.RadioSearch;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.search.MostSearchedFragment;
import com.galtetro.app.ui.search.SearchAudioFragment;
import com.galtetro.app.ui.search.SearchFragment;
import com.galtetro.app.ui.search.SearchPodcastFragment;
import com.galtetro.app.ui.search.SearchRadioFragment;
import com.galtetro.app.ui.search.SearchTabsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search with most searched terms, tabs with counts, paging and filters. */
public class SearchTest extends AppTestBase {

    /**
     * Returns the first child fragment of the given type, or null. A null entry in the fragment
     * list is skipped, because isInstance is false for null.
     */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The audio titles the audio tab lists, in order. */
    static List<String> audioTitles() {
        List<String> titles = new ArrayList<>();
        // _id ascending gives the order in which rows were stored, which here is the page order
        // and, within a page, the server's order.
        for (Object o : new Select().from(AudioSearch.class).orderBy("_id ASC").execute()) titles.add(((AudioSearch) o).getAudio().getTitle());
        return titles;
    }

    /** Picks an item of the dialog the app shows and presses its positive button. */
    static void choose(MainActivity main, int item) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Settling first lets the dialog's list lay out its children, because getChildAt returns
        // only laid-out rows. The item is passed as both position and id, which matches the child
        // index only while the list has no headers and is not scrolled.
        DrawerTest.settle(main);
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The tabs of this query, once their counts are in. */
    static SearchTabsFragment tabs(MainActivity main, SearchFragment search, String text) throws Exception {
        // The arguments check rejects the tabs fragment left from an earlier query until the new
        // one, built for this text, has taken its place.
        waitFor("the tabs", () -> search.getChildFragmentManager().findFragmentById(R.id.search_content) instanceof SearchTabsFragment
                && text.equals(search.getChildFragmentManager().findFragmentById(R.id.search_content).getArguments().getString("search")));
        SearchTabsFragment tabs = (SearchTabsFragment) search.getChildFragmentManager().findFragmentById(R.id.search_content);
        // The tab strip stays empty until the counts arrive, so any visible text means they are
        // in.
        waitFor("the counts", () -> !visibleTexts(tabs.getView().findViewById(R.id.tabs)).isEmpty());
        DrawerTest.settle(main);
        return tabs;
    }

    static int rows(Class<? extends com.activeandroid.Model> table) {
        return new Select().from(table).execute().size();
    }

    @Test
    public void searchListsTheServersMatchesInTabs() throws Exception {
        MainActivity main = DrawerTest.logInAsAna();
        DrawerTest.menu(main, main.getString(R.string.menu_search));
        SearchFragment search = (SearchFragment) DrawerTest.content(main);
        waitFor("most searched", () -> child(search, MostSearchedFragment.class) != null && child(search, MostSearchedFragment.class).getListAdapter().getCount() > 0);
        DrawerTest.settle(main);
        MostSearchedFragment most = child(search, MostSearchedFragment.class);
        assertTrue(visibleTexts(most.getView()).containsAll(Arrays.asList("football", "history", "news")));

        // A most searched term opens the three tabs with the server's counts and matches.
        ListView terms = most.getListView();
        // Index 2 among the terms, shifted by the headers; getChildAt with that value assumes the
        // list is unscrolled, so child and position agree.
        int news = 2 + terms.getHeaderViewsCount();
        assertEquals(Arrays.asList("news"), visibleTexts(terms.getChildAt(news)));
        terms.performItemClick(terms.getChildAt(news), news, terms.getItemIdAtPosition(news));
        SearchTabsFragment tabs = tabs(main, search, "news");
        waitFor("the radios", () -> rows(RadioSearch.class) == 2);
        DrawerTest.settle(main);
        // The strip's texts alternate label and count. Audio and podcast counts must match the
        // rows stored, and radios must be exactly 2.
        assertEquals(Arrays.asList("Audios", "" + rows(AudioSearch.class), "Podcasts", "" + rows(PodcastSearch.class), "Radios", "2"),
                visibleTexts(tabs.getView().findViewById(R.id.tabs)));

        // A typed query: 19 audios come in two pages as the list reaches its end.
        EditText field = (EditText) search.getView().getRootView().findViewById(R.id.search_bar);
        field.setText("the");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tabs = tabs(main, search, "the");
        assertEquals(Arrays.asList("Audios", "19", "Podcasts", "6", "Radios", "0"), visibleTexts(tabs.getView().findViewById(R.id.tabs)));
        // A person scrolls to the end of the list until the second page is there, then back to the top.
        SearchAudioFragment audios = child(tabs, SearchAudioFragment.class);
        // Each check scrolls to the last row, which makes the list fetch its next page, until all
        // 19 audios are stored.
        waitFor("both pages", () -> { audios.getListView().setSelection(audios.getListView().getCount() - 1); return audioTitles().size() == 19; });
        audios.getListView().setSelection(0);
        DrawerTest.settle(main);
        assertEquals("Pirates of the Caribbean, the real story", audioTitles().get(0));

        // Filters: order by recent, then at most 10 minutes, then a subcategory.
        audios.getListView().findViewById(R.id.show_filter).performClick();
        audios.getListView().findViewById(R.id.order_label).performClick();
        choose(main, 1);
        // Order item 1 puts the most recent first; the size check avoids calling get(0) on an
        // empty list while results are being replaced.
        waitFor("recent first", () -> { List<String> t = audioTitles(); return t.size() > 0 && t.get(0).equals("Markets open higher after the rate decision"); });
        audios.getListView().findViewById(R.id.duration).performClick();
        choose(main, 1);
        waitFor("short ones", () -> audioTitles().equals(Arrays.asList("Lesson 2: at the restaurant")));
        audios.getListView().findViewById(R.id.duration).performClick();
        // Duration item 0 removes the limit again before the subcategory filter is applied.
        choose(main, 0);
        audios.getListView().findViewById(R.id.subcategory).performClick();
        // choose taps child 2, so the wait needs more than two subcategories in the dialog.
        waitFor("the categories", () -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() > 2);
        choose(main, 2);
        waitFor("one subcategory", () -> audioTitles().equals(Arrays.asList("Best of the season")));

        // No match: zero counts, no rows, no loading row.
        field.setText("zzyzx");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tabs = tabs(main, search, "zzyzx");
        assertEquals(Arrays.asList("Audios", "0", "Podcasts", "0", "Radios", "0"), visibleTexts(tabs.getView().findViewById(R.id.tabs)));
        // The podcast tab is looked up through the current search_content fragment, so it is the
        // one built for this query.
        waitFor("the empty lists", () -> child(search.getChildFragmentManager().findFragmentById(R.id.search_content), SearchPodcastFragment.class)
                .getView().findViewById(R.id.emptyViewLayout).getVisibility() == View.GONE);
        assertEquals(0, rows(AudioSearch.class) + rows(PodcastSearch.class) + rows(RadioSearch.class));
        ListView none = child(tabs, SearchAudioFragment.class).getListView();
        // Without results there is no next page, so the list must drop its loading footer.
        waitFor("no loading row", () -> none.getFooterViewsCount() == 0);
    }
}
