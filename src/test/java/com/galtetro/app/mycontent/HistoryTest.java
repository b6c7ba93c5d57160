/*
 * Exercises the listening history and the read and listened marks, checking each change both in
 * the list and through direct queries to the backend. It deletes a history entry in delete mode,
 * then moves to the subscriptions tab and opens an unread episode, which lowers one subscription's
 * unread count on the server. Last, it queues the listened-mark job itself and expects the audio
 * to head the server's history and to appear in the list.
 */
package com.galtetro.app.mycontent;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.MarkAsListenedAudioJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.ListenedAudiosFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionAudiosFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionsFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class HistoryTest extends MyContentTestBase {

    @Test
    public void historyDeleteAnEntryThenMarkAsReadAndAsListened() throws Exception {
        MainActivity main = openMyContent(3);
        ListenedAudiosFragment history = waitForTab(main, ListenedAudiosFragment.class);
        // Waits for the exact titles in the server's order, not just for the count.
        waitFor("ana's history", () -> titles(history.getListView()).equals(Arrays.asList("Markets open higher after the rate decision", "Acoustic night")));
        assertFalse(visibleTexts(history.getView()).contains("Aún no has escuchado ningún audio"));

        // delete an entry
        history.getListView().findViewById(R.id.buttonFilter).performClick();
        // The delete buttons exist only once delete mode has been drawn, so the test waits before
        // tapping one.
        waitFor("delete mode drawn", () -> history.getListView().findViewById(R.id.delete_audio).isShown());
        row(history.getListView(), "Acoustic night").findViewById(R.id.delete_audio).performClick();
        // The wait needs both the server to have dropped the entry and the list to hold one row.
        waitFor("the entry gone", () -> !ask(server.getPort(), "function=getListenedAudios&page=1").contains("Acoustic night")
                && count(history.getListView()) == 1);
        // Closing leaves delete mode before the tab changes.
        history.getListView().findViewById(R.id.close).performClick();

        // opening an unread episode marks it as read: one unread less on the server
        ((MyGaltetroPagerFragment) content(main)).getViewPager().setCurrentItem(1);
        SubscriptionsFragment subs = waitForTab(main, SubscriptionsFragment.class);
        waitFor("the subscriptions", () -> titles(subs.getListView()).size() == 2);
        clickRow(subs.getListView(), "History Uncovered");
        SubscriptionAudiosFragment eps = waitForContent(main, SubscriptionAudiosFragment.class);
        waitFor("the episodes", () -> titles(eps.getListView()).contains("Lost cities"));
        // Before the episode opens, each of the two subscriptions reports four unread.
        assertTrue(ask(server.getPort(), "function=getSuscriptions").matches(".*\"unread\":4.*\"unread\":4.*"));
        clickRow(eps.getListView(), "Lost cities");
        // The alternation accepts the count of 3 on either subscription, since the response's
        // order is not pinned.
        waitFor("read on the server", () -> ask(server.getPort(), "function=getSuscriptions").matches(".*\"unread\":3.*\"unread\":4.*|.*\"unread\":4.*\"unread\":3.*"));

        // the player marks it as listened once 5% has played: it heads the history
        GaltetroJobManager.getInstance(main).addJob(new MarkAsListenedAudioJob(main, Audio.load(Audio.class, 1031)));
        // The pattern requires "id":1031 inside the first object of the array, before any "{" that
        // opens a later object, so the audio must be first in the history.
        waitFor("listened on the server", () -> ask(server.getPort(), "function=getListenedAudios&page=1").matches("\\[\\{[^{]*?\"id\":1031.*"));
        waitFor("and in the history", () -> titles(history.getListView()).contains("Lost cities"));
    }
}
