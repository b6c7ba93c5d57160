/*
 * Shows a playlist's title, description and header images in a dialog, and lets the user play,
 * queue, download or share its audios. The factories put either a whole AudioPlaylist or a title,
 * an audio list, a share-button flag and an optional user id into the arguments bundle.
 * onActivityCreated reads these back into mAudios, mTitle and mDescription, then fills the views
 * that onCreateView bound. Between onStart and onStop the fragment is registered on the default
 * EventBus for AddToPendingJob responses. Download, add and play hand mAudios to the job manager
 * or player and then close the dialog.
 */
package com.galtetro.app.ui.dialog;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddToPendingJob;
import com.galtetro.app.job.PlaylistAudiosDownloadJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * View to display info metadata of a playlist
 */
public class PlaylistDialog extends DialogFragment implements View.OnClickListener {

    private TextView mPlayListTitle;
    private TextView mDescriptionText;

    private View mDownloadButton;
    private View mAddButton;
    private View mPlayButton;
    private View mBackButton;
    private View mShareButton;

    //Header images
    private ImageView mImage;
    private ImageView mMosaic1;
    private ImageView mMosaic2;
    private ImageView mMosaic3;
    private ImageView mMosaic4;

    /**
     * Each small header view has a big twin, and initHeaderImages loads the same image into both
     * members of a pair.
     */
    private ImageView mImageBig;
    private ImageView mMosaic1Big;
    private ImageView mMosaic2Big;
    private ImageView mMosaic3Big;
    private ImageView mMosaic4Big;

    /**
     * A new ProgressDialog is built and assigned here on every showProgress call.
     */
    private ProgressDialog mProgress;

    /**
     * Filled in onActivityCreated from whichever argument form was used, and read by every action
     * button and by initHeaderImages.
     */
    private List<Audio> mAudios;
    private String mTitle;
    /**
     * Set only from an AudioPlaylist; with the title-and-audios form it stays null, so the
     * description view is cleared.
     */
    private String mDescription;

    /**
     * Argument keys; whether PLAYLIST_ARG is present decides both how data is loaded and which
     * share call is made.
     */
    private static final String PLAYLIST_AUDIOS = "audios";
    private static final String PLAYLIST_TITLE = "title";
    private static final String PLAYLIST_SHARE = "share";
    private static final String PLAYLIST_SHARE_USER = "user_share";
    private static final String PLAYLIST_ARG = "playlist";

    /**
     * Title, description and audios are all read from this playlist later, and share goes through
     * sharePlaylist.
     */
    public static PlaylistDialog newInstance(AudioPlaylist playList) {
        Bundle params = new Bundle();
        params.putParcelable(PLAYLIST_ARG, playList);
        PlaylistDialog playlistDialog = new PlaylistDialog();
        playlistDialog.setArguments(params);
        return playlistDialog;
    }

    /**
     * Keeps the share button visible.
     */
    public static PlaylistDialog newInstance(String title, ArrayList<Audio> audios, Long userShare) {
        return newInstance(title, audios, false, userShare);
    }

    /**
     * A true disableShareButton hides the share button. userShare is stored only when non-null,
     * and the share handler reads the missing key as a null id.
     */
    public static PlaylistDialog newInstance(String title, ArrayList<Audio> audios, boolean disableShareButton, Long userShare) {
        Bundle params = new Bundle();
        params.putString(PLAYLIST_TITLE, title);
        params.putBoolean(PLAYLIST_SHARE, disableShareButton);
        params.putParcelableArrayList(PLAYLIST_AUDIOS, audios);
        if (userShare != null) {
            params.putLong(PLAYLIST_SHARE_USER, userShare);
        }
        PlaylistDialog playlistDialog = new PlaylistDialog();
        playlistDialog.setArguments(params);
        return playlistDialog;
    }

    public static void showDialog(FragmentManager supportManager, AudioPlaylist playList) {
        PlaylistDialog dialog = PlaylistDialog.newInstance(playList);
        // STYLE_NO_TITLE drops the window title bar; theme 0 keeps the theme picked for that
        // style. Each showDialog uses the same fragment tag.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(supportManager, "playlist_dialog");
    }

