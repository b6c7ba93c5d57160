/*
 * Drives the surprise flow on a logged-in session: it opens the surprise tab of the explore pager,
 * drags the circular duration picker to 45 minutes with synthetic touches, picks a topic from the
 * grid, then checks the pager of audios that results. The touch helper dispatches each event
 * straight to the picker, and the radius helper gives the distance from the picker's centre at
 * which the whole drag is made.
 */
package com.galtetro.app.catalog;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.adapters.SurprisePagerAdapter;
import com.galtetro.app.model.Audio;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.surpriseme.AudioFragment;
import com.galtetro.app.ui.surpriseme.SurpriseFragment;
import com.galtetro.app.ui.surpriseme.SurprisePagerFragment;
import com.galtetro.app.ui.surpriseme.SurpriseTopicFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SurpriseMeTest extends CatalogTestBase {

    @Test
    public void minutesThenTopicGivesPagesOfAudiosOfThatLengthAndTopic() throws Exception {
        logInAna();
        openMenu(EXPLORE, SURPRISE);
        final ExplorePagerFragment explore = waitForFragment(ExplorePagerFragment.class);
        // Waits until the explore pager shows the surprise tab before looking up the surprise
        // fragment in the pager's child fragment manager.
        waitFor("the surprise tab", () -> explore.getViewPager().getCurrentItem() == SURPRISE);
        SurpriseFragment surprise = find(explore.getChildFragmentManager(), SurpriseFragment.class);

        // drag the picker's thumb to nine o'clock: 45 minutes
        View picker = surprise.getView().getRootView().findViewById(R.id.picker);
        // The drag starts straight above the centre, at twelve o'clock on the ring.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f - radius(picker));
        // The middle point lies on the upper-left diagonal (0.7 is close to cos 45°), so the path
        // follows the ring from the top to the left side.
        touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() / 2f - radius(picker) * 0.7f, picker.getHeight() / 2f - radius(picker) * 0.7f);
        // The end point is on the left edge of the ring, one pixel below the centre line.
        touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() / 2f - radius(picker), picker.getHeight() / 2f + 1);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f - radius(picker), picker.getHeight() / 2f + 1);
        View header = (View) picker.getParent().getParent();
        // The subtitle is checked right after the drag ends, before the next button is pressed.
        assertEquals("Audios de hasta 45 minutos", ((TextView) header.findViewById(R.id.button_subtitle)).getText().toString());
        header.findViewById(R.id.button_next).performClick();

        SurpriseTopicFragment topics = waitForFragment(SurpriseTopicFragment.class);
        final GridView grid = (GridView) topics.getView().findViewById(R.id.topics_grid);
        waitFor("the topics", () -> grid.getAdapter().getCount() == 5);
        int learn = -1;
        // The topic is found by its name rather than by a fixed position, so the grid's order does
        // not matter.
        for (int i = 0; i < 5; i++) if ("Learn something".equals(((com.galtetro.app.model.Topic) grid.getAdapter().getItem(i)).getName())) learn = i;
        // The row view is built fresh from the adapter and passed with its position and id, as a
        // real tap on the grid would pass them.
        grid.performItemClick(grid.getAdapter().getView(learn, null, grid), learn, grid.getAdapter().getItemId(learn));

        SurprisePagerFragment pages = waitForFragment(SurprisePagerFragment.class);
        final ViewPager pager = (ViewPager) pages.getView().findViewById(R.id.pager);
        final SurprisePagerAdapter adapter = (SurprisePagerAdapter) pager.getAdapter();
        // Eight pages are awaited, but only the first seven are read as audios below; the count is
        // checked again at the end.
        waitFor("the audios", () -> adapter.getCount() == 8);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Audio a = adapter.getAudio(i);
            titles.add(a.getTitle());
            // The duration is compared in seconds: 45 × 60 = 2700, so an audio of 2701 seconds
            // fails here.
            assertTrue(a.getTitle() + " lasts " + a.getDurationvalue(), a.getDurationvalue() <= 45 * 60);
        }
        assertTrue(titles.toString(), titles.contains("Lesson 1: greetings") && titles.contains("Phones of the year compared"));
        // each audio is a page of its own
        waitFor("the first audio's page", () -> visibleTexts(pager).contains(adapter.getAudio(0).getTitle()));
        // Scrolls smoothly to the seventh page, index 6, the last one read as an audio above.
        pager.setCurrentItem(6, true);
        waitFor("the last audio's page", () -> find(pages.getChildFragmentManager(), AudioFragment.class) != null
                && visibleTexts(pager).contains(adapter.getAudio(6).getTitle()));
        // The count is still eight after paging, so scrolling to the end added no pages.
        assertEquals(8, adapter.getCount());
    }

    private static float radius(View picker) {
        // Half the picker's smaller side, less 12 dp. For a 300 × 300 px picker at density 2 this
        // is 150 − 24 = 126 px.
        return Math.min(picker.getWidth(), picker.getHeight()) / 2f - picker.getResources().getDisplayMetrics().density * 12;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0 because no keys are held.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event comes from a pool through obtain, so it is handed back once the view has
        // processed it.
        e.recycle();
    }
}
