/*
 * Drives the subscriptions part of My Content end to end against the test server reached through
 * server: it opens a subscription's episodes, pages to their end, filters them by subcategory,
 * marks them read, deletes a subscription and adds an RSS feed. Each step acts on the UI, then
 * polls with waitFor until the list views or the server's getSuscriptions reply show the change.
 * The steps must run in this order, because later counts depend on the earlier deletion and
 * addition. Two local endpoints are set up inline: one serves a small RSS document and the other
 * is a port already closed, so both outcomes of subscribing are checked.
 */
package com.galtetro.app.mycontent;

import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.SubscriptionAudiosFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionRssFeedFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionsFragment;

import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionsTest extends MyContentTestBase {


    @Test
    public void subscriptionsEpisodesFilterMarkAsReadDeleteAndAddFeed() throws Exception {
        MainActivity main = openMyContent(1);
        SubscriptionsFragment subs = waitForTab(main, SubscriptionsFragment.class);
        // The account starts with two subscriptions, and later checks count from this: 1 after the
        // deletion, 2 after the feed is added.
        waitFor("ana's two subscriptions", () -> titles(subs.getListView()).size() == 2);

        // a subscription's episodes, page 1 then the empty page 2 that ends the paging
        clickRow(subs.getListView(), "History Uncovered");
        SubscriptionAudiosFragment eps = waitForContent(main, SubscriptionAudiosFragment.class);
        ListView list = eps.getListView();
        waitFor("its 4 episodes", () -> titles(list).size() == 4);
        // scrolled to the end, page 2 is asked; it is empty and the loading footer goes
        list.setSelection(list.getCount() - 1);
        // A footer count of 0 means paging has ended; the assertion after it shows that the empty
        // page added no rows.
        waitFor("page 2", () -> list.getFooterViewsCount() == 0);
        assertEquals(4, titles(list).size());

        // the category filter offers the subcategories of its episodes
        eps.getView();
        // The filter controls are found by searching the list view, so they sit inside the list's
        // own child views.
        list.findViewById(R.id.show_filter).performClick();
        list.findViewById(R.id.subcategory).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The adapter is filled asynchronously, so its count is polled; 3 is the all-categories
        // entry plus one entry for each subcategory among the four episodes.
        waitFor("the subcategories", () -> dialog.getListView().getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Todas las categorías", "History", "Science"), visibleTexts(dialog.getListView()));
        // Position 2 is the third entry, Science, and the positive button applies it, which leaves
        // one episode.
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
        // buttonFilter switches the list into delete mode, which makes a deleteSubscription
        // control reachable on each row.
        subs.getListView().findViewById(R.id.buttonFilter).performClick();
        row(subs.getListView(), "Laugh Track").findViewById(R.id.deleteSubscription).performClick();
        // The server reply and the list are checked separately, so removing the row from the list
        // alone cannot pass the test.
        waitFor("the deletion", () -> !ask(server.getPort(), "function=getSuscriptions").contains("Laugh Track"));
        waitFor("the list without it", () -> titles(subs.getListView()).size() == 1);

        // add an RSS feed: a URL that doesn't answer is refused; a feed served here subscribes and lists its episodes
        HttpServer feedHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedHost.createContext("/garden.xml", ex -> {
            byte[] rss = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Garden Talk</title>"
                    + "<item><title>Roses in winter</title><enclosure url=\"http://127.0.0.1/roses.mp3\"/><pubDate>Mon, 01 Jan 2024 08:00:00 +0000</pubDate>"
                    + "<itunes:duration>12:30</itunes:duration></item><item><title>Seeds</title><enclosure url=\"http://127.0.0.1/seeds.mp3\"/>"
                    + "<pubDate>Mon, 08 Jan 2024 08:00:00 +0000</pubDate></item></channel></rss>").getBytes("UTF-8");
            // The length is declared in advance, so the whole body has to be written before close.
            ex.sendResponseHeaders(200, rss.length);
            ex.getResponseBody().write(rss);
            ex.close();
        });
        feedHost.start();
        int closedPort;
        // A socket is bound to a free port and closed at once, which leaves a local port that
        // refuses connections for the failing attempt.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { closedPort = s.getLocalPort(); }
        subs.getListView().findViewById(R.id.close).performClick();
        subs.getListView().findViewById(R.id.addSubscription).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Entry 1 of the add dialog is the RSS choice, as the fragment awaited next shows.
        options.performItemClick(options.getChildAt(1), 1, 1);
        SubscriptionRssFeedFragment feed = waitForContent(main, SubscriptionRssFeedFragment.class);
        EditText url = (EditText) feed.getView().findViewById(R.id.url_rss);
        url.setText("http://127.0.0.1:" + closedPort + "/garden.xml");
        feed.getView().findViewById(R.id.subscribe).performClick();
        waitFor("the refusal", () -> main.getString(R.string.subscription_feed_error).equals(ShadowToast.getTextOfLatestToast()));
        // assertSame shows that a refused feed leaves the user on the same form.
        assertSame(feed, content(main));
        // sent again, and the app left before the answer: back in it, the answer has closed the progress
        feed.getView().findViewById(R.id.subscribe).performClick();
        // The progress dialog is captured right after the click, before the activity is paused and
        // stopped.
        Dialog progress = ShadowDialog.getLatestDialog();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        // The toast is reset so that the refusal awaited next comes from this second attempt and
        // not from the first one.
        ShadowToast.reset();
        waitFor("the refusal", () -> main.getString(R.string.subscription_feed_error).equals(ShadowToast.getTextOfLatestToast()));
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        assertFalse(progress.isShowing());
        url.setText("http://127.0.0.1:" + feedHost.getAddress().getPort() + "/garden.xml");
        feed.getView().findViewById(R.id.subscribe).performClick();
        waitFor("the feed saved", () -> main.getString(R.string.subscription_feed_ok).equals(ShadowToast.getTextOfLatestToast()));
        // On success the app returns to the list by itself; the 2 rows are the remaining
        // subscription plus Garden Talk.
        waitFor("back on the list, with the feed", () -> subs.isVisible() && titles(subs.getListView()).size() == 2);
        // The host stops before the episodes are opened, so they cannot be fetched from it again.
        feedHost.stop(0);
        clickRow(subs.getListView(), "Garden Talk");
        SubscriptionAudiosFragment garden = waitForContent(main, SubscriptionAudiosFragment.class);
        // Newest first: Seeds is dated one week after Roses in winter.
        waitFor("its 2 episodes", () -> titles(garden.getListView()).equals(Arrays.asList("Seeds", "Roses in winter")));
        // Row 1, Roses in winter, must show its 12:30 duration; the rows are dumped as the failure
        // message.
        assertTrue(rows(garden.getListView()).toString(), rows(garden.getListView()).get(1).contains("12:30"));
    }
}
