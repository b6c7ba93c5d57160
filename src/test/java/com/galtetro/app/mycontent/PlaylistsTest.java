/*
 * Exercises playlists through the UI and checks each step against the backend by direct queries.
 * The first test creates a list, opens another, reorders, renames and trims it, deletes the new
 * list, and then sees a rename refused after the list has been removed on the server. The second
 * test adds an audio to a list from the audio's dialog and opens a list from a link. The helper
 * playlistId reads list ids from the server, audioTitles reads a list's audios in server order,
 * and pick chooses a dialog entry.
 */
package com.galtetro.app.mycontent;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.OpenUrlActivity;
import com.galtetro.app.ui.myGaltetro.ListenedAudiosFragment;
import com.galtetro.app.ui.myGaltetro.MyPlaylistsFragment;
import com.galtetro.app.ui.myGaltetro.PlaylistAudiosFragment;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import static org.junit.Assert.*;

public class PlaylistsTest extends MyContentTestBase {


    @Test
    public void playlistsCreateOpenReorderRenameRemoveAnAudioAndDelete() throws Exception {
        MainActivity main = openMyContent(2);
        MyPlaylistsFragment lists = waitForTab(main, MyPlaylistsFragment.class);
        waitFor("ana's playlist", () -> titles(lists.getListView()).equals(Arrays.asList("Commute")));
        assertFalse(visibleTexts(lists.getView()).contains("Aún no tienes listas"));

        // create
        lists.getListView().findViewById(R.id.addSubscription).performClick();
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.getCustomView().findViewById(R.id.playlist_title)).setText("Gym");
        ((EditText) create.getCustomView().findViewById(R.id.playlist_description)).setText("Workout");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        // Only the first page of up to ten lists is queried here, as it is in playlistId.
        waitFor("Gym on the server and in the list", () -> ask(server.getPort(), "function=getListsByUser&pag=0&output=10").contains("\"Gym\"")
                && titles(lists.getListView()).equals(Arrays.asList("Commute", "Gym")));

        // open Commute: its audios in the server's order
        clickRow(lists.getListView(), "Commute");
        PlaylistAudiosFragment commute = waitForContent(main, PlaylistAudiosFragment.class);
        DragSortListView list = (DragSortListView) commute.getListView();
        waitFor("its 3 audios", () -> titles(list).size() == 3);
        String markets = "Markets open higher after the rate decision", budget = "Budget debate: winners and losers", playoff = "Playoff race heats up";
        assertEquals(Arrays.asList(markets, budget, playoff), titles(list));
        // The id is read once and used after the rename and for the removal below, so the server
        // keeps the same id across a rename.
        long commuteId = playlistId("Commute");

        // reorder by drag: the first audio dropped at the end; closing order mode sends the order
        popupItem(list.findViewById(R.id.menuButton), 3);
        // Moving index 0 to index 2 of three turns [markets, budget, playoff] into [budget,
        // playoff, markets].
        list.moveItem(0, 2);
        list.findViewById(R.id.close).performClick();
        waitFor("the server's new order", () -> audioTitles(commuteId).equals(Arrays.asList(budget, playoff, markets)));
        // The list is reloaded, so the order now on screen comes from the server.
        commute.onRefresh();
        waitFor("the list in that order", () -> titles(list).equals(Arrays.asList(budget, playoff, markets)));

        // rename
        popupItem(list.findViewById(R.id.menuButton), 2);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Train");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait needs the new name both on the server and in the action bar.
        waitFor("the new name", () -> ask(server.getPort(), "function=getListsByUser&pag=0&output=10").contains("\"Train\"")
                && "Train".equals(main.getSupportActionBar().getTitle()));

        // remove an audio in delete mode
        popupItem(list.findViewById(R.id.menuButton), 4);
        // The delete button is tapped on the row built by the adapter for that title.
        row(list, playoff).findViewById(R.id.delete_audio).performClick();
        waitFor("two audios left", () -> audioTitles(commuteId).equals(Arrays.asList(budget, markets)) && titles(list).equals(Arrays.asList(budget, markets)));

        // back on the lists: delete Gym in delete mode, once nothing else is loading
        main.onBackPressed();
        // The renamed list shows as Train once the lists fragment is visible again.
        waitFor("the lists", () -> lists.isVisible() && titles(lists.getListView()).equals(Arrays.asList("Train", "Gym")));
        lists.getListView().findViewById(R.id.delete).performClick();
        waitFor("delete mode drawn", () -> lists.getListView().findViewById(R.id.delete_item).isShown());
        // Waits for queued jobs to finish before deleting.
        jobsDone();
        row(lists.getListView(), "Gym").findViewById(R.id.delete_item).performClick();
        waitFor("Gym deleted", () -> !ask(server.getPort(), "function=getListsByUser&pag=0&output=10").contains("Gym")
                && count(lists.getListView()) == 1 && titles(lists.getListView()).equals(Arrays.asList("Train")));

