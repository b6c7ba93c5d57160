/*
 * Checks the listen-later screen, opened from the shortcut on the playlists tab: its two pending
 * audios, the subcategory filter built from them, and removal in delete mode. A choice in the
 * filter dialog takes effect when its positive button is pressed, and the close button clears the
 * filter. Removal is checked on the backend through a direct query as well as in the list.
 */
package com.galtetro.app.mycontent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.MyPlaylistsFragment;
import com.galtetro.app.ui.myGaltetro.PendingAudiosFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;

public class ListenLaterTest extends MyContentTestBase {

    @Test
    public void pendingAudiosWithTheCategoryFilterAndRemoval() throws Exception {
        MainActivity main = openMyContent(2);
        MyPlaylistsFragment lists = waitForTab(main, MyPlaylistsFragment.class);
        waitFor("the listen-later shortcut", () -> lists.getListView().findViewById(R.id.pendingAudiosLayout).hasOnClickListeners());
        lists.getListView().findViewById(R.id.pendingAudiosLayout).performClick();
        PendingAudiosFragment pending = waitForContent(main, PendingAudiosFragment.class);
        waitFor("ana's pending audios", () -> titles(pending.getListView()).equals(Arrays.asList("Open mic night", "Food myths")));
        assertFalse(visibleTexts(pending.getView()).contains("No tienes audios para escuchar más tarde"));

        // the category filter: the subcategories of the pending audios, then only Nutrition
        pending.getListView().findViewById(R.id.show_filter).performClick();
        pending.getListView().findViewById(R.id.subcategory).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Waits until the dialog's adapter holds three entries, the "all" entry plus two
        // subcategories.
        waitFor("the subcategories", () -> dialog.getListView().getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Todas las categorías", "Humor", "Nutrition"), visibleTexts(dialog.getListView()));
        // The third laid-out child is clicked, with 2 passed as both its position and its id.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        // The choice is applied only when the positive button is pressed.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("only Food myths", () -> titles(pending.getListView()).equals(Arrays.asList("Food myths")));
        // Closing the filter brings back the unfiltered list.
        pending.getListView().findViewById(R.id.close).performClick();
        waitFor("both again", () -> titles(pending.getListView()).size() == 2);

        // remove one in delete mode: the server's list loses it
        popupItem(pending.getListView().findViewById(R.id.menuButton), 2);
        waitFor("delete mode drawn", () -> pending.getListView().findViewById(R.id.delete_audio).isShown());
        row(pending.getListView(), "Open mic night").findViewById(R.id.delete_audio).performClick();
        // The wait needs the server's pending list to have dropped the audio, and the list to show
        // only the other one.
        waitFor("Open mic night removed", () -> !ask(server.getPort(), "function=getPendingAudios2&page=1").contains("Open mic night")
                && count(pending.getListView()) == 1 && titles(pending.getListView()).equals(Arrays.asList("Food myths")));
    }
}
