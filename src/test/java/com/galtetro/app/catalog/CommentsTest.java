/*
 * Drives the comment flow for a podcast audio end to end: it opens the podcast from the Explore
 * ranking, clicks an audio to get its dialog, then opens the comment list inside that dialog. One
 * test checks the list and the count. It then checks that an empty submission is refused with a
 * toast while the server still holds two comments, and that a posted comment is stored first on
 * the server and shown after reopening with the count at three. The other test checks an audio
 * with comments turned off. Server state is read through GetCommentJob, not through the UI.
 */
package com.galtetro.app.catalog;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.api.comment.GetCommentJob;
import com.galtetro.app.model.AudioPodcast;
import com.galtetro.app.model.Comment;
import com.galtetro.app.ui.dialog.AddCommentFragment;
import com.galtetro.app.ui.dialog.CommentListFragment;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.myGaltetro.PodcastRankingFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CommentsTest extends CatalogTestBase {

    /**
     * Title of the audio in the Laugh Track podcast that the first test comments on.
     */
    static final String SKETCH = "Stand-up: family dinners";

    @Test
    public void commentsListThenAnEmptyCommentIsRefusedAndAPostedOneIsStoredAndListed() throws Exception {
        logInAna();
        ListView audios = openPodcast("Laugh Track");
        ContentDialogFragment dialog = openComments(audios, SKETCH);
        // The list lives in the dialog's own child manager, not the activity's.
        final CommentListFragment comments = find(dialog.getChildFragmentManager(), CommentListFragment.class);
        waitFor("the comments", () -> texts(comments.getListView()).equals(Arrays.asList("So funny!", "My favourite sketch.")));
        // ana may comment (the permission answers "free user")
        final View write = comments.getView().findViewById(R.id.comment_button);
        // The test waits for the write button to become visible before it reads the count, because
        // the button appears only after the permission check answers.
        waitFor("the permission", () -> write.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) dialog.getView().findViewById(R.id.text_num_comments)).getText().toString());

        write.performClick();
        waitFor("the comment form", () -> find(dialog.getChildFragmentManager(), AddCommentFragment.class) != null
                && find(dialog.getChildFragmentManager(), AddCommentFragment.class).getView() != null);
        View form = find(dialog.getChildFragmentManager(), AddCommentFragment.class).getView();
        // Submits with the text field still empty: the form must refuse with a toast, and the
        // server must still hold the same two comments.
        form.findViewById(R.id.comment_button).performClick();
        assertEquals("Escribe un comentario", ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverComments(1017).size());

        ((EditText) form.findViewById(R.id.edit_text)).setText("Great timing");
        form.findViewById(R.id.comment_button).performClick();
        // A successful post dismisses the whole audio dialog, so the test reopens it to see the
        // refreshed list.
        waitFor("the dialog to close", () -> !dialog.isAdded());
        // The new comment comes back first, ahead of the two older ones.
        assertEquals(Arrays.asList("Great timing", "So funny!", "My favourite sketch."), serverComments(1017));

        ContentDialogFragment again = openComments(audios, SKETCH);
        final CommentListFragment list = find(again.getChildFragmentManager(), CommentListFragment.class);
        waitFor("the new comment listed", () -> texts(list.getListView()).equals(Arrays.asList("Great timing", "So funny!", "My favourite sketch.")));
        // The count has gone from 2 to 3 with the new comment.
        assertEquals("3", ((TextView) again.getView().findViewById(R.id.text_num_comments)).getText().toString());
    }

    @Test
    public void anAudioClosedToCommentsOffersNoCommentButton() throws Exception {
        logInAna();
        ContentDialogFragment dialog = openComments(openPodcast("Bedtime Tales"), "The snow queen, part one");
        final CommentListFragment comments = find(dialog.getChildFragmentManager(), CommentListFragment.class);
        final TextView message = (TextView) comments.getView().findViewById(R.id.anybody_text);
        waitFor("the refusal", () -> "Los comentarios están desactivados para este audio".equals(message.getText().toString()));
        // With comments closed, the write button is GONE, so it takes no space in the layout.
        assertEquals(View.GONE, comments.getView().findViewById(R.id.comment_button).getVisibility());
        // It has no comments: the placeholder shows and the loading row goes.
        waitFor("no loading row", () -> comments.getListView().getFooterViewsCount() == 0);
        assertEquals(View.VISIBLE, comments.getView().findViewById(R.id.no_comment_layout).getVisibility());
    }

    /**
     * Opens a podcast page by the path a user takes, Explore's ranking tab and then the podcast's
     * row, and returns the page's audio list once it has rows.
     */
    private ListView openPodcast(String name) throws Exception {
        openMenu(EXPLORE, RANKING);
        final ExplorePagerFragment explore = waitForFragment(ExplorePagerFragment.class);
        // RANKING also serves as the pager's tab index here.
        waitFor("the ranking tab", () -> explore.getViewPager().getCurrentItem() == RANKING);
        final ListView ranking = find(explore.getChildFragmentManager(), PodcastRankingFragment.class).getListView();
        waitFor(name, () -> PodcastPageTest.position(ranking, name) >= 0);
        int at = PodcastPageTest.position(ranking, name);
        // Passes a fresh row view from the adapter together with the row's id, so the click
        // handler receives what a real tap would give it.
        ranking.performItemClick(ranking.getAdapter().getView(at, null, ranking), at, ranking.getAdapter().getItemId(at));
        ListView audios = waitForFragment(AudioPodcastListFragment.class).getListView();
        waitFor("its audios", () -> !PodcastPageTest.audios(audios).isEmpty());
        return audios;
    }

    /** Clicks the audio in the podcast page, then the dialog's comments button. */
    private ContentDialogFragment openComments(ListView audios, String title) throws Exception {
        final AudioPodcastListFragment page = find(main.getSupportFragmentManager(), AudioPodcastListFragment.class);
        ListAdapter a = audios.getAdapter();
        int at = -1;
        // Only AudioPodcast rows are compared; other rows in the adapter are skipped.
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof AudioPodcast && ((AudioPodcast) a.getItem(i)).getAudio().getTitle().equals(title)) at = i;
        audios.performItemClick(a.getView(at, null, audios), at, a.getItemId(at));
        // The audio dialog is a child of the podcast page fragment, so the test looks for it in
        // the page's child manager.
        waitFor("the audio dialog", () -> find(page.getChildFragmentManager(), ContentDialogFragment.class) != null
                && find(page.getChildFragmentManager(), ContentDialogFragment.class).getView() != null);
        ContentDialogFragment dialog = find(page.getChildFragmentManager(), ContentDialogFragment.class);
        dialog.getView().findViewById(R.id.commentsButton).performClick();
        waitFor("the comments", () -> find(dialog.getChildFragmentManager(), CommentListFragment.class) != null
                && find(dialog.getChildFragmentManager(), CommentListFragment.class).getView() != null);
        return dialog;
    }

    /**
     * Passes the audio id and 1 straight to GetCommentJob and returns the comment texts in the
     * server's order.
     */
    private List<String> serverComments(long audio) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Comment c : ask(new GetCommentJob(main, audio, 1), GetCommentJob.Response.class).getData()) texts.add(c.getText());
        return texts;
    }

    /**
     * Null-safe on the adapter, which may not be set yet while waitFor polls; rows that are not
     * Comment objects are left out.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof Comment) texts.add(((Comment) a.getItem(i)).getText());
        return texts;
    }
}
