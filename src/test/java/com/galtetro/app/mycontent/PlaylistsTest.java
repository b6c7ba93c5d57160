package com.galtetro.app.mycontent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.AppTestBase;
import com.galtetro.app.R;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.OpenUrlActivity;
import com.galtetro.app.ui.myGaltetro.ListenedAudiosFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.myGaltetro.MyPlaylistsFragment;
import com.galtetro.app.ui.myGaltetro.PlaylistAudiosFragment;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import static com.galtetro.app.mycontent.MyContent.*;
import static org.junit.Assert.*;

public class PlaylistsTest extends AppTestBase {

    @org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @Test
    public void playlistsCreateOpenReorderRenameRemoveAudioAndDelete() throws Exception {
        MainActivity main = openMyContent(2);
        MyPlaylistsFragment lists = waitForTab(main, MyPlaylistsFragment.class);
        waitFor("ana's playlist", () -> titles(lists.getListView()).equals(Arrays.asList("Commute")));
        assertFalse(visibleTexts(lists.getView()).contains("You have no playlists yet"));

        // create
        lists.getListView().findViewById(R.id.addSubscription).performClick();
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.getCustomView().findViewById(R.id.playlist_title)).setText("Gym");
        ((EditText) create.getCustomView().findViewById(R.id.playlist_description)).setText("Workout");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("Gym on the server and in the list", () -> ask(server.getPort(), "function=getListsByUser&pag=0&output=10").contains("\"Gym\"")
                && titles(lists.getListView()).equals(Arrays.asList("Commute", "Gym")));

        // open Commute: its audios in the server's order
        clickRow(lists.getListView(), "Commute");
        PlaylistAudiosFragment commute = waitForContent(main, PlaylistAudiosFragment.class);
        DragSortListView list = (DragSortListView) commute.getListView();
        waitFor("its 3 audios", () -> titles(list).size() == 3);
        String markets = "Markets open higher after the rate decision", budget = "Budget debate: winners and losers", playoff = "Playoff race heats up";
        assertEquals(Arrays.asList(markets, budget, playoff), titles(list));
        long commuteId = playlistId("Commute");

        // reorder by drag: the first audio dropped at the end; closing order mode sends the order
        popupItem(list.findViewById(R.id.menuButton), 3);
        list.moveItem(0, 2);
        list.findViewById(R.id.close).performClick();
        waitFor("the server's new order", () -> audioTitles(commuteId).equals(Arrays.asList(budget, playoff, markets)));
        commute.onRefresh();
        waitFor("the list in that order", () -> titles(list).equals(Arrays.asList(budget, playoff, markets)));

        // rename
        popupItem(list.findViewById(R.id.menuButton), 2);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Train");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the new name", () -> ask(server.getPort(), "function=getListsByUser&pag=0&output=10").contains("\"Train\"")
                && "Train".equals(main.getSupportActionBar().getTitle()));

        // remove an audio in delete mode
        popupItem(list.findViewById(R.id.menuButton), 4);
        row(list, playoff).findViewById(R.id.delete_audio).performClick();
        waitFor("two audios left", () -> audioTitles(commuteId).equals(Arrays.asList(budget, markets)) && titles(list).equals(Arrays.asList(budget, markets)));

        // back on the lists: delete Gym in delete mode
        main.onBackPressed();
        waitFor("the lists", () -> lists.isVisible() && titles(lists.getListView()).equals(Arrays.asList("Train", "Gym")));
        lists.getListView().findViewById(R.id.delete).performClick();
        waitFor("delete mode drawn", () -> lists.getListView().findViewById(R.id.delete_item).isShown());
        row(lists.getListView(), "Gym").findViewById(R.id.delete_item).performClick();
        waitFor("Gym deleted", () -> !ask(server.getPort(), "function=getListsByUser&pag=0&output=10").contains("Gym")
                && lists.getListAdapter().getCount() == 1 && titles(lists.getListView()).equals(Arrays.asList("Train")));
    }

    private long playlistId(String title) throws Exception {
        for (JsonElement p : new JsonParser().parse(ask(server.getPort(), "function=getListsByUser&pag=0&output=10")).getAsJsonArray())
            if (title.equals(p.getAsJsonObject().get("title").getAsString())) return p.getAsJsonObject().get("id").getAsLong();
        throw new AssertionError(title);
    }

    private List<String> audioTitles(long playlist) throws Exception {
        List<String> titles = new ArrayList<>();
        for (JsonElement e : new JsonParser().parse(ask(server.getPort(), "function=getAudiosByList&list_id=" + playlist)).getAsJsonArray())
            titles.add(e.getAsJsonObject().getAsJsonObject("audio").get("title").getAsString());
        return titles;
    }
}
