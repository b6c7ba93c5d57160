/*
 * Shows a form for writing a comment on the audio passed in the fragment arguments, along with the
 * current user's avatar and name. Sending queues a PostCommentJob, and its result comes back
 * through EventBus only while the fragment is started. On success the audio's comment count goes
 * up by one, is saved, the audio tables are notified and the parent dialog is dismissed. Cancel
 * asks the parent ContentDialogFragment to swap back to the comment list, so the fragment expects
 * to be hosted inside that dialog.
 */
package com.galtetro.app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.comment.PostCommentJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.CircleTransformation;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

public class AddCommentFragment extends Fragment {

    /**
     * Audio argument
     */
    private final static String AUDIO_TAG = "audio";

    private CircleTransformation circleTransformation;
    private EditText editText;
    private RelativeLayout addCommentButton;
    private TextView cancelTextView;
    private ImageView imageView;
    private TextView userName;
    private View userInfoView;
    private UserPreferences user;

    private Audio mAudio;

    /**
     * Passed as the Toast duration in checkFields; 0 is the same value as Toast.LENGTH_SHORT.
     */
    int duration = 0;

    /**
     * Used by the post-comment event handler to defer its work to a later run of this handler's
     * looper instead of doing it inside the event delivery.
     */
    private Handler mHandler = new Handler();

    /**
     * New instance to create the component
     */
    public static AddCommentFragment newInstance(Audio audio) {
        // The audio travels as a parcelable argument rather than a field, so it is still there
        // when the fragment is recreated and read back in onActivityCreated.
        Bundle args = new Bundle();
        args.putParcelable(AUDIO_TAG, audio);
        AddCommentFragment fragment = new AddCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AddCommentFragment() {
        // Required empty public constructor
    }

    @Override public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop form a pair, so PostCommentJob responses
        // are only delivered while the fragment is started.
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_add_comment_layout, container, false);

        addCommentButton = (RelativeLayout) view.findViewById(R.id.comment_button);
        cancelTextView = (TextView) view.findViewById(R.id.cancel_button);
        editText = (EditText) view.findViewById(R.id.edit_text);
        imageView = (ImageView) view.findViewById(R.id.user_avatar);
        userName = (TextView) view.findViewById(R.id.account_username);
        userInfoView = view.findViewById(R.id.user_relative);

        // Both buttons share one listener, which tells them apart by view id.
        addCommentButton.setOnClickListener(clickListener);
        cancelTextView.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views that fillViewWithData and hideUserInfoHeader touch
        // already exist.
        mAudio = getArguments().getParcelable(AUDIO_TAG);
        circleTransformation = new CircleTransformation();
        user = new UserPreferences(getActivity());
        fillViewWithData();

        hideUserInfoHeader();
    }

    public void fillViewWithData(){
        // Image paths containing "/.jpg" or the graph host string get the bundled avatar. Any
        // other path is loaded from the stored value and falls back to the bundled avatar on
        // error. Both are cropped to a circle.
        if(user.getImage().contains("/.jpg") || user.getImage().contains("graph.facebook.com")) Picasso.with(getActivity()).load(R.drawable.ic_avatar).transform(circleTransformation).into(imageView);
        else Picasso.with(getActivity()).load(user.getImage()).transform(circleTransformation).error(R.drawable.ic_avatar).into(imageView);
        userName.setText(user.getUsername());
    }

    /** Handles the result of the post comment job
     *
     * @param  response post comment job response
     * */
    public void onEventMainThread(final PostCommentJob.Response response) {
        mHandler.post(new Runnable() {
            @Override public void run() {
                // An error only shows a toast, so the form stays open and the typed text is kept
                // for another attempt.
                if(response.getStatus()== ResponseStatus.ERROR) Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                else{
                    if(mAudio != null){
                        // The local count is raised by one without waiting for a refresh, then
                        // saved and broadcast so lists showing this audio update.
                        mAudio.setNumcomments(mAudio.getNumcomments()+1);
                        mAudio.saveAudio();
                        GaltetroUtils.notifyAudiableTables(getActivity());
                    }

                    // Dismissal only happens when the parent is a ContentDialogFragment; with any
                    // other parent the form simply stays open.
                    Fragment parent = getParentFragment();
                    if (parent != null && parent instanceof ContentDialogFragment) {
                        ((ContentDialogFragment) parent).dismiss();
                    }
                }
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_button:
                    // The cast assumes the parent is a ContentDialogFragment and is done without a
                    // check.
                    ContentDialogFragment parentFragment = (ContentDialogFragment) getParentFragment();
                    parentFragment.swapFragment(new CommentListFragment().newInstance(mAudio), getActivity().getResources().getString(R.string.info_dialog_fragment_tag));

                    break;
                case R.id.comment_button:
                    checkFields();
                    break;
                default:
                    break;
            }
        }
    };

    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager)getActivity().  getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void checkFields(){
        String comment = editText.getText().toString();

        // Only a zero-length string is rejected, so a comment of just spaces passes and is sent.
        if (comment.length() == 0) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.empty_text_comment), duration);
            toast.show();
        }
        else {
            Toast.makeText(getActivity(),getString(R.string.sending_comment), Toast.LENGTH_SHORT).show();

            // Uses mAudio.getId() without a null check, so an audio must have been passed to
            // newInstance before this is reached.
            PostCommentJob job = new PostCommentJob(getActivity(), comment, mAudio.getId());
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);

            // The keyboard is hidden after the job is queued, while the result still arrives later
            // through onEventMainThread.
            hideKeyboard();
        }
    }

    //hides the user information header when the display height is 1000 pixels or less
    public void hideUserInfoHeader(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // A height of 960 pixels hides the header; 1280 keeps it.
        if(display.getHeight() <= 1000){
            userInfoView.setVisibility(View.GONE);
        }
    }
}
