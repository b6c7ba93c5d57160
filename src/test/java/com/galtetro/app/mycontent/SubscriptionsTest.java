package com.galtetro.app.mycontent;

import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.SubscriptionAudiosFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionRssFeedFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionsTest extends MyContentTestBase {


    @Test
    public void subscriptionsEpisodesFilterMarkAsReadDeleteAndAddFeed() throws Exception {
        MainActivity main = openMyContent(1);
        SubscriptionsFragment subs = waitForTab(main, SubscriptionsFragment.class);
        waitFor("ana's two subscriptions", () -> titles(subs.getListView()).size() == 2);

        // a subscription's episodes, page 1 then the empty page 2 that ends the paging
        clickRow(subs.getListView(), "History Uncovered");
        SubscriptionAudiosFragment eps = waitForContent(main, SubscriptionAudiosFragment.class);
        ListView list = eps.getListView();
        waitFor("its 4 episodes", () -> titles(list).size() == 4);
        // scrolled to the end, page 2 is asked; it is empty and the loading footer goes
        list.setSelection(list.getCount() - 1);
        waitFor("page 2", () -> list.getFooterViewsCount() == 0);
        assertEquals(4, titles(list).size());

        // the category filter offers the subcategories of its episodes
        eps.getView();
        list.findViewById(R.id.show_filter).performClick();
        list.findViewById(R.id.subcategory).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor("the subcategories", () -> dialog.getListView().getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Todas las categorías", "History", "Science"), visibleTexts(dialog.getListView()));
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("only the Science episode", () -> titles(list).equals(Arrays.asList("Lost cities")));

        // mark as read from the menu: the server clears the unread episodes of 109
        assertTrue(ask(server.getPort(), "function=getSuscriptions").matches(".*\"unread\":4.*\"unread\":4.*"));
        shadowOf(main).clickMenuItem(R.id.action_markAsRead);
        waitFor("the server's unread count", () -> ask(server.getPort(), "function=getSuscriptions").matches(".*\"unread\":0.*\"unread\":4.*|.*\"unread\":4.*\"unread\":0.*"));

        // back on the list: delete mode, delete Laugh Track; the server drops it
        main.onBackPressed();
        waitFor("the subscriptions again", () -> subs.isVisible());
        jobsDone();
        subs.getListView().findViewById(R.id.buttonFilter).performClick();
        row(subs.getListView(), "Laugh Track").findViewById(R.id.deleteSubscription).performClick();
        waitFor("the deletion", () -> !ask(server.getPort(), "function=getSuscriptions").contains("Laugh Track"));
        waitFor("the list without it", () -> titles(subs.getListView()).size() == 1);

        // add an RSS feed: a malformed URL is refused, a good one subscribes
        subs.getListView().findViewById(R.id.close).performClick();
        subs.getListView().findViewById(R.id.addSubscription).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        options.performItemClick(options.getChildAt(1), 1, 1);
        SubscriptionRssFeedFragment feed = waitForContent(main, SubscriptionRssFeedFragment.class);
        EditText url = (EditText) feed.getView().findViewById(R.id.url_rss);
        url.setText("feeds example com");
        feed.getView().findViewById(R.id.subscribe).performClick();
        waitFor("the refusal", () -> main.getString(R.string.subscription_feed_error).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(feed, content(main));
        url.setText("http://feeds.example.com/garden-talk.xml");
        feed.getView().findViewById(R.id.subscribe).performClick();
        waitFor("the feed saved", () -> main.getString(R.string.subscription_feed_ok).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("back on the list, with the feed", () -> subs.isVisible() && titles(subs.getListView()).size() == 2);
        assertTrue(ask(server.getPort(), "function=getSuscriptions").contains("http://feeds.example.com/garden-talk.xml"));
    }
}
