/*
 * Walks a podcast page from the Explore ranking. It checks the page's title, audio list and count,
 * then the filter bar by date and by subcategory. Next it subscribes and unsubscribes and checks
 * the server's subscription list each time. Finally it checks that the donate button opens
 * DonationActivity with the podcast's donation page loaded in its WebView. CommentsTest also uses
 * the static position and audios helpers to open podcasts and read their audios.
 */
package com.galtetro.app.catalog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.galtetro.app.R;
import com.galtetro.app.model.AudioPodcast;
import com.galtetro.app.model.PodcastRanking;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.myGaltetro.PodcastRankingFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.ui.podcast.DonationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PodcastPageTest extends CatalogTestBase {

    @Test
    public void podcastPageListsFiltersSubscribesAndOpensTheDonationPage() throws Exception {
        logInAna();
        openMenu(EXPLORE, RANKING);
        final ExplorePagerFragment explore = waitForFragment(ExplorePagerFragment.class);
        waitFor("the ranking tab", () -> explore.getViewPager().getCurrentItem() == RANKING);
        final ListView ranking = find(explore.getChildFragmentManager(), PodcastRankingFragment.class).getListView();
        // The ranking loads asynchronously, so the test waits for the podcast's row before it
        // reads its index.
        waitFor("Bedtime Tales in the ranking", () -> position(ranking, "Bedtime Tales") >= 0);
        int at = position(ranking, "Bedtime Tales");
        ranking.performItemClick(ranking.getAdapter().getView(at, null, ranking), at, ranking.getAdapter().getItemId(at));

        AudioPodcastListFragment page = waitForFragment(AudioPodcastListFragment.class);
        final ListView list = page.getListView();
        final View header = page.getView();
        waitFor("the podcast's audios", () -> audios(list).equals(Arrays.asList("The little lighthouse", "Three short fables", "The snow queen, part one")));
        assertEquals("Bedtime Tales", main.getSupportActionBar().getTitle());
        assertEquals("3 audios", text(list, R.id.numAudios));
        // The label switches between the two subscription states, and the test uses it to tell
        // when each server call has finished.
        final TextView subscribe = (TextView) list.findViewById(R.id.buttonSuscribe);
        assertEquals("Suscribirse", subscribe.getText().toString());

        // the filter bar: this week's audios only, then the bar closed
        list.findViewById(R.id.buttonFilter).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.filterLayout).getVisibility());
        list.findViewById(R.id.date).performClick();
        // Option 2 of the date dialog narrows the list to this week's single audio.
        choose(2);
        waitFor("this week's audios", () -> audios(list).equals(Arrays.asList("The little lighthouse")));
        assertEquals("Esta semana", text(list, R.id.date));
        // its subcategories, as the server finds them for the podcast's name
        list.findViewById(R.id.subcategory).performClick();
        // Entry 0 covers all categories, so option 1 picks Stories.
        waitFor("the subcategories", () -> items().equals(Arrays.asList("Todas las categorías", "Stories")));
        choose(1);
        assertEquals("Stories", text(list, R.id.subcategory));
        waitFor("this week's stories", () -> audios(list).equals(Arrays.asList("The little lighthouse")));
        list.findViewById(R.id.close).performClick();
        // Closing the bar drops both filters and brings back all three audios.
        waitFor("all audios again", () -> audios(list).size() == 3);

        // subscribe, then unsubscribe: the server's subscriptions change
        subscribe.performClick();
        waitFor("the subscription", () -> "Suscrito".equals(subscribe.getText().toString()));
        // serverSubscriptions reads the server through GetSubscriptionsJob, not the button's
        // label.
        assertTrue(serverSubscriptions().contains("Bedtime Tales"));
        subscribe.performClick();
        waitFor("no subscription", () -> "Suscribirse".equals(subscribe.getText().toString()));
        // After unsubscribing, only the two earlier subscriptions remain, in the server's order.
        assertEquals(Arrays.asList("Laugh Track", "History Uncovered"), serverSubscriptions());

        // the podcast takes donations: its page opens in a WebView
        View donate = list.findViewById(R.id.donateButton);
        assertEquals(View.VISIBLE, donate.getVisibility());
        donate.performClick();
        // The donate click must start DonationActivity as the next activity.
        Activity donation = startNext();
        assertEquals(DonationActivity.class, donation.getClass());
        WebView web = (WebView) donation.findViewById(R.id.webView_donation);
        assertEquals("https://m.audio-host.example/donation_p4_115_1.html?app=1", shadowOf(web).getLastLoadedUrl());
    }

    /** Ticks an option of the latest single-choice dialog and presses its positive button. */
    private static void choose(int option) {
        // Idling first lets the dialog show; the option is then ticked and confirmed with the
        // positive button.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(option), option, option);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Index of the podcast's PodcastRanking row in the adapter, or -1 while the row has not
     * loaded; waitFor conditions test for that value.
     */
    static int position(ListView list, String podcast) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof PodcastRanking && ((PodcastRanking) a.getItem(i)).getPodcast().getName().equals(podcast)) return i;
        return -1;
    }

    /**
     * Titles of the AudioPodcast rows in list order; other rows are skipped, and a missing adapter
     * gives an empty list.
     */
    static List<String> audios(ListView list) {
        List<String> t = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof AudioPodcast) t.add(((AudioPodcast) a.getItem(i)).getAudio().getTitle());
        return t;
    }
}