    public static void showDialog(FragmentManager supportManager, String title, ArrayList<Audio> audios, Long userShare) {
        PlaylistDialog dialog = PlaylistDialog.newInstance(title, audios, userShare);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(supportManager, "playlist_dialog");
    }

    public static void showDialog(FragmentManager supportManager, String title, ArrayList<Audio> audios, boolean disableShareButton) {
        // No user id is passed, so the share handler later gives shareFavouritesList a null id.
        PlaylistDialog dialog = PlaylistDialog.newInstance(title, audios, disableShareButton, null);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(supportManager, "playlist_dialog");
    }

    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.dialog_playlist, container, false);

        mPlayListTitle = ((TextView) root.findViewById(R.id.playlist_title));
        mDescriptionText = ((TextView) root.findViewById(R.id.description_text));

        mPlayButton = root.findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(this);

        mDownloadButton = root.findViewById(R.id.downloadButton);
        mAddButton = root.findViewById(R.id.addButton);
        mBackButton = root.findViewById(R.id.back_button);
        mShareButton = root.findViewById(R.id.share_button);
        // Hidden only when the flag is both present and true; the AudioPlaylist form never stores
        // it, so there the button stays visible.
        if (getArguments() != null && getArguments().containsKey(PLAYLIST_SHARE) && getArguments().getBoolean(PLAYLIST_SHARE))
            mShareButton.setVisibility(View.GONE);

        mImage = (ImageView) root.findViewById(R.id.podcast_img);

        mMosaic1 = (ImageView) root.findViewById(R.id.mosaic_1);
        mMosaic2 = (ImageView) root.findViewById(R.id.mosaic_2);
        mMosaic3 = (ImageView) root.findViewById(R.id.mosaic_3);
        mMosaic4 = (ImageView) root.findViewById(R.id.mosaic_4);

        mImageBig = (ImageView) root.findViewById(R.id.podcast_img_big);

        mMosaic1Big = (ImageView) root.findViewById(R.id.mosaic_1_big);
        mMosaic2Big = (ImageView) root.findViewById(R.id.mosaic_2_big);
        mMosaic3Big = (ImageView) root.findViewById(R.id.mosaic_3_big);
        mMosaic4Big = (ImageView) root.findViewById(R.id.mosaic_4_big);

        mAddButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mDownloadButton.setOnClickListener(this);

        // A TextView needs the selected state to run a marquee when its layout asks for one.
        mPlayListTitle.setSelected(true);
        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the views used by fillDataWithView and initHeaderImages are
        // already bound. Every factory sets arguments, so params is not null here.
        Bundle params = getArguments();
        if (params.containsKey(PLAYLIST_ARG)) {
            AudioPlaylist playList = params.getParcelable(PLAYLIST_ARG);
            mAudios = playList.getAudios();
            mTitle = playList.getName();
            mDescription = playList.getDescription();
        } else {
            // Either value is null if its key was never stored.
            mAudios = params.getParcelableArrayList(PLAYLIST_AUDIOS);
            mTitle = params.getString(PLAYLIST_TITLE);
        }
        fillDataWithView();
        initHeaderImages();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so response events reach this
        // dialog only while it is started.
        EventBus.getDefault().register(this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    /**
     * Fill data with the current UI components
     */
    public void fillDataWithView() {
        mPlayListTitle.setText(mTitle);
        mDescriptionText.setText(mDescription);
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name, so toasts can
     * be shown directly. A CONNECTION_ERROR status wins; otherwise getStat picks the toast, and
     * any value besides OK and ERROR shows nothing.
     */
    public void onEventMainThread(AddToPendingJob.Response event) {
        if (event.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        } else
            switch (event.getStat()) {
                case OK:
                    Toast.makeText(getActivity(), R.string.audio_pending_added, Toast.LENGTH_SHORT).show();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                    break;
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadButton:
                // Downloads run as a background job holding the whole list, so the dialog can
                // close at once.
                PlaylistAudiosDownloadJob job = new PlaylistAudiosDownloadJob(getActivity(), mAudios, false);
                GaltetroJobManager.getInstance(getActivity()).addJob(job);
                Toast.makeText(getActivity(), getString(R.string.playlist_downloading), Toast.LENGTH_SHORT).show();
                dismiss();
                break;
            case R.id.addButton:
                PlayerManager playerManager = PlayerManager.getInstance(getActivity());
                // Unlike play, this leaves the current play list in place and adds these audios to
                // it.
                playerManager.queueAudios(getActivity(), mAudios, false);
                dismiss();
                break;
            case R.id.back_button:
                dismiss();
                break;
            case R.id.share_button:
                // A full playlist is shared as itself; otherwise the favourites list is shared
                // with the stored user id, or null when none was given.
                if (getArguments().containsKey(PLAYLIST_ARG))
                    GaltetroUtils.sharePlaylist(getActivity(), (AudioPlaylist) getArguments().getParcelable(PLAYLIST_ARG));
                else {
                    Long userShareId = getArguments() != null && getArguments().containsKey(PLAYLIST_SHARE_USER) ? getArguments().getLong(PLAYLIST_SHARE_USER) : null;
                    GaltetroUtils.shareFavouritesList(getActivity(), userShareId);
                }
                break;
            case R.id.playButton:
                // The play list is cleared before queueing, so after this only these audios
                // remain; reversing the two calls would wipe the new queue.
                PlayList.getInstance(getActivity()).clearPlayList();
                PlayerManager.getInstance(getActivity()).queueAudios(getActivity(), mAudios, true);
                dismiss();
                break;
            default:
                break;
        }
    }


    /**
     * Decide the distribution of images in the playlist header.
     */
    public void initHeaderImages() {
        // Every header view is hidden first, so only the views chosen below end up visible.
        mImage.setVisibility(View.GONE);

        mMosaic1.setVisibility(View.GONE);
        mMosaic2.setVisibility(View.GONE);
        mMosaic3.setVisibility(View.GONE);
        mMosaic4.setVisibility(View.GONE);

        mImageBig.setVisibility(View.GONE);

        mMosaic1Big.setVisibility(View.GONE);
        mMosaic2Big.setVisibility(View.GONE);
        mMosaic3Big.setVisibility(View.GONE);
        mMosaic4Big.setVisibility(View.GONE);

        // A null or empty list leaves the whole header hidden.
        if (mAudios != null && mAudios.size() > 0) {
            int numberOfAlbums = mAudios.size();
            // A single audio gets one full image in both sizes, with the big one fitted and
            // center-cropped; two or more use the mosaic.
            if (numberOfAlbums == 1) {
                Picasso.with(getActivity()).load(mAudios.get(0).getImage()).into(mImage);
                mImage.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(mAudios.get(0).getImage()).fit().centerCrop().into(mImageBig);
                mImageBig.setVisibility(View.VISIBLE);
            } else {
                // The mosaic always has the first tile. Each further tile appears only when the
                // list is longer than that tile's index, so 3 audios show tiles 1 to 3 and leave
                // tile 4 hidden, and audios past the fourth are never shown.
                Picasso.with(getActivity()).load(mAudios.get(0).getImage()).into(mMosaic1);
                mMosaic1.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(mAudios.get(0).getImage()).into(mMosaic1Big);
                mMosaic1Big.setVisibility(View.VISIBLE);

                if (numberOfAlbums > 1) {
                    Picasso.with(getActivity()).load(mAudios.get(1).getImage()).into(mMosaic2);
                    mMosaic2.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(mAudios.get(1).getImage()).into(mMosaic2Big);
                    mMosaic2Big.setVisibility(View.VISIBLE);
                }
                if (numberOfAlbums > 2) {
                    Picasso.with(getActivity()).load(mAudios.get(2).getImage()).into(mMosaic3);
                    mMosaic3.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(mAudios.get(2).getImage()).into(mMosaic3Big);
                    mMosaic3Big.setVisibility(View.VISIBLE);
                }
                if (numberOfAlbums > 3) {
                    Picasso.with(getActivity()).load(mAudios.get(3).getImage()).into(mMosaic4);
                    mMosaic4.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(mAudios.get(3).getImage()).into(mMosaic4Big);
                    mMosaic4Big.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Display a loading dialog
     */
    public void showProgress() {
        // The dialog is indeterminate and not cancelable, so the back key does not close it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }
}
