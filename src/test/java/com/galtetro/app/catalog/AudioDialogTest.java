/*
 * Tests the audio dialog opened from the first magazine audio. It checks its details, like and
 * unlike with a rating prompt, and sharing. It also covers adding the audio to Listen later and to
 * a playlist, refusal when the playlist was removed on the server, and opening the podcast page.
 * Server-side effects are checked by running the app's own request jobs through ask, and by
 * reading the server's stored rate log through reflection. openFirstMagazineAudio reuses an
 * existing magazine screen and returns a newly opened dialog each time, so one test can open
 * several dialogs in turn.
 */
package com.galtetro.app.catalog;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.audios.GetLikedAudiosJob;
import com.galtetro.app.api.playlist.GetPlaylistAudiosJob;
import com.galtetro.app.api.podcast.GetPendingAudiosJob;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.AudioSubscription;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.mycontent.MyContentTestBase;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.dialog.InfoAudioFragment;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.explore.MagazineFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.backend.BackendServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioDialogTest extends CatalogTestBase {

    /**
     * Title of the first magazine audio, which every dialog in these tests opens.
     */
    static final String ELECTION = "Election night special";

    @Test
    public void audioDialogShowsDetailsLikesUnlikesSharesAndAsksForARating() throws Exception {
        logInAna();
        ContentDialogFragment dialog = openFirstMagazineAudio();
        final TextView likes = (TextView) dialog.getView().findViewById(R.id.text_num_likes);
        assertEquals(ELECTION, text(dialog, R.id.audio_title_text));
        assertEquals("Podcast: Inside Politics", text(dialog, R.id.podcast_title));
        assertEquals("Politics", text(dialog, R.id.category_text));
        assertEquals("Daily Desk", text(dialog, R.id.radioman_text));
        // The play button's text shows the duration, one hour forty-five minutes.
        assertEquals("1:45:00", text(dialog, R.id.playButton));
        assertEquals("31", likes.getText().toString());

        // like: the counter and the server's likes go up, and the app asks for a rating ("later")
        dialog.getView().findViewById(R.id.layout_heart).performClick();
        waitFor("the like", () -> "32".equals(likes.getText().toString()));
        // The liked list is fetched from the server through the app's own job, so the like is
        // checked where it was stored.
        assertTrue(titles(ask(new GetLikedAudiosJob(main), GetLikedAudiosJob.Response.class).getData()).contains(ELECTION));
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Valora Galtetro", ((TextView) rate.findViewById(R.id.title)).getText().toString());
        // The negative button is "later"; the server must log that answer in the line checked
        // below.
        rate.getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor("the rating", () -> rateLog().contains("ANDROID LIKE REMINDME"));

        // unlike
        dialog.getView().findViewById(R.id.layout_heart).performClick();
        waitFor("the unlike", () -> "31".equals(likes.getText().toString()));
        assertFalse(titles(ask(new GetLikedAudiosJob(main), GetLikedAudiosJob.Response.class).getData()).contains(ELECTION));

        // share
        dialog.getView().findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is read from the chooser's wrapped intent (EXTRA_INTENT), not from the
        // chooser itself.
        assertEquals("Escucha «" + ELECTION + "» en Galtetro: http://www.audio-host.example/election-night-special-audios-mp3_rf_1007_1.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audioDialogAddsToListenLaterAndToAPlaylistAndLeadsToThePodcast() throws Exception {
        logInAna();
        // Opening My content > Lists stores the user's playlists; the add menu lists them, so
        // Commute must exist before the dialog is opened.
        openMenu(3, 2); // My content > Lists: the user's playlists are stored
        waitFor("the playlists", () -> new Select().from(AudioPlaylist.class).where("name = ?", "Commute").executeSingle() != null);

        ContentDialogFragment dialog = openFirstMagazineAudio();
        dialog.getView().findViewById(R.id.addButton).performClick();
        // pick(1) opens the list choice; its items are Listen later, Favourites, each stored
        // playlist, and Create list, so Commute is at index 2 below.
        pick(1);
        assertEquals(Arrays.asList("Escuchar más tarde", "Favoritos", "Commute", "Crear lista"), items());
        pick(0);
        waitFor("the dialog to close", () -> !dialog.isAdded());
        assertEquals("Audio añadido a Escuchar más tarde", ShadowToast.getTextOfLatestToast());
        assertTrue(titles(ask(new GetPendingAudiosJob(main, 1, null, null), GetPendingAudiosJob.Response.class).getData()).contains(ELECTION));
        // kept here as pending, not as a subscription's audio
        assertEquals(1, new Select().from(AudioPending.class).where("audio = ?", 1007).execute().size());
        assertEquals(0, new Select().from(AudioSubscription.class).where("audio = ?", 1007).execute().size());

        ContentDialogFragment again = openFirstMagazineAudio();
        again.getView().findViewById(R.id.addButton).performClick();
        pick(1);
        pick(2);
        waitFor("the dialog to close", () -> !again.isAdded());
        assertEquals("Audio añadido a Commute", ShadowToast.getTextOfLatestToast());
        AudioPlaylist commute = new Select().from(AudioPlaylist.class).where("name = ?", "Commute").executeSingle();
        // Fetches the playlist's audios into local storage so that saved holds the count before
        // the refused add.
        ask(new GetPlaylistAudiosJob(main, commute), GetPlaylistAudiosJob.Response.class);
        int saved = commute.audios().size();

        // a list deleted meanwhile on another device: the server refuses, and the app says so
        MyContentTestBase.ask(server.getPort(), "function=removeList&list_id=" + commute.getId());
        ContentDialogFragment refused = openFirstMagazineAudio();
        refused.getView().findViewById(R.id.addButton).performClick();
        pick(1);
        pick(2);
        waitFor("the refusal", () -> main.getString(R.string.erro_job_connection).equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the dialog stays open, an error toast is shown, and the local playlist keeps
        // its size.
        assertTrue(refused.isAdded());
        assertEquals(saved, commute.audios().size());
        refused.dismiss();
        waitFor("the dialog to close", () -> !refused.isAdded());
        List<String> inList = new ArrayList<>();
        for (AudioPlaying p : new Select().from(AudioPlaying.class).where("playlist = ?", commute.getId()).orderBy("position").<AudioPlaying>execute())
            inList.add(p.getAudio().getTitle());
        // Read by position: the one successful add put the audio fourth and last in Commute.
        assertEquals(4, inList.size());
        assertEquals(ELECTION, inList.get(3));

        // the podcast, fetched by the dialog (PodcastInfoJob), opens its page
        final ContentDialogFragment third = openFirstMagazineAudio();
        final InfoAudioFragment info = find(third.getChildFragmentManager(), InfoAudioFragment.class);
        // The dialog fetches podcast 102 on its own; the title is clicked only after that row
        // exists.
        waitFor("the podcast's info", () -> Podcast.getPodcast(102L) != null);
        info.getView().findViewById(R.id.podcast_title).performClick();
        waitFor("the dialog to close", () -> !third.isAdded());
        AudioPodcastListFragment page = waitForFragment(AudioPodcastListFragment.class);
        final ListView list = page.getListView();
        waitFor("its audios", () -> PodcastPageTest.audios(list).equals(Arrays.asList("Budget debate: winners and losers", "The mayor on housing", ELECTION)));
        assertEquals("Inside Politics", main.getSupportActionBar().getTitle());
    }

    private ContentDialogFragment openFirstMagazineAudio() throws Exception {
        // The magazine is opened from the menu only when no magazine fragment exists yet, so later
        // calls reuse the screen already shown.
        if (find(main.getSupportFragmentManager(), MagazineFragment.class) == null) openMenu(EXPLORE, MAGAZINE);
        final ExplorePagerFragment explore = waitForFragment(ExplorePagerFragment.class);
        waitFor("the magazine tab", () -> explore.getViewPager().getCurrentItem() == MAGAZINE);
        final MagazineFragment magazine = find(explore.getChildFragmentManager(), MagazineFragment.class);
        final ListView list = magazine.getListView();
        // Waiting for more than three data rows makes sure the list is filled before its first
        // data row is used.
        waitFor("the magazine", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 3);
        int at = list.getHeaderViewsCount();
        // The first data row sits right after the headers; its view is built from the adapter, so
        // the click works even if that row isn't laid out.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        // The dialog is ready once its info fragment exists and has a view; its fields are read
        // right after this returns.
        waitFor("the audio dialog", () -> find(magazine.getChildFragmentManager(), InfoAudioFragment.class) != null
                && find(magazine.getChildFragmentManager(), InfoAudioFragment.class).getView() != null);
        return find(magazine.getChildFragmentManager(), ContentDialogFragment.class);
    }

    private static String text(ContentDialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** What the replacement server logged of the rate dialog's answers. */
    @SuppressWarnings("unchecked")
    private List<String> rateLog() throws Exception {
        // Reads the private store field of the running server, then the store's rateLog list,
        // through reflection.
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object s = store.get(server);
        Field log = s.getClass().getDeclaredField("rateLog");
        log.setAccessible(true);
        // The copy is made while holding the store's monitor. It is only a consistent snapshot
        // with respect to writers that lock the same object, and later changes do not reach the
        // caller.
        synchronized (s) {
            return new ArrayList<>((List<String>) log.get(s));
        }
    }
}
