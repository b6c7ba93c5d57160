/*
 * Checks the Home screen after login: sections of suggestions filled from the server, and a
 * featured gallery. Both the stored tables and the adapter are checked, with three rows per
 * section shown out of four stored. Calling setSuggestionSource on the server and then refreshing
 * shows that a new section is fetched again. The last part expands a section with "view more" and
 * follows its other button into an explore list. lastRow scrolls a section's last row into view
 * before it is used, because ListView only keeps views for visible positions.
 */
package com.galtetro.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.galtetro.app.adapters.AudioSugestionAdapter;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.model.FeaturedGallery;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.explore.ExploreSubcategoriesFragment;
import com.galtetro.app.ui.home.HomeFragment;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Home's suggestion sections and featured gallery. */
public class HomeTest extends AppTestBase {

    /**
     * Counts adapter items whose section equals the given name. Items whose section is null are
     * skipped, because equals on a non-null name returns false for them.
     */
    static int rows(AudioSugestionAdapter adapter, String section) {
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) if (section.equals(adapter.getItem(i).getSection())) n++;
        return n;
    }

    /** The row view of the section's last shown suggestion, scrolled into sight. */
    static View lastRow(MainActivity main, ListView list, String section) {
        // The ListView wraps the suggestion adapter in a HeaderViewListAdapter, so it is unwrapped
        // to index data items without the header offset.
        AudioSugestionAdapter adapter = (AudioSugestionAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int last = -1;
        for (int i = 0; i < adapter.getCount(); i++) if (section.equals(adapter.getItem(i).getSection())) last = i;
        // Adapter index plus header count gives the ListView position. If no row matches, last
        // stays -1 and position points at the last header.
        int position = last + list.getHeaderViewsCount();
        list.setSelection(position);
        DrawerTest.settle(main);
        // Converts the position to a child index. For example, with 2 headers, a last Humor item
        // at 5 becomes position 7; if 6 is the first visible position, the row is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void homeShowsTheServersSuggestionsAndGallery() throws Exception {
        MainActivity main = DrawerTest.logInAsAna();
        HomeFragment home = (HomeFragment) DrawerTest.content(main);
        ListView list = (ListView) home.getView().findViewById(android.R.id.list);
        AudioSugestionAdapter adapter = (AudioSugestionAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits for the first section, which shows the suggestions have arrived; settle then lets
        // the list lay out before rows are counted.
        waitFor("suggestions", () -> rows(adapter, "Te sugerimos") > 0);
        DrawerTest.settle(main);
        // Tables filled from the server, three rows a section shown.
        assertEquals(4, new Select().from(AudioSuggestion.class).where("section=?", "Humor").execute().size());
        assertEquals(9, new Select().from(FeaturedGallery.class).execute().size());
        // The gallery sits outside the list's view tree, so it is found from the root view.
        RecyclerView gallery = (RecyclerView) home.getView().getRootView().findViewById(R.id.categoriesList);
        assertEquals(9, gallery.getAdapter().getItemCount());
        assertEquals(3, rows(adapter, "Humor"));
        assertTrue(visibleTexts(list).contains("TUS SUSCRIPCIONES"));

        // Pull to refresh asks the server again: a topic the user added elsewhere comes in.
        URL url = new URL("http://api.galtetro.com/1-1/?function=setSuggestionSource&format=json&id=14&session=" + new UserPreferences(main).getSession());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        home.onRefresh(); // what the SwipeRefreshLayout calls when the list is pulled
        waitFor("the new section", () -> rows(adapter, "Technology") > 0);

        // The fourth row of a section comes with "view more", then "view all" opens its list.
        View humor = lastRow(main, list, "Humor");
        assertEquals(View.VISIBLE, humor.findViewById(R.id.button_view_more).getVisibility());
        humor.findViewById(R.id.button_view_more).performClick();
        assertEquals(4, rows(adapter, "Humor"));
        // After expanding, the section's last row has changed, so it is looked up again before its
        // other button is pressed.
        lastRow(main, list, "Humor").findViewById(R.id.more_subscriptions).performClick();
        DrawerTest.settle(main);
        assertTrue(DrawerTest.content(main) instanceof ExploreSubcategoriesFragment);
    }
}