        // Train deleted meanwhile on another device: renaming it is refused, and the app says so
        ask(server.getPort(), "function=removeList&list_id=" + commuteId);
        // The same delete button is pressed again before the row is tapped to open the list.
        lists.getListView().findViewById(R.id.delete).performClick();
        clickRow(lists.getListView(), "Train");
        PlaylistAudiosFragment train = waitForContent(main, PlaylistAudiosFragment.class);
        popupItem(train.getListView().findViewById(R.id.menuButton), 2);
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        refused.getInputEditText().setText("Bus");
        refused.getActionButton(DialogAction.POSITIVE).performClick();
        // The refusal shows up as a toast with the connection-error string.
        waitFor("the refusal", () -> main.getString(R.string.player_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // The title keeps the old name after the refused rename.
        assertEquals("Train", main.getSupportActionBar().getTitle());
    }

    @Test
    public void addAnAudioFromItsDialogAndOpenAListFromALink() throws Exception {
        // Starts from the history tab, whose rows open an audio dialog.
        MainActivity main = openMyContent(3);
        ListenedAudiosFragment history = waitForTab(main, ListenedAudiosFragment.class);
        waitFor("the history", () -> titles(history.getListView()).contains("Acoustic night"));
        clickRow(history.getListView(), "Acoustic night");
        // The audio's dialog fragment is tagged with the audio id as text.
        DialogFragment audio = (DialogFragment) history.getChildFragmentManager().findFragmentByTag("1016");
        // The fragment is found before its dialog exists, so the wait checks both the dialog and
        // its add button.
        waitFor("the audio's dialog", () -> audio.getDialog() != null && audio.getDialog().findViewById(R.id.addButton) != null);
        audio.getDialog().findViewById(R.id.addButton).performClick();
        // The second entry of the first dialog opens the dialog that lists the user's lists.
        pick((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        MaterialDialog lists = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The list dialog shows two fixed entries, then the user's lists, then a create entry, so
        // index 2 is Commute.
        assertEquals(Arrays.asList("Escuchar más tarde", "Favoritos", "Commute", "Crear lista"), visibleTexts(lists.getListView()));
        pick(lists, 2);
        long commuteId = playlistId("Commute");
        // The added audio goes to the end: Commute had three audios, so it is the fourth, at index
        // 3.
        waitFor("the audio added on the server", () -> audioTitles(commuteId).size() == 4 && audioTitles(commuteId).get(3).equals("Acoustic night"));

        // a link to the editors' list opens it
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audioapp.example/staff-picks_bk_list_301_1.html"));
        // The link is handed to OpenUrlActivity, and the test carries on in the MainActivity that
        // it starts.
        Robolectric.buildActivity(OpenUrlActivity.class, link).setup();
        MainActivity opened = (MainActivity) startNext();
        PlaylistAudiosFragment staff = waitForContent(opened, PlaylistAudiosFragment.class);
        waitFor("its 4 audios", () -> titles(staff.getListView()).size() == 4);
        assertEquals("Staff picks", opened.getSupportActionBar().getTitle());
        // The first row follows the server's order for that list.
        assertEquals("The fall of an empire", titles(staff.getListView()).get(0));
        staff.getListView().findViewById(R.id.play_playlist).performClick();
        // The play button opens a dialog fragment tagged playlist_dialog, so the wait needs both
        // the fragment and its dialog.
        waitFor("its play dialog", () -> staff.getChildFragmentManager().findFragmentByTag("playlist_dialog") != null
                && ((DialogFragment) staff.getChildFragmentManager().findFragmentByTag("playlist_dialog")).getDialog() != null);
        // Collects every text shown in the dialog's window.
        List<String> dialog = visibleTexts(((DialogFragment) staff.getChildFragmentManager().findFragmentByTag("playlist_dialog")).getDialog().getWindow().getDecorView());
        assertTrue(dialog.toString(), dialog.contains("Staff picks") && dialog.contains("Our favourite episodes"));
    }

    private static void pick(MaterialDialog dialog, int item) throws Exception {
        // The row view is built by the adapter rather than taken from the laid-out children, so no
        // layout is needed before the click.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(item, null, dialog.getListView()), item, item);
        waitFor("the choice", () -> true);
    }

    private long playlistId(String title) throws Exception {
        // Scans the server's JSON array of lists for the first list with that exact title and
        // returns its id.
        for (JsonElement p : new JsonParser().parse(ask(server.getPort(), "function=getListsByUser&pag=0&output=10")).getAsJsonArray())
            if (title.equals(p.getAsJsonObject().get("title").getAsString())) return p.getAsJsonObject().get("id").getAsLong();
        // No list with that title fails the test, with the title as the message.
        throw new AssertionError(title);
    }

    private List<String> audioTitles(long playlist) throws Exception {
        List<String> titles = new ArrayList<>();
        // Each element wraps the audio in an "audio" object, and the titles are collected in the
        // server's order.
        for (JsonElement e : new JsonParser().parse(ask(server.getPort(), "function=getAudiosByList&list_id=" + playlist)).getAsJsonArray())
            titles.add(e.getAsJsonObject().getAsJsonObject("audio").get("title").getAsString());
        return titles;
    }
}
