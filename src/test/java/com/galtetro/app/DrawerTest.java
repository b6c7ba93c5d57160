/*
 * Drives MainActivity's navigation drawer as a person would: open it, let frames draw, scroll the
 * expandable menu to a labelled row and click it, then check which fragment fills the content
 * frame and which pager tab is on screen. settle stands in for passing time and is called after
 * each drawer move by menu and expand. currentTab finds the page on screen by where the pager has
 * scrolled, since every page of a pager is laid out with the same ids. The single test walks
 * Search, each child row of two groups, Home, My content and Settings.
 */
package com.galtetro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.galtetro.app.adapters.ExpandMenuAdapter;
import com.galtetro.app.model.ChildMenuItem;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.Configuration;
import com.galtetro.app.ui.explore.ExploreCategoriesFragment;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.explore.MagazineFragment;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.myGaltetro.ListenedAudiosFragment;
import com.galtetro.app.ui.myGaltetro.MyAudiosFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.myGaltetro.MyPlaylistsFragment;
import com.galtetro.app.ui.myGaltetro.PodcastRankingFragment;
import com.galtetro.app.ui.myGaltetro.SubscriptionsFragment;
import com.galtetro.app.ui.radio.RadioCategoriesFragment;
import com.galtetro.app.ui.search.SearchFragment;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.ui.surpriseme.SurpriseFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer menu of MainActivity opens every section and tab. */
public class DrawerTest extends AppTestBase {

    /** Logs in as ana and returns the MainActivity the app started. */
    static MainActivity logInAsAna() throws Exception {
        // logIn returns the activity the app started, cast here to MainActivity.
        MainActivity main = (MainActivity) logIn("ana@example.com", "ana12345");
        assertNotNull("MainActivity started", main);
        return main;
    }

    /** Lets the clock run and draws frames, as a device does while the drawer slides and delayed posts fire. */
    static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The canvas is at least 1x1, since the decor view may have no size yet and a Bitmap
        // cannot be created with a zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // 40 frames of 20 ms run 800 ms of clock, drawing the view tree after each step so
        // animations advance.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the drawer and clicks the menu row with this label, as a person does. */
    static void menu(MainActivity main, String label) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        settle(main);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.left_drawer);
        ExpandMenuAdapter menu = (ExpandMenuAdapter) list.getExpandableListAdapter();
        // -1 means no row with this label was found.
        long packed = -1;
        for (int g = 0; g < menu.getGroupCount(); g++) {
            // Checks every group, and the children of expanded groups only; a later match
            // overwrites an earlier one.
            if (menu.getGroup(g).getName().equals(label)) packed = ExpandableListView.getPackedPositionForGroup(g);
            for (int c = 0; c < menu.getChildrenCount(g) && list.isGroupExpanded(g); c++)
                if (menu.getChild(g, c).getName().equals(label)) packed = ExpandableListView.getPackedPositionForChild(g, c);
        }
        // Converts the packed group or child position to the list's flat row index.
        int flat = list.getFlatListPosition(packed);
        // Scrolls the row into view so it has a child view to click.
        list.setSelection(flat);
        settle(main);
        // Child views are numbered from the first visible row, so the flat index is offset by it.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        // Fails if the label was never found or the row on screen does not show it.
        assertTrue("menu row " + label, packed != -1 && visibleTexts(row).contains(label));
        int position = list.getPositionForView(row);
        // Clicks with the adapter's own id for that position, as a real tap reports it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle(main);
        // Every menu click must also close the drawer.
        assertTrue("drawer closed", !drawer.isDrawerOpen(Gravity.LEFT));
    }

    /** Expands a group through its expand icon. */
    static void expand(MainActivity main, String label) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        settle(main);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // Clicks the expand icon of every visible row that shows the label.
        for (int i = 0; i < list.getChildCount(); i++)
            if (visibleTexts(list.getChildAt(i)).contains(label)) list.getChildAt(i).findViewById(R.id.menu_option_expand).performClick();
        settle(main);
    }

    /** The page a tabs section shows: the one laid out where the pager has scrolled to. */
    static Fragment currentTab(Fragment section) {
        ViewPager pager = (ViewPager) section.getView().findViewById(R.id.pager);
        for (Fragment f : section.getChildFragmentManager().getFragments())
            if (f != null && f.getView() != null && f.getView().getParent() == pager && f.getView().getLeft() == pager.getScrollX()) return f;
        return null;
    }

    @Test
    public void theMenuOpensEverySectionAndTab() throws Exception {
        MainActivity main = logInAsAna();
        settle(main);
        // Home fills the content frame right after login.
        assertTrue(content(main) instanceof HomeFragment);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        settle(main);
        List<String> header = visibleTexts(main.findViewById(R.id.left_drawer));
        // The drawer header shows the user's name and email.
        assertTrue(header.toString(), header.contains("Ana") && header.contains("ana@example.com"));
        // The stored user image path ends in /u/1001.jpg, and a drawable has been set from it.
        assertTrue(new UserPreferences(main).getImage().endsWith("/u/1001.jpg"));
        assertNotNull(((ImageView) main.findViewById(R.id.user_image)).getDrawable());

        menu(main, main.getString(R.string.menu_search));
        assertTrue(content(main) instanceof SearchFragment);
        assertNotNull(content(main).getView());

        // A group click opens the section on its first tab; a child row of the shown section
        // changes the tab.
        menu(main, main.getString(R.string.menu_explore));
        // A group click opens its section on the first tab.
        assertEquals(ExploreCategoriesFragment.class, currentTab(content(main)).getClass());
        expand(main, main.getString(R.string.menu_explore));
        Class<?>[] explore = {ExploreCategoriesFragment.class, RadioCategoriesFragment.class, SurpriseFragment.class, PodcastRankingFragment.class, MagazineFragment.class};
        // Child rows of the third group Configuration builds, matched by index to the classes
        // above.
        List<ChildMenuItem> rows = Configuration.buildMenuOption(main).get(2).getChildItems();
        // Walks backwards so the first click, on the last row, moves away from the first tab
        // already shown.
        for (int i = explore.length - 1; i >= 0; i--) {
            menu(main, rows.get(i).getName());
            assertTrue(content(main) instanceof ExplorePagerFragment);
            assertEquals(explore[i], currentTab(content(main)).getClass());
            assertNotNull(currentTab(content(main)).getView());
        }

        // A child row of another section opens that section on the row's tab.
        expand(main, main.getString(R.string.menu_my_content));
        Class<?>[] mine = {MyAudiosFragment.class, SubscriptionsFragment.class, MyPlaylistsFragment.class, ListenedAudiosFragment.class};
        rows = Configuration.buildMenuOption(main).get(3).getChildItems();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.left_drawer);
        for (int i = mine.length - 1; i >= 0; i--) {
            menu(main, rows.get(i).getName());
            // Below the expanded Explore, the row highlighted is My content's.
            assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), list.getCheckedItemPosition());
            assertTrue(content(main) instanceof MyGaltetroPagerFragment);
            assertEquals(mine[i], currentTab(content(main)).getClass());
            assertNotNull(currentTab(content(main)).getView());
        }

        menu(main, main.getString(R.string.menu_home));
        assertTrue(content(main) instanceof HomeFragment);
        // After Home, a click on the My content group opens its first tab.
        menu(main, main.getString(R.string.menu_my_content));
        assertEquals(MyAudiosFragment.class, currentTab(content(main)).getClass());

        menu(main, main.getString(R.string.menu_settings));
        // Settings starts SettingsActivity instead of swapping the content fragment.
        assertEquals(SettingsActivity.class, startNext().getClass());
    }
}
