/*
 * Checks the Explore magazine tab against the server: the current issue's number, its twelve
 * audios, and the Monday-to-Sunday span of the current week. It then picks the previous issue from
 * the picker dialog and checks issue 30's audios and a span one week earlier. Expected dates come
 * from the test's own clock, so the shown text must match whatever week the run falls in.
 */
package com.galtetro.app.catalog;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.magazine.AudioMagazine;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.explore.MagazineFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MagazineTest extends CatalogTestBase {

    @Test
    public void magazineShowsThisWeeksAudiosFromTheServer() throws Exception {
        logInAna();
        openMenu(EXPLORE, MAGAZINE);
        final ExplorePagerFragment explore = waitForFragment(ExplorePagerFragment.class);
        // MAGAZINE serves both as the drawer child and as the pager's tab index.
        waitFor("the magazine tab", () -> explore.getViewPager().getCurrentItem() == MAGAZINE);
        MagazineFragment magazine = find(explore.getChildFragmentManager(), MagazineFragment.class);
        final ListView list = magazine.getListView();
        // four sections of three audios, picked by the issue
        waitFor("the magazine's audios", () -> titles(list).size() == 12);
        assertEquals(Arrays.asList("Election night special", "Markets open higher after the rate decision", "Floods in the north: what we know"),
                titles(list).subList(0, 3));
        assertEquals("# 31", ((TextView) list.findViewById(R.id.magazineIssue)).getText().toString());
        // Steps back one day at a time until Monday: three steps on a Thursday, none on a Monday.
        Calendar monday = Calendar.getInstance();
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar sunday = (Calendar) monday.clone();
        // Sunday is Monday plus six days, the end of the same week.
        sunday.add(Calendar.DAY_OF_MONTH, 6);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals("Del " + df.format(monday.getTime()) + " al " + df.format(sunday.getTime()),
                ((TextView) list.findViewById(R.id.magazineDates)).getText().toString());

        // the picker goes back one issue: last week's audios
        list.findViewById(R.id.magazinePickerButton).performClick();
        // Idling lets the picker dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With issue 31 current, position 1 of the picker holds issue 30.
        assertEquals("Número 30", picker.getListView().getAdapter().getItem(1).toString());
        picker.getListView().performItemClick(picker.getListView().getChildAt(1), 1, 1);
        // Waiting on the label, the row count and the first title together keeps the check from
        // passing while the old issue's rows are still shown.
        waitFor("issue 30", () -> "# 30".equals(((TextView) list.findViewById(R.id.magazineIssue)).getText().toString())
                && titles(list).size() == 12 && titles(list).get(0).equals("Weekend summary"));
        // Both ends move back a whole week to match issue 30.
        monday.add(Calendar.DAY_OF_MONTH, -7);
        sunday.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals("Del " + df.format(monday.getTime()) + " al " + df.format(sunday.getTime()),
                ((TextView) list.findViewById(R.id.magazineDates)).getText().toString());
    }

    /**
     * Counts only AudioMagazine rows, so other rows stay out of the twelve; a missing adapter
     * gives an empty list.
     */
    private static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof AudioMagazine) t.add(((AudioMagazine) a.getItem(i)).getAudio().getTitle());
        return t;
    }
}
