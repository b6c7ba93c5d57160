/*
 * Shared driving layer for the catalog UI tests: it logs the test user in, steers the side drawer
 * and list dialogs through Robolectric's main looper, finds fragments nested at any depth, and
 * reads server state by running the app's own jobs. Every helper that touches main needs logInAna
 * to have run first, because main is set only there. UI steps idle the main looper after acting,
 * so posted work runs before the next check. ask gets its result through an EventBus subscriber
 * that lives for a single call.
 */
package com.galtetro.app.catalog;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.galtetro.app.AppTestBase;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.GetLikedAudiosJob;
import com.galtetro.app.api.comment.GetCommentJob;
import com.galtetro.app.api.playlist.GetPlaylistAudiosJob;
import com.galtetro.app.api.podcast.GetPendingAudiosJob;
import com.galtetro.app.api.podcast.GetSubscriptionsJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.ui.MainActivity;

import com.path.android.jobqueue.Job;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/** Logs ana in and walks the side menu as a person does. */
public abstract class CatalogTestBase extends AppTestBase {

    /** Explore's entries in the side menu: group 2, children in this order. */
    static final int EXPLORE = 2, SURPRISE = 2, RANKING = 3, MAGAZINE = 4;

    /**
     * Set only by logInAna; openMenu, ask, serverSubscriptions and waitForFragment all dereference
     * it.
     */
    protected MainActivity main;

    protected MainActivity logInAna() throws Exception {
        main = (MainActivity) logIn("ana@example.com", "ana12345");
        return main;
    }

    /** Opens the drawer, expands the group and clicks the child; the section loads once the drawer has closed. */
    protected void openMenu(int group, int child) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // The drawer is opened and slid fully in before the list is touched, so the group and
        // child rows are laid out and clickable.
        drawer.openDrawer(Gravity.LEFT);
        slide(drawer, true);
        // Expanding the group gives its children flat positions. The packed position is then
        // converted to the flat index that performItemClick takes, for example group 2, child 3
        // for the ranking.
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), child);
        slide(drawer, false);
        // Runs work posted within the next 200 ms of looper time, which covers loading the chosen
        // section once the drawer has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Frames of the drawer's slide, as the device would draw them. */
    private static void slide(DrawerLayout drawer, boolean open) {
        // Advances the slide one 16 ms frame at a time and calls computeScroll so the drawer's
        // settle animation moves on, while its open or visible state still differs from the wanted
        // one.
        for (int i = 0; i < 200 && drawer.isDrawerOpen(Gravity.LEFT) != open || drawer.isDrawerVisible(Gravity.LEFT) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Clicks an item of the latest list dialog. */
    static void pick(int position) {
        // Idling first lets the dialog finish showing; idling afterwards lets the click's handlers
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of the latest list dialog. */
    static List<String> items() {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> texts = new ArrayList<>();
        // Reads every adapter item, not only the laid-out children, and uses each item's toString
        // as its text.
        for (int i = 0; i < items.getAdapter().getCount(); i++) texts.add(items.getAdapter().getItem(i).toString());
        return texts;
    }

    /** The fragment of a type in the manager or any of its children, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // The support manager can return null when it holds no fragments, and its list can contain
        // null entries; both cases are skipped.
        if (fm.getFragments() == null) return null;
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f)) return (T) f;
            // The search is depth-first: a fragment's children are searched before its later
            // siblings, and only when the fragment is added.
            T inner = !f.isAdded() ? null : find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Runs one of the app's jobs and returns its answer: how the tests see the server's state through the app. */
    protected <T> T ask(Job job, final Class<T> answer) throws Exception {
        // A fresh Answers on each call means a response left over from an earlier ask is never
        // taken for this one. Unregistering in finally keeps it off the bus even when the wait
        // fails.
        final Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        try {
            GaltetroJobManager.getInstance(main).addJob(job);
            // The answer class's simple name labels the wait.
            waitFor(answer.getSimpleName(), () -> answers.of(answer) != null);
            return answers.of(answer);
        } finally {
            EventBus.getDefault().unregister(answers);
        }
    }

    /** The server's subscriptions as GetSubscriptionsJob fetches them: podcast names. */
    protected List<String> serverSubscriptions() throws Exception {
        List<String> names = new ArrayList<>();
        // Names keep the order of the response, and tests compare them as a list.
        for (Subscription s : ask(new GetSubscriptionsJob(main), GetSubscriptionsJob.Response.class).getSubscriptions())
            names.add(s.getPodcast().getName());
        return names;
    }

    /**
     * Audio titles in list order; an empty list gives an empty result.
     */
    static List<String> titles(List<Audio> audios) {
        List<String> t = new ArrayList<>();
        for (Audio a : audios) t.add(a.getTitle());
        return t;
    }

    /**
     * EventBus subscriber that keeps every job response it receives; only the five response types
     * with a handler below are collected.
     */
    public static class Answers {
        private final List<Object> got = new ArrayList<>();

        <T> T of(Class<T> type) {
            // Returns the first collected response of the type, so a later duplicate is ignored;
            // returns null until one arrives.
            for (Object o : got) if (type.isInstance(o)) return type.cast(o);
            return null;
        }

        public void onEventMainThread(GetSubscriptionsJob.Response r) { got.add(r); }

        public void onEventMainThread(GetLikedAudiosJob.Response r) { got.add(r); }

        public void onEventMainThread(GetPendingAudiosJob.Response r) { got.add(r); }

        public void onEventMainThread(GetPlaylistAudiosJob.Response r) { got.add(r); }

        public void onEventMainThread(GetCommentJob.Response r) { got.add(r); }
    }

    /**
     * Waits until the fragment exists and has created its view, then searches again, so callers
     * can read its views straight away.
     */
    protected <T extends Fragment> T waitForFragment(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> find(main.getSupportFragmentManager(), type) != null
                && find(main.getSupportFragmentManager(), type).getView() != null);
        return find(main.getSupportFragmentManager(), type);
    }
}
