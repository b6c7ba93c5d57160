/*
 * Shows a full-screen dialog for one audio with its comment and like counts and buttons to like,
 * share, open comments or go back, and hosts either an info child or a comment-list child in its
 * content frame. showDialog builds the fragment through newInstance, and onCreateView binds the
 * views to one shared click listener. onActivityCreated then fills the counts, places the chosen
 * child and starts a cursor loader. The loader's result marks the heart icon's tag as liked or
 * not, and addToFavourites reads that tag to queue an add or delete job. Job responses arrive
 * through EventBus only between onStart and onStop and adjust the displayed like count.
 */
package com.galtetro.app.ui.dialog;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.AddToLikeJob;
import com.galtetro.app.api.audios.DeleteFromLikeJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

public class ContentDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle keys written by newInstance and read back in onActivityCreated and backPressed.
     */
    private final static String ARG_AUDIO = "audio";
    private final static String ARG_SHOW_COMMENTS = "show_comments";

    /**
     * Static so the static increaseNumComment and updateCommentsVisibility can reach the counter
     * of the most recently created dialog view without an instance; it is null once that view is
     * destroyed.
     */
    private static TextView mNumCommentsText;
    private TextView mNumLikesText;
    private View mCommentsButton;
    private View mLikeButton;
    private View mAddButton;
    private View mBackButton;
    private View shareButton;
    private ImageView mHeartIcon;
    private LinearLayout blindLayout;
    /**
     * Holds the last cursor delivered by onLoadFinished; this class never closes it.
     */
    private Cursor mCursor;

    private Audio mAudio;
    private FragmentManager fm;

    public static ContentDialogFragment newInstance(Audio audio) {
        return newInstance(audio, false);
    }

    /**
     * Keeping the audio and the mode in the arguments bundle lets them survive when the system
     * re-creates the fragment through the empty constructor.
     */
    public static ContentDialogFragment newInstance(Audio audio, boolean showComments) {

        Bundle args = new Bundle();
        args.putParcelable(ARG_AUDIO, audio);
        args.putBoolean(ARG_SHOW_COMMENTS, showComments);
        ContentDialogFragment fragment = new ContentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ContentDialogFragment() {
        // Empty constructor required for DialogFragment.
    }

    /**
     * The dialog is first shown normally; if show throws IllegalStateException, it is added with
     * commitAllowingStateLoss so it still appears, at the cost that the transaction may be lost if
     * state is restored.
     */
    public static void showDialog(FragmentManager fragmentManager, Audio audio, boolean showComments, String tag) {
        ContentDialogFragment fragment = newInstance(audio, showComments);
        fragment.setStyle(
                DialogFragment.STYLE_NO_TITLE, 0);
        try {
            fragment.show(fragmentManager, tag);
        } catch (IllegalStateException e) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    public static void showDialog(FragmentManager fragmentManager, Audio audio, String tag) {
        showDialog(fragmentManager, audio, false, tag);
    }

    /**
     * Shared by every dialog button and also by the register button inflated in
     * showAnonymousMessage, which is why it handles registerButton and casts the activity to
     * MainActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
                case R.id.back_button:
                    // The current child's tag decides where back leads; a child with no tag leaves
                    // the dialog open and nothing happens.
                    Fragment currentFrag = getChildFragmentManager()
                            .findFragmentById(R.id.dialog_content_frame);
                    if (currentFrag.getTag() != null) {
                        backPressed(currentFrag.getTag());
                    }
                    break;
                case R.id.layout_heart:
                    // Passing false keeps the dialog open after liking.
                    addToFavourites(false);
                    break;
                case R.id.share_button:
                    GaltetroUtils.shareAudio(getActivity(), getActivity().getString(R.string.share_text, mAudio.getTitle()) + " " + mAudio.getShareurl());
                    break;
                case R.id.commentsButton:
                    Fragment fragmentComments = CommentListFragment.newInstance(mAudio);
                    swapFragment(fragmentComments, getResources().getString(R.string.list_comments_fragment_tag));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A transparent window background lets the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_fragment_info_audio, container, false);

        mNumCommentsText = ((TextView) view.findViewById(R.id.text_num_comments));
        mNumLikesText = ((TextView) view.findViewById(R.id.text_num_likes));
        mBackButton = view.findViewById(R.id.back_button);
        mCommentsButton = view.findViewById(R.id.commentsButton);
        mLikeButton = view.findViewById(R.id.layout_heart);
        mHeartIcon = (ImageView) view.findViewById(R.id.heart_icon);
        shareButton = view.findViewById(R.id.share_button);

        // DIALOG BUTTONS
        mBackButton.setOnClickListener(clickListener);
        mCommentsButton.setOnClickListener(clickListener);
        mLikeButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Creates Fragments (Info and List Comments) and starts the like loader.
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        mAudio = arguments.getParcelable(ARG_AUDIO);
        // Without an audio the counts and descriptions stay unfilled, but a child fragment and the
        // loader are still set up.
        if (mAudio != null) {
            fillDataWithView();
            fillDataWithContentDescription();
        }

        // INFO PASSED INTO FRAGMENT BY BUNDLE
        Fragment fragmentToShow;
        fm = getChildFragmentManager();

        // getBoolean already defaults to false, so a missing key and false both lead to the info
        // child.
        if (arguments.containsKey(ARG_SHOW_COMMENTS) && arguments.getBoolean(ARG_SHOW_COMMENTS)) {
            fragmentToShow = CommentListFragment.newInstance(mAudio);
        } else {
            fragmentToShow = InfoAudioFragment.newInstance(mAudio);
        }

        FragmentManager fm = getChildFragmentManager();
        // Clears the whole child back stack before replacing, and the child added here always
        // carries the fixed tag "infoAudioFragment" whichever kind it is.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.dialog_content_frame, fragmentToShow, "infoAudioFragment")
                .commit();
        // Until this loader delivers, the heart tag is null and addToFavourites returns without
        // doing anything.
        getLoaderManager().initLoader(R.id.audio_liked, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means like responses are handled only while
        // the dialog is started.
        EventBus.getDefault().register(this);
        // Stretches the dialog window to fill the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The static field is cleared only if it still points at this fragment's view, so
        // destroying an older dialog does not wipe the counter of a newer one.
        if (getView() != null && getView().findViewById(R.id.text_num_comments) == mNumCommentsText) {
            mNumCommentsText = null;
        }
        super.onDestroyView();
        // Drops the cursor kept by onLoadFinished; the loader owns and closes it.
        if (mCursor != null) {
            mCursor = null;
        }
    }

    /**
     * The like count is updated by parsing the displayed text, e.g. "4" becomes "5"; this relies
     * on the text being the integer set by fillDataWithView.
     */
    public void onEventMainThread(AddToLikeJob.Response event) {
        if (event.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
        } else {
            switch (event.getStat()) {
                case OK:
                    Toast.makeText(getActivity(), R.string.player_add_to_like_audio, Toast.LENGTH_SHORT).show();
                    mNumLikesText.setText(Integer.toString(Integer.parseInt(mNumLikesText.getText().toString()) + 1));
                    updateLikesVisibility();
                    // The close flag comes from the AddToLikeJob built in addToFavourites.
                    if (event.isCloseDialog()) {
                        dismiss();
                    }
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }

    public void onEventMainThread(DeleteFromLikeJob.Response event) {
        if (event.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            switch (event.getStat()) {
                case OK:
                    // E.g. "1" becomes "0", and updateLikesVisibility then hides the counter.
                    mNumLikesText.setText(Integer.toString(Integer.parseInt(mNumLikesText.getText().toString()) - 1));
                    updateLikesVisibility();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                    break;

            }
        }
    }

    /**
     * Needs mAudio and the bound views; onActivityCreated calls it only when mAudio is non-null.
     */
    public void fillDataWithView() {
        mNumCommentsText.setText(String.valueOf(mAudio.getNumcomments()));
        mNumLikesText
                .setText(String.valueOf(mAudio.getNumrecommends()));
        updateLikesVisibility();
        updateCommentsVisibility();
    }

    public void updateLikesVisibility() {
        // Only the exact text "0" hides the counter; any other text keeps it visible.
        if (mNumLikesText.getText().toString().equals("0")) {
            mNumLikesText.setVisibility(View.GONE);
        } else {
            mNumLikesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A no-op when no dialog view is currently alive.
     */
    public static void updateCommentsVisibility() {
        if (mNumCommentsText == null) {
            return;
        }
        if (mNumCommentsText.getText().toString().equals("0")) {
            mNumCommentsText.setVisibility(View.GONE);
        } else {
            mNumCommentsText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each count's description is its number followed by a localized suffix, read by screen
     * readers.
     */
    public void fillDataWithContentDescription() {
        mNumCommentsText
                .setContentDescription(String.valueOf(mAudio.getNumcomments()) + getString(R.string.comments_content_description));
        mNumLikesText
                .setContentDescription(String.valueOf(mAudio.getNumrecommends()) + getString(R.string.recommends_content_description));
        shareButton.setContentDescription(getString(R.string.share_cotnent_description));
        mBackButton.setContentDescription(getString(R.string.back_button_content_description));
    }

    /**
     * Checks run in order: network, then anonymous user, then whether the loader has set the heart
     * tag. A tag of false queues an add job. A tag of true either only confirms and dismisses when
     * closeDialog is set, or queues a delete, so tapping the heart toggles the like. The tag
     * itself is not changed here.
     */
    public void addToFavourites(boolean closeDialog) {
        if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.like_offline_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            UserPreferences preferences = new UserPreferences(getActivity());
            if (preferences.isAnonymous()) {
                showAnonymousMessage();
            } else {
                if (mHeartIcon.getTag() == null) {
                    return;
                }
                boolean hasFavorite = (Boolean) mHeartIcon.getTag();
                if (hasFavorite && closeDialog) {
                    Toast.makeText(getActivity(), R.string.player_add_to_like_audio,
                            Toast.LENGTH_SHORT).show();
                    dismiss();
                } else if (!hasFavorite) {
                    GaltetroJobManager.getInstance(getActivity()).addJob(
                            new AddToLikeJob(getActivity(), mAudio, closeDialog));
                } else {
                    GaltetroJobManager.getInstance(getActivity()).addJob(
                            new DeleteFromLikeJob(getActivity(), mAudio));
                }
            }
        }
    }

    public void swapFragment(Fragment fragment, String tag) {
        // Popping the child back stack inclusively means back navigation is handled only by
        // backPressed and never by the back stack.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.dialog_content_frame, fragment, tag).commit();
    }

    /**
     * Add-comments goes back to the comment list. The comment list goes back to info unless the
     * dialog was opened in comments mode. Anything else dismisses; e.g. opened with showComments
     * true, back from the list closes the dialog.
     */
    public void backPressed(String tag) {
        if (getResources().getString(R.string.add_comments_fragment_tag).equals(tag)) {
            swapFragment(CommentListFragment.newInstance(mAudio),
                    getResources().getString(R.string.list_comments_fragment_tag));
        } else if (!(getArguments() != null && getArguments().getBoolean(ARG_SHOW_COMMENTS, false))
                && getResources().getString(R.string.list_comments_fragment_tag).equals(tag)) {
            swapFragment(InfoAudioFragment.newInstance(mAudio),
                    getResources().getString(R.string.info_dialog_fragment_tag));
        } else {
            dismiss();
        }
    }

    /**
     * Increments the shown comment count, e.g. "2" to "3", and does nothing when no dialog view is
     * alive.
     */
    public static void increaseNumComment() {
        if (mNumCommentsText == null) {
            return;
        }
        mNumCommentsText.setText(Integer.toString(Integer
                .parseInt(mNumCommentsText.getText().toString()) + 1));
        updateCommentsVisibility();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (loaderID) {
            case R.id.audio_liked:
                // A loader is built only when the audio and its id exist; otherwise null is
                // returned.
                if (mAudio != null && mAudio.getId() != null) {
                    // Likes of this audio not bound to a user.
                    String where = "audio = ? AND userId IS NULL";
                    String[] whereArgs = new String[]{
                            String.valueOf(mAudio.getId())
                    };
                    cursorLoader = new CursorLoader(getActivity(),
                            ContentProvider.createUri(AudioLike.class, null), null, where,
                            whereArgs, null);
                }
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case R.id.audio_liked:
                // Any matching row counts as liked and shows the disabled heart; no rows or a null
                // cursor means not liked.
                if (cursor != null && cursor.getCount() > 0) {
                    mHeartIcon.setImageDrawable(getActivity().getResources().getDrawable(
                            R.drawable.ic_heart_disabled));
                    mHeartIcon.setTag(true);
                } else {
                    mHeartIcon.setImageDrawable(getActivity().getResources().getDrawable(
                            R.drawable.ic_heart));
                    mHeartIcon.setTag(false);
                }
                break;
        }
        // Stored after the switch, so the cursor is kept whatever the loader id.
        mCursor = cursor;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void showAnonymousMessage() {
        // Inflated without a parent; its register button goes through clickListener, which logs
        // out via MainActivity.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_anonymous_user, null);
        view.findViewById(R.id.registerButton).setOnClickListener(clickListener);
        new MaterialDialog.Builder(getActivity())
                .customView(view, true)
                .build().show();
    }

    /**
     * Shows a short toast of the given string resource.
     */
    public void showToast(int id) {
        Toast.makeText(getActivity(), getString(id), Toast.LENGTH_SHORT).show();
    }
}
