/*
 * Checks the Explore ranking tab. It checks the full ranking of fifteen podcasts as two pages
 * load, the subscribed marks for the test user's two subscriptions, and one row's relative date.
 * It then uses the category filter dialog on one subcategory, then on a whole category, then
 * clears it. Rows are read from the adapter and from fresh row views built by it. The filter
 * dialog is found by its tag in the ranking fragment's child manager.
 */
package com.galtetro.app.catalog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.PodcastRanking;
import com.galtetro.app.ui.dialog.RankingFilterDialogFragment;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.myGaltetro.PodcastRankingFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PodcastRankingTest extends CatalogTestBase {

    /**
     * Expected ranking order. With 15 names, page 1 brings the first 10 and page 2 the remaining
     * 5.
     */
    static final List<String> ALL = Arrays.asList("Goal Line", "Morning Briefing", "Laugh Track", "Byte Size Tech",
            "History Uncovered", "Indie Rock Sessions", "Speak Spanish Daily", "Screen Talk", "Inside Politics", "Healthy Minds",
            "Startup Stories", "Courtside", "Wanderlust", "Midnight Mysteries", "Bedtime Tales");

    @Test
    public void rankingListsPodcastsMarksSubscriptionsAndFiltersByCategory() throws Exception {
        logInAna();
        openMenu(EXPLORE, RANKING);
        final ExplorePagerFragment explore = waitForFragment(ExplorePagerFragment.class);
        waitFor("the ranking tab", () -> explore.getViewPager().getCurrentItem() == RANKING);
        final PodcastRankingFragment ranking = find(explore.getChildFragmentManager(), PodcastRankingFragment.class);
        final ListView list = ranking.getListView();
        // page 1 (10 podcasts), then page 2 as the short list reaches its end
        waitFor("the ranking", () -> rows(list).equals(ALL));
        // ana's subscriptions (Laugh Track, History Uncovered) are marked
        waitFor("the marks", () -> "Suscrito al podcast".equals(mark(list, "Laugh Track")));
        assertEquals("Suscrito al podcast", mark(list, "History Uncovered"));
        assertEquals("Suscribirse al podcast", mark(list, "Goal Line"));
        // Goal Line's last episode came out 7 hours ago
        assertEquals("7 hours ago", row(list, "Goal Line").<TextView>findViewById(R.id.podcast_date).getText().toString());

        // filter: Sports > Football, then the whole of Sports
        pickFilter(ranking, 1, 0);
        waitFor("football's podcasts", () -> rows(list).equals(Arrays.asList("Goal Line")));
        // Child -1 selects the category itself, which widens the list to both sports podcasts.
        pickFilter(ranking, 1, -1);
        waitFor("sports' podcasts", () -> rows(list).equals(Arrays.asList("Goal Line", "Courtside")));

        // the positive button clears the filter
        ranking.getView().getRootView().findViewById(R.id.buttonFilter).performClick();
        waitFor("the filter dialog", () -> filterDialog(ranking) != null);
        filterDialog(ranking).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the filter cleared, all fifteen rows come back in their original order.
        waitFor("the whole ranking", () -> rows(list).equals(ALL));
    }

    /** Opens the filter dialog and clicks a child of a category group; -1 is the last child, the category itself. */
    private void pickFilter(PodcastRankingFragment ranking, int group, int child) throws Exception {
        // The filter button is looked up from the window's root view, not from the fragment's own
        // view.
        ranking.getView().getRootView().findViewById(R.id.buttonFilter).performClick();
        waitFor("the filter dialog", () -> filterDialog(ranking) != null);
        ExpandableListView categories = (ExpandableListView) filterDialog(ranking).findViewById(android.R.id.list);
        categories.expandGroup(group);
        // For a group with four children, -1 becomes index 3, the last child.
        if (child < 0) child = categories.getExpandableListAdapter().getChildrenCount(group) - 1;
        // Converts group and child into the flat row index that performItemClick takes; the group
        // was expanded first so the child has one.
        int flat = categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        categories.performItemClick(null, flat, child);
        // Choosing a child closes the dialog, and filterDialog then reports null.
        waitFor("the dialog to close", () -> filterDialog(ranking) == null);
    }

    private static AlertDialog filterDialog(PodcastRankingFragment ranking) {
        // Finds the dialog fragment by its tag in the ranking fragment's child manager.
        RankingFilterDialogFragment f = (RankingFilterDialogFragment) ranking.getChildFragmentManager().findFragmentByTag("filtros");
        // Returns null until the dialog exists and is showing, so the same check serves for
        // waiting on both its opening and its closing.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof PodcastRanking) names.add(((PodcastRanking) a.getItem(i)).getPodcast().getName());
        return names;
    }

    /**
     * Builds a new row view from the adapter for the named podcast, so its fields can be read even
     * when the row is off screen; returns null if the name is absent.
     */
    private static View row(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof PodcastRanking && ((PodcastRanking) a.getItem(i)).getPodcast().getName().equals(name))
                return a.getView(i, null, list);
        return null;
    }

    private static String mark(ListView list, String name) {
        // String.valueOf turns a missing content description into the text null, so the comparison
        // fails instead of throwing.
        return String.valueOf(row(list, name).findViewById(R.id.subscribeButton).getContentDescription());
    }
}
