/*
 * Checks the downloaded-audios tab: two downloads, a duration filter and a subcategory filter,
 * deleting one download and then all of them. Finished downloads are produced by the downloaded
 * helper, which writes a file and runs the store job for an audio that the history tab has already
 * brought from the server. The choose helper picks a dialog entry and confirms it. Deletion is
 * checked against the files on disk and against the stored audio status, as well as on screen.
 */
package com.galtetro.app.mycontent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.job.StoreAudioDownloadedJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.ListenedAudiosFragment;
import com.galtetro.app.ui.myGaltetro.MyAudiosFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.*;

public class MyAudiosTest extends MyContentTestBase {

    /**
     * Titles of audios 1001 and 1016, the two that the history tab brings in.
     */
    private static final String MARKETS = "Markets open higher after the rate decision", ACOUSTIC = "Acoustic night";

    @Test
    public void downloadedAudiosWithFiltersAndDeleteMode() throws Exception {
        MainActivity main = openMyContent(0);
        MyAudiosFragment mine = waitForTab(main, MyAudiosFragment.class);
        // the history tab beside it brings two audios from the server; both finish downloading
        ListenedAudiosFragment history = waitForTab(main, ListenedAudiosFragment.class);
        // The helper below reads the stored audio back by its id, so the history must have loaded
        // these audios first.
        waitFor("the history's audios", () -> count(history.getListView()) == 2);
        // Audio 1001 becomes the Markets file and 1016 the Acoustic one.
        File markets = downloaded(main, 1001), acoustic = downloaded(main, 1016);
        waitFor("both downloaded audios", () -> titles(mine.getListView()).size() == 2);
        assertTrue(titles(mine.getListView()).containsAll(Arrays.asList(MARKETS, ACOUSTIC)));

        // duration filter: under 30 minutes keeps the 18-minute one
        mine.getListView().findViewById(R.id.show_filter).performClick();
        mine.getListView().findViewById(R.id.duration).performClick();
        // Picks the third entry of the duration dialog and confirms it.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 2);
        waitFor("only the short one", () -> titles(mine.getListView()).equals(Arrays.asList(MARKETS)));
        // subcategory filter, offered from the downloads that pass the duration filter
        mine.getListView().findViewById(R.id.close).performClick();
        // Closing the filter bar clears the duration filter before the subcategory filter is
        // tried.
        waitFor("both again", () -> count(mine.getListView()) == 2);
        mine.getListView().findViewById(R.id.show_filter).performClick();
        mine.getListView().findViewById(R.id.subcategory).performClick();
        MaterialDialog categories = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The test waits for laid-out children rather than for the adapter count, since choose
        // clicks a laid-out child.
        waitFor("the dialog's items", () -> categories.getListView().getChildCount() == 3);
        // Only the subcategories of the two downloads are offered, after the "all" entry.
        assertEquals(Arrays.asList("Todas las categorías", "Economy", "Pop & rock"), visibleTexts(categories.getListView()));
        choose(categories, 2);
        waitFor("only the Pop & rock one", () -> titles(mine.getListView()).equals(Arrays.asList(ACOUSTIC)));
        mine.getListView().findViewById(R.id.close).performClick();
        waitFor("both again", () -> count(mine.getListView()) == 2);

        // delete mode: the chosen one goes with its file
        mine.getListView().findViewById(R.id.buttonDelete).performClick();
        waitFor("delete mode drawn", () -> mine.getListView().findViewById(R.id.delete_audio).isShown());
        row(mine.getListView(), ACOUSTIC).findViewById(R.id.delete_audio).performClick();
        waitFor("one left", () -> count(mine.getListView()) == 1 && titles(mine.getListView()).equals(Arrays.asList(MARKETS)));
        // Deleting one download removes its own file and leaves the other file in place.
        assertFalse(acoustic.exists());
        assertTrue(markets.exists());
        // The deleted audio goes back to the ONLINE status.
        assertEquals(Audio.Status.ONLINE, Audio.load(Audio.class, 1016).getStatus());

        // delete all: nothing left, and the screen says so
        mine.getListView().findViewById(R.id.deleteAll).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Delete all acts only after its confirmation dialog's positive button is pressed.
        waitFor("none left", () -> count(mine.getListView()) == 0);
        assertFalse(markets.exists());
        assertTrue(visibleTexts(mine.getView()).contains("No tienes audios descargados"));
    }

    /** Leaves an audio the server sent as a finished download leaves it: a file, and the store job's rows. */
    private static File downloaded(MainActivity main, long id) throws Exception {
        // The file is named after the audio id inside the app's files directory, for example
        // 1001.mp3.
        File file = new File(main.getFilesDir(), id + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Ten bytes are written, so the file exists and is not empty.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        Audio audio = new Audio();
        audio.setId(id);
        // The audio handed to the job already has the DOWNLOADED status.
        audio.setStatus(Audio.Status.DOWNLOADED);
        AudioDownload download = new AudioDownload();
        download.setFile(file.getAbsolutePath());
        download.setProgress(0);
        download.setQueueid(0L);
        // The download time is the current time in milliseconds.
        download.setDownloadAt(System.currentTimeMillis());
        StoreAudioDownloadedJob.launchJob(main, audio, download, true);
        // Returns only once the stored audio reads back as DOWNLOADED, so the tab has a finished
        // download to list.
        waitFor("the download stored", () -> Audio.load(Audio.class, id).getStatus() == Audio.Status.DOWNLOADED);
        return file;
    }

    private static void choose(MaterialDialog dialog, int item) throws Exception {
        // getChildAt returns only laid-out children, so the helper waits until more than item rows
        // are laid out; for item 2 that means at least three.
        waitFor("the dialog's items", () -> dialog.getListView().getChildCount() > item);
        // The position and the id passed are both the item index.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the choice", () -> true);
    }
}
