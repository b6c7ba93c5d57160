package com.galtetro.app.mycontent;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galtetro.app.AppTestBase;
import com.galtetro.app.R;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the My content tests: reaching the section logged in, finding its pages, asking the server. */
public abstract class MyContentTestBase extends AppTestBase {

    /** Logs in as ana through the e-mail form and opens My content on a tab, as the drawer's child entries do. */
    static MainActivity openMyContent(int tab) throws Exception {
        MainActivity main = (MainActivity) logIn("ana@example.com", "ana12345");
        main.loadFragment(MyGaltetroPagerFragment.class, tab);
        waitFor("My content on tab " + tab, () -> content(main) instanceof MyGaltetroPagerFragment
                && ((MyGaltetroPagerFragment) content(main)).getViewPager().getCurrentItem() == tab);
        return main;
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForTab(MainActivity main, Class<T> type) throws Exception {
        MyGaltetroPagerFragment pager = (MyGaltetroPagerFragment) content(main);
        final Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : pager.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return (T) found[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForContent(MainActivity main, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(content(main)) && content(main).getView() != null);
        return (T) content(main);
    }

    /** The texts of each row the list's adapter holds (headers and footers left out), shown or scrolled away. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++)
            rows.add(visibleTexts(adapter.getView(i, null, list)));
        return rows;
    }

    /** How many rows the list's adapter holds, without building them. */
    static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Titles (first texts) of the rows. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : rows(list)) titles.add(row.isEmpty() ? "" : row.get(0));
        return titles;
    }

    /** The list position of the row that shows the text. */
    static int position(ListView list, String text) {
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            if (visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    /** The row (as the adapter builds it) that shows the text. */
    static View row(ListView list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    /** Taps the list row that shows the text. */
    static void clickRow(ListView list, String text) throws Exception {
        int i = position(list, text);
        list.performItemClick(row(list, text), i, list.getItemIdAtPosition(i));
        waitFor("the tap", () -> true);
    }

    /** Picks an entry of the popup menu that the button opens. */
    static void popupItem(View menuButton, int position) throws Exception {
        menuButton.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(android.R.id.list);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        waitFor("the popup entry", () -> true);
    }

    /** Asks the backend directly, as another client of it would, with ana's session. */
    public static String ask(int port, String query) throws Exception {
        long session = new UserPreferences(RuntimeEnvironment.getApplication()).getSession();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query + "&session=" + session).openConnection(java.net.Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
