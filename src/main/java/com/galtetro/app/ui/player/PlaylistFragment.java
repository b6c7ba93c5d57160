/*
 * Shows the expanded player screen for either an audio or a radio station: a header with
 * thumbnail, title, like and comment badges, and a drag-sortable list below it that holds the
 * current playlist or related radios. The audio row is read from the local database through a
 * cursor loader keyed by mAudioId. When that row arrives, fillData builds the playlist adapter,
 * refreshData queues a background job for related audios, and the like loader sets the heart. Job
 * responses and player events come back through the EventBus onEventMainThread methods, which
 * update badges, controls and paging state. Sliding-panel callbacks are forwarded to the child
 * player fragment chosen by loadPlayerFragment, and reload switches between audio and radio mode
 * by resetting the paging counters and restarting loaders.
 */
package com.galtetro.app.ui.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galtetro.app.R;
import com.galtetro.app.adapters.PlayListRelatedAudioAdapter;
import com.galtetro.app.adapters.RadioRelatedAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.AddToLikeJob;
import com.galtetro.app.api.audios.DeleteFromLikeJob;
import com.galtetro.app.api.audios.GetNextAudiosJob;
import com.galtetro.app.api.player.IsPremiumJob;
import com.galtetro.app.api.player.RelatedAudiosJob;
import com.galtetro.app.api.radio.AddRadioToLikeJob;
import com.galtetro.app.api.radio.DeleteRadioFromLikeJob;
import com.galtetro.app.api.radio.RadioRelatedJob;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.interfaces.DragListener;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioLike;
import com.galtetro.app.model.RadioRelated;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.PlayerContainer;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.PlayerStatus;
import com.galtetro.app.player.RadioStatus;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.ui.LoadingFooterFragment;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.radio.RadioPlayerFragment;
import com.galtetro.app.util.CircleTransformation;
import com.galtetro.app.util.GaltetroUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the loader callback for the audio, like and related-radio cursors, as the drag listener
 * for row reordering, and as the slide listener registered with the host's sliding panel. The host
 * activity must implement PlayerContainer, and its sliding panel is fetched by casting.
 */
public class PlaylistFragment extends LoadingFooterFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, DragListener,
        SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Highest related-audio page already sent as a job. refreshData sends a request only when
     * mPageIndex exceeds it, so repeated footer triggers for the same page queue nothing. reload
     * resets it to 0.
     */
    private int lastPageRequest;
    /**
     * Exists only after an IsPremiumJob response reports a non-premium user. Otherwise it is null,
     * and the pause, resume and destroy paths check for that.
     */
    private PublisherAdView mAdView;
    private LinearLayout mBannerLayout;
    private ListView mListView;
    private TextView mBadgeLikes, mBadgeComments, mThumbnailTitle, mThumbnailSubtitle;
    private ImageView mThumbnail, mLikesButton, mPlayThumbnail, mMinimizeImage, mButtonSettings;
    private RelativeLayout mCollapsePlayerImage, mCollapsePlayer, mHeaderPlaylist;
    private ProgressDialog mProgress;
    private PlayListRelatedAudioAdapter mAdapter;
    private RadioRelatedAdapter mRadioAdapter;
    private View mRadioTitle, mInfoThumbnail, mActionButtons, mCommentsButton, mShareButton, mLikesLayout;
    /**
     * Audio currently shown, built from the playlist-audio cursor. It stays null until that loader
     * delivers a row, and reload and radio mode clear it. refreshData, the share and like clicks,
     * and the audio_liked loader depend on it.
     */
    private Audio mAudio;
    private View mHeaderLayout;
    /**
     * Used to post the header and list updates in fillData and onPanelChanged so they run after
     * the current callback returns.
     */
    private Handler mHandler = new Handler();
    private SlidingUpPanelLayout mSlidePanel;
    /**
     * Child fragment in player_header, either a PlayerFragment or a RadioPlayerFragment, which
     * receives every panel slide callback. loadPlayerFragment sets it in onCreateView before
     * onActivityCreated registers this fragment as the panel's listener.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPlayerFragment;
    /**
     * Non-null means radio mode. Click handling, refreshData, the loaders and the header layout
     * all branch on it.
     */
    private Radio mRadio;
    /**
     * Id of the audio whose row the playlist loader selects and whose PlayerStatus events are
     * accepted. reload(Radio) sets it to -1 so that no audio status matches.
     */
    private long mAudioId;

    /**
     * Highest related-audio page already added to the adapter. Responses for that page or an
     * earlier one are dropped, so a duplicate or late delivery does not add the same rows twice.
     */
    private int lastPageReceived;
    /**
     * Makes only the first related-radios cursor of a radio trigger refreshData. Later cursors,
     * which follow database changes, only swap the adapter. fillData(Radio) resets it.
     */
    private boolean relatedRadiosLoaded = false;

    /**
     * Audio mode. The id is stored under "id" and read in onCreateView.
     */
    public static PlaylistFragment newInstance(long audioID) {

        Bundle args = new Bundle();
        args.putLong("id", audioID);

        PlaylistFragment f = new PlaylistFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Radio mode. No "id" key is stored, so getLong("id") in onCreateView yields Bundle's default
     * of 0. That makes the mAudioId > 0 check in onStart skip posting a status.
     */
    public static PlaylistFragment newInstance(Radio radio) {

        Bundle args = new Bundle();
        args.putParcelable("radio", radio);
        PlaylistFragment f = new PlaylistFragment();
        f.setArguments(args);


        return f;
    }

    /**
     * Only the radio is restored here. The audio id is read in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("radio")) {
            mRadio = getArguments().getParcelable("radio");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        mBannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
        
        // Both headers are inflated without a parent, so the attach flag has no effect. They are
        // added to the list later with addHeaderView in onActivityCreated.
        mHeaderLayout = LayoutInflater.from(getActivity()).inflate(R.layout.header_player, null, true);
        mHeaderPlaylist = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.header_player_playlist, null, true);

        mButtonSettings = ((ImageView) mHeaderPlaylist.findViewById(R.id.buttonSettings));
        mButtonSettings.setOnClickListener(clickListener);

        // Must be read before loadPlayerFragment, because PlayerFragment.newInstance takes this
        // id.
        mAudioId = getArguments().getLong("id");

        loadPlayerFragment();

        mLikesButton = (ImageView) view.findViewById(R.id.likes_button);

        view.findViewById(R.id.top_bar_click).setOnClickListener(clickListener);
        mInfoThumbnail = view.findViewById(R.id.info_thumbnail);
        mActionButtons = view.findViewById(R.id.action_buttons);
        mCommentsButton = view.findViewById(R.id.comments_layout);
        mCommentsButton.setOnClickListener(clickListener);
        mLikesLayout = view.findViewById(R.id.likes_layout);
        mLikesLayout.setOnClickListener(clickListener);
        mShareButton = view.findViewById(R.id.share_button);
        mShareButton.setOnClickListener(clickListener);
        mBadgeLikes = (TextView) view.findViewById(R.id.badge_likes);
        mBadgeComments = (TextView) view.findViewById(R.id.badge_comments);
        mThumbnailTitle = (TextView) view.findViewById(R.id.player_thumbnail_title);
        mThumbnailTitle.setSelected(true);
        mThumbnailSubtitle = (TextView) view.findViewById(R.id.player_thumbnail_subtitle);

        mThumbnail = (ImageView) view.findViewById(R.id.player_thumbnail);

        mPlayThumbnail = (ImageView) view.findViewById(R.id.player_play_button);
        mPlayThumbnail.setOnClickListener(clickListener);

        mRadioTitle = view.findViewById(R.id.radioTitle);

        mSlidePanel = ((PlayerContainer) getActivity()).getSlidingUpPanelLayout();
        mSlidePanel.setEnableDragViewTouchEvents(false);
        mSlidePanel.addNoDragView(view.findViewById(R.id.top_bar_content));
        mSlidePanel.addNoDragView(mBannerLayout);
        mCollapsePlayer = (RelativeLayout) view.findViewById(R.id.collapse_player);
        mCollapsePlayerImage = (RelativeLayout) view.findViewById(R.id.relative_image);
        mCollapsePlayer.setOnClickListener(clickListener);
        mCollapsePlayerImage.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Order matters here. Headers are added before setAdapter, because older ListView versions
     * reject headers added after an adapter. The sticky EventBus registration comes last, so
     * replayed events find every view and the adapter ready.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mListView = getListView();
        mSlidePanel.setScrollView(mListView, this);
        mThumbnailTitle.setText("");
        mThumbnailSubtitle.setText("");
        // With no row for mAudioId, as in radio mode with id 0, moveToFirst fails in
        // onLoadFinished and nothing changes.
        getLoaderManager().initLoader(R.id.loader_playlist_audio, null, this);
        mAdapter = new PlayListRelatedAudioAdapter(getActivity(), getChildFragmentManager(), null, this);


        mListView.addHeaderView(mHeaderLayout);
        mListView.addHeaderView(mHeaderPlaylist);
        mListView.setAdapter(mAdapter);

        if (mRadio != null) {
            fillData(mRadio);
            getLoaderManager().restartLoader(R.id.radio_liked, null, this);
        } else {
            // Builds a PlayerStatus from the service's current state so the play button matches
            // before any status event arrives.
            PlayerState state = PlayerService.getPlayerState();
            onEventMainThread(new PlayerStatus(mAudioId, state));
        }

        // Sticky registration immediately delivers the last sticky event of each handled type,
        // which can run the handlers below at once.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Runs the premium check on every start, so the ad banner is decided afresh by the
     * IsPremiumJob response.
     */
    @Override
    public void onStart() {
        super.onStart();

        IsPremiumJob job = new IsPremiumJob(getActivity());
        GaltetroJobManager.getInstance(getActivity()).addJob(job);

        Audio currentAudio = PlayList.getInstance(getActivity()).getCurentAudio();
        // In audio mode, switches to the playlist's current track if it changed while the fragment
        // was stopped. Otherwise the header could show an old audio.
        if (mRadio == null && currentAudio != null && !currentAudio.equals(mAudio)) {
            reload(currentAudio.getId());
        }

        PlayerState state = PlayerManager.getInstance(getActivity()).getPlayerState();
        // Posting goes to every subscriber, including this fragment's own PlayerStatus handler.
        // The mAudioId > 0 check skips radio mode (-1) and a missing id (0).
        if (state != null && mAudioId > 0) {
            PlayerStatus playerStatus = new PlayerStatus(mAudioId, state);
            EventBus.getDefault().post(playerStatus);
        }

        if (mSlidePanel != null && mSlidePanel.getPanelState() != null) {
            // Brings the header into line with the panel's current state, since panel callbacks
            // may have fired while the fragment was stopped.
            onPanelChanged(mSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeAds();
    }

    @Override
    public void onPause() {
        super.onPause();

        pauseAds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerSticky in onActivityCreated, so no event handler touches views after
        // they are gone.
        EventBus.getDefault().unregister(this);
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Audio mode requests each page at most once through lastPageRequest; for example, with
     * mPageIndex 2 and lastPageRequest 1 a job for page 2 is sent and lastPageRequest becomes 2.
     * Radio mode has no such guard. If neither an audio nor a radio is set, nothing is sent.
     */
    @Override
    protected void refreshData() {
        if (mAudio != null && mRadio == null && mPageIndex > lastPageRequest) {
            RelatedAudiosJob job = new RelatedAudiosJob(getActivity(), mAudio, mPageIndex);
            GaltetroJobManager.getInstance(getActivity()).addJob(job);
            lastPageRequest = mPageIndex;
        } else if (mAudio == null && mRadio != null) {
            // The radio's subcategory id must be numeric text, or Long.parseLong throws
            // NumberFormatException.
            RadioRelatedJob job = new RadioRelatedJob(getActivity().getApplication(), Long.parseLong(mRadio.getSubcategoryid()), "es", mPageIndex);
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);
        }
    }

    /**
     * Example: with lastPageReceived 1, a successful response for page 2 with 10 items adds them,
     * sets lastPageReceived to 2 and tells the footer page 3 comes next. An empty page reports no
     * more items. A failure keeps mPageIndex so the same page can be retried.
     */
    public void onEventMainThread(final RelatedAudiosJob.Response response) {
        if (lastPageReceived < response.getRequestedPage())
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                mAdapter.addRelatedData(response.getData());
                lastPageReceived = response.getRequestedPage();
                boolean moreItems = false;
                if (response.getData() != null && response.getData().size() > 0) {
                    moreItems = true;
                }
                onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
            } else {
                // The toast appears only when the network is up. Offline errors are reported to
                // the footer by reload and fillData instead.
                if (GaltetroUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
                }
                onFinishLoadData(response.getStatus(), false, mPageIndex);
            }
    }

    /**
     * Only sets the footer state. The related-radio rows reach the list through the related-radios
     * cursor loader, not from this response's data.
     */
    public void onEventMainThread(RadioRelatedJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            boolean moreItems = false;
            if (response.getRadios() != null && response.getRadios().size() > 0) {
                moreItems = true;
            }
            onFinishLoadData(response.getStatus(), moreItems, mPageIndex + 1);
        } else {
            if (GaltetroUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_LONG).show();
            }
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    /**
     * Any non-success status is treated like a premium user, and the banner is hidden.
     */
    public void onEventMainThread(IsPremiumJob.Response response) {

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (!response.isIspremium()) {
                configureAds(mBannerLayout);
                mBannerLayout.setVisibility(View.VISIBLE);
            } else {
                mAdView = null;
                mBannerLayout.setVisibility(View.GONE);
            }
        } else {
            mAdView = null;
            mBannerLayout.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(PlayerStatus status) {
        // Events for other audios are ignored. BUFFERING is skipped so the icon keeps its last
        // play or pause state while loading.
        if (status.getAudioId() == mAudioId && status.getState() != null && status.getState() != PlayerState.BUFFERING) {
            changePlayerControls(status.getState());
        }
    }

    public void onEventMainThread(RadioStatus status) {
        // Compares the radio status id with the shown radio's id, so statuses from other stations
        // leave the button alone.
        if (mRadio != null && status.getAudioId() == mRadio.getId() && status.getState() != null && status.getState() != PlayerState.BUFFERING) {
            changePlayerControls(status.getState());
        }
    }

    public void onEventMainThread(Action action) {
        switch (action) {
            // Previous and next both take the playlist's new current audio and force a reload,
            // even when the id matches.
            case PREVIOUS:
            case NEXT:
                mAudioId = PlayList.getInstance(getActivity()).getCurentAudio().getId();
                reload(mAudioId, true);
                break;
            case LOAD_MORE_AUDIOS:
                new MaterialDialog.Builder(getActivity()).title(getString(R.string.continuous_playback_title))
                        .content(getString(R.string.load_more_audios))
                        .positiveText(getString(R.string.ok))
                        .negativeText(getString(R.string.cancel))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                showProgress();
                                // The next batch is requested relative to the audio shown now. The
                                // progress dialog stays until the GetNextAudiosJob response
                                // handler dismisses it.
                                GaltetroJobManager.getInstance(getActivity()).addJob(new GetNextAudiosJob(getActivity(), mAudioId));
                            }
                        })
                        .show();
                // Clears every sticky event on the default bus, so a later registerSticky does not
                // replay an event retained before this point and reopen this dialog.
                EventBus.getDefault().removeAllStickyEvents();
                break;
            case AUDIO_ADDED:
                Audio currentAudio = PlayList.getInstance(getActivity()).getCurentAudio();
                // A forced reload rebuilds the list so it includes the newly added audio.
                reload(currentAudio.getId(), true);
                break;
            case CHROMECAST_ERROR:
                new MaterialDialog.Builder(getActivity()).content(getString(R.string.chromecast_error_rtmp))
                        .positiveText(getString(R.string.ok))
                        .show();
                break;
        }

    }

    /**
     * Dismisses the progress dialog for every outcome. Audios are appended whenever data is
     * present, even for statuses other than CONNECTION_ERROR and SUCCESS.
     */
    public void onEventMainThread(GetNextAudiosJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        } else if (response.getData() != null) {
            PlayList.getInstance(getActivity()).addAudios(response.getData());
        }
    }

    public void onEventMainThread(DownloadChangedEvent event) {
        if (mAdapter != null) {
            mAdapter.changeStatus(event.audio);
        }
    }

    private void changePlayerControls(PlayerState state) {
        // Any state other than PLAYING, including null, shows the play icon.
        mPlayThumbnail.setImageResource(state == PlayerState.PLAYING ? R.drawable.player_pause : R.drawable.player_play);
    }


    /**
     * Destroys any earlier ad view before making a new one, and clears the container so only one
     * banner is shown.
     */
    protected void configureAds(LinearLayout view) {
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = new PublisherAdView(getActivity());
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        mAdView.setAdSizes(AdSize.SMART_BANNER);
        view.removeAllViews();
        view.addView(mAdView);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        mAdView.resume();
    }

    protected void resumeAds() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    protected void pauseAds() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Shared by the header controls and by the register button in the anonymous-user dialog, so
     * each case is keyed by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.buttonSettings:
                    toggleSettingsButton();
                    break;
                case R.id.share_button:
                    if (getActivity() != null && mAudio!=null && mAudio.getTitle()!=null) {
                        GaltetroUtils.shareAudio(getActivity(),
                                getActivity().getString(R.string.share_text, mAudio.getTitle()) + " " + mAudio.getShareurl());
                    }
                    break;
                case R.id.top_bar_click:
                    if (getActivity() != null) {
                        ((PlayerContainer) getActivity()).togglePlayer();
                    }
                    break;
                case R.id.collapse_player:
                    if (getActivity() != null) {
                        ((PlayerContainer) getActivity()).collapsePlayer();
                    }
                    break;
                case R.id.relative_image:
                    if (getActivity() != null) {
                        ((PlayerContainer) getActivity()).togglePlayer();
                    }
                    break;
                case R.id.player_play_button:
                    // In radio mode the play button toggles the station through PlayerManager
                    // instead of the audio playlist.
                    if (mRadio == null && getActivity() != null) {
                        PlayerManager.getInstance(getActivity()).togglePlayPause();
                    } else {
                        PlayerManager.getInstance(getActivity()).togglePlayPauseRadio(mRadio);
                    }
                    break;
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
                case R.id.comments_layout:
                    // The comments dialog receives the shown audio and this fragment's id as text.
                    ContentDialogFragment.showDialog(getChildFragmentManager(), mAudio, true, String.valueOf(getId()));
                    break;
                case R.id.likes_layout:

                    UserPreferences userPreferences = new UserPreferences(getActivity());
                    if (userPreferences.isAnonymous()) {
                        showAnonymousMessage();
                    } else {
                        if (GaltetroUtils.isNetworkAvailable(getActivity())) {
                            // The tag is set by the like loaders: true when a like row exists. A
                            // null tag, before the loader finishes, counts as not liked, so the
                            // tap adds a like.
                            Boolean isLike = (Boolean) mLikesButton.getTag();
                            if (mRadio == null) {
                                if (isLike != null && isLike) {
                                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteFromLikeJob(getActivity(), mAudio));
                                } else {
                                    GaltetroJobManager.getInstance(getActivity()).addJob(new AddToLikeJob(getActivity(), mAudio));
                                }
                            } else {
                                if (isLike != null && isLike) {
                                    GaltetroJobManager.getInstance(getActivity()).addJob(
                                            new DeleteRadioFromLikeJob(getActivity(), mRadio));
                                } else {
                                    GaltetroJobManager.getInstance(getActivity()).addJob(
                                            new AddRadioToLikeJob(getActivity(), mRadio));
                                }
                            }
                            // Stays disabled until one of the like response handlers re-enables
                            // it, so a double tap cannot queue a second job.
                            mLikesLayout.setEnabled(false);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.like_offline_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Flips edit mode in the adapter and row dragging in the list together, then redraws the
     * visible rows so handles and delete buttons appear or disappear. The list must be a
     * DragSortListView.
     */
    public void toggleSettingsButton() {

        if (mAdapter.isEditMode())
        {
            mAdapter.setEditMode(false);
            ((DragSortListView) mListView).setDragEnabled(false);
            mButtonSettings.setBackgroundResource(R.drawable.grey_button);
            mButtonSettings.setImageResource(R.drawable.ic_settings);
        }
        else
        {
            mAdapter.setEditMode(true);
            ((DragSortListView) mListView).setDragEnabled(true);
            mButtonSettings.setBackgroundResource(R.drawable.filter_white_button);
            mButtonSettings.setImageResource(R.drawable.ic_filter_close);
        }

        mListView.invalidateViews();
    }

    /**
     * Only syncs the button's look with the adapter's edit mode. Dragging itself is set in
     * fillData. It is called after fillData installs a new adapter.
     */
    public void updateSettingsButton() {
        if (mAdapter.isEditMode()) {
            mButtonSettings.setBackgroundResource(R.drawable.filter_white_button);
            mButtonSettings.setImageResource(R.drawable.ic_filter_close);
        } else {
            mButtonSettings.setBackgroundResource(R.drawable.grey_button);
            mButtonSettings.setImageResource(R.drawable.ic_settings);
        }
        mListView.invalidateViews();
    }

    /**
     * Re-enables the likes control first so every outcome frees it. getStatus reports the
     * transport result and getStat the server's answer. Stat values other than OK and ERROR change
     * nothing.
     */
    public void onEventMainThread(AddToLikeJob.Response response) {
        mLikesLayout.setEnabled(true);
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
        } else {
            switch (response.getStat()) {
                case OK:
                    Toast.makeText(getActivity(), R.string.player_add_to_like_audio, Toast.LENGTH_SHORT).show();
                    // Relies on the badge holding plain integer text as set by fillData. For
                    // example, "4" becomes "5", and updateLikesVisibility then shows the badge.
                    mBadgeLikes.setText(Integer.toString(Integer.parseInt(mBadgeLikes.getText().toString()) + 1));
                    updateLikesVisibility();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Same flow as the audio like response, with the radio confirmation text.
     */
    public void onEventMainThread(AddRadioToLikeJob.Response response) {
        mLikesLayout.setEnabled(true);
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
        } else {
            switch (response.getStat()) {
                case OK:
                    Toast.makeText(getActivity(), R.string.player_add_to_like_radio, Toast.LENGTH_SHORT).show();
                    mBadgeLikes.setText(Integer.toString(Integer.parseInt(mBadgeLikes.getText().toString()) + 1));
                    updateLikesVisibility();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Mirrors the add handler but decrements the count. For example, "1" becomes "0", and
     * updateLikesVisibility then hides the badge.
     */
    public void onEventMainThread(DeleteFromLikeJob.Response response) {
        mLikesLayout.setEnabled(true);

        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            switch (response.getStat()) {
                case OK:
                    mBadgeLikes.setText(Integer.toString(Integer.parseInt(mBadgeLikes.getText().toString()) - 1));
                    updateLikesVisibility();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }


    /**
     * Radio counterpart of the audio unlike handler, decrementing the same likes badge.
     */
    public void onEventMainThread(DeleteRadioFromLikeJob.Response response) {
        mLikesLayout.setEnabled(true);

        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            switch (response.getStat()) {
                case OK:
                    mBadgeLikes.setText(Integer.toString(Integer.parseInt(mBadgeLikes.getText().toString()) - 1));
                    updateLikesVisibility();
                    break;
                case ERROR:
                    Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Returns a database cursor loader for one of four ids, or null for any other id. The
     * audio_liked case reads mAudio, which is only restarted after onLoadFinished has set it.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case R.id.audio_liked:
                String where = "audio = ?";
                String[] whereArgs = {String.valueOf(mAudio.getId())};
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(AudioLike.class, null),
                        null, where, whereArgs, null);
                break;
            case R.id.loader_playlist_audio:
                String[] selectionArgs = { String.valueOf(mAudioId) };
                loader = new CursorLoader(getActivity().getApplication(), ContentProvider.createUri(Audio.class, null),
                        null, "_id=?", selectionArgs, null);
                break;
            case R.id.radio_liked:
                if (mRadio != null) {
                    where = "radio = ?";
                    whereArgs = new String[]{String.valueOf(mRadio.getId())};
                    loader = new CursorLoader(getActivity(), ContentProvider.createUri(RadioLike.class, null),
                            null, where, whereArgs, null);
                    break;
                }
                // without a radio this falls through to the related radios loader
            case R.id.related_radios_loader:
                // Selects related-radio rows whose radio belongs to the shown radio's subcategory.
                // Ordering by _id keeps rows in insertion order across reloads.
                String selection = "radio IN (SELECT _id FROM Radio where subcategoryid = ?)";
                selectionArgs = new String[] {mRadio.getSubcategoryid()};
                loader = new CursorLoader(getActivity().getApplication(), ContentProvider.createUri(RadioRelated.class, null),
                        null, selection, selectionArgs, "_id ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // For both like loaders, any matching row means liked: the heart shows the liked drawable
        // and the tag becomes true, which the likes click reads.
        switch (loader.getId()) {
            case R.id.audio_liked:
            case R.id.radio_liked:
                if (data != null && data.getCount() > 0) {
                    mLikesButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_heart_disabled));
                    mLikesButton.setTag(true);
                } else {
                    mLikesButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_heart));
                    mLikesButton.setTag(false);
                }
                break;
            case R.id.loader_playlist_audio:
                int numComments;
                if (data != null && data.moveToFirst()) {
                    long id = data.getLong(data.getColumnIndex("_id"));
                    numComments = data.getInt(data.getColumnIndex("numcomments"));
                    // Rewrites the comments badge only when the stored count differs, for example
                    // from "3" to 4.
                    if (GaltetroUtils.getInteger(mBadgeComments.getText().toString()) != numComments) {
                        mBadgeComments.setText(String.valueOf(numComments));
                        updateCommentsVisibility();
                    }

                    // If the row is the audio already shown, or radio mode is active, this is just
                    // a database update. The list is redrawn when the playlist has more than one
                    // entry, and the return skips rebuilding the adapter and restarting paging.
                    if ((mAudio != null && mAudio.getId().equals(id)) || mRadio != null) {
                        if (mAudio != null && mAudio.getId().equals(id)) {

                            ArrayList<Audio> playlist = PlayList.getInstance(getActivity()).getPlayList();
                            if (playlist != null && playlist.size() > 1) {

                                if (mListView != null) {
                                    mListView.invalidateViews();
                                }
                            }
                        }
                        return;
                    }

                    // A different audio: build it from the cursor and fill the header and list.
                    // Related audios and the like state are fetched with mAudio already set, as
                    // refreshData and the audio_liked loader need.
                    mAudio = new Audio(data);
                    fillData(mAudio);
                    refreshData();
                    getLoaderManager().restartLoader(R.id.audio_liked, null, this);
                }
                break;

            // Every cursor replaces the rows. Only the first one after fillData(Radio) asks the
            // server for related radios.
            case R.id.related_radios_loader:
                mRadioAdapter.swapCursor(data);
                if (!relatedRadiosLoaded)
                {
                    relatedRadiosLoaded = true;
                    refreshData();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing mAudio makes the next delivered row count as a new audio in onLoadFinished.
        if (loader.getId() == R.id.loader_playlist_audio) {
            mAudio = null;
        }
    }

    /**
     * All slide callbacks are forwarded to the child player fragment, which must be set before the
     * panel slides.
     */
    @Override
    public void onPanelSlide(View view, float slideOffset) {
        mPlayerFragment.onPanelSlide(view, slideOffset);
    }

    @Override
    public void onPanelCollapsed(View view) {
        mPlayerFragment.onPanelCollapsed(view);
        onPanelChanged(false);
	      if (mListView != null)
	      {
		      // Scrolls the list back to the top, so the collapsed mini-player shows from the
		      // start of the list.
		      mListView.setSelection(0);
	      }
    }

    @Override
    public void onPanelExpanded(View view) {
        mPlayerFragment.onPanelExpanded(view);
        onPanelChanged(true);
    }

    @Override
    public void onPanelAnchored(View view) {
        mPlayerFragment.onPanelAnchored(view);
    }

    @Override
    public void onPanelHidden(View view) {
        mPlayerFragment.onPanelHidden(view);
    }

    /**
     * Posted to the handler so the visibility changes run after the current panel or lifecycle
     * callback. Expanded shows the full header with a collapse control and hides the mini
     * thumbnail and play button. Collapsed does the reverse and refreshes the play icon from
     * PlayerManager.
     */
    private void onPanelChanged(final boolean expanded) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (expanded) {
                    mCollapsePlayerImage.setVisibility(View.GONE);
                    mCollapsePlayer.setVisibility(View.VISIBLE);
                    mInfoThumbnail.setVisibility(View.GONE);
                    if (mRadio == null) {
                        mActionButtons.setVisibility(View.VISIBLE);
                        mCommentsButton.setVisibility(View.VISIBLE);
                        mShareButton.setVisibility(View.VISIBLE);
                    } else {
                        mActionButtons.setVisibility(View.VISIBLE);
                        mCommentsButton.setVisibility(View.GONE);
                        mShareButton.setVisibility(View.GONE);
                    }
                    mPlayThumbnail.setVisibility(View.GONE);
                    mRadioTitle.setVisibility(mRadio == null ? View.GONE : View.VISIBLE);
                } else {
                    mCollapsePlayerImage.setVisibility(View.VISIBLE);
                    mCollapsePlayer.setVisibility(View.GONE);
                    mInfoThumbnail.setVisibility(View.VISIBLE);
                    mActionButtons.setVisibility(View.GONE);
                    mPlayThumbnail.setVisibility(View.VISIBLE);
                    mRadioTitle.setVisibility(View.GONE);
                    changePlayerControls(PlayerManager.getInstance(getActivity()).getPlayerState());
                }
            }
        });
    }

    /**
     * Posted, and skipped if the fragment has no activity or list by then. It installs a new
     * PlaylistRelatedAudioAdapter each time, so earlier rows and edit state live only in the old
     * adapter.
     */
    private void fillData(final Audio audio) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && mListView != null){
                    mThumbnailTitle.setText(audio.getTitle());
                    mThumbnailSubtitle.setText(audio.getPodcasttitle());
                    // http URLs go to Picasso as strings and an empty path shows no picture. Any
                    // other value is treated as a local file path.
                    if (TextUtils.isEmpty(audio.getImage()) || audio.getImage().contains("http")) {
                        Picasso.with(activity.getApplication()).load(TextUtils.isEmpty(audio.getImage()) ? null : audio.getImage()).fit().centerCrop().transform(new CircleTransformation()).into(mThumbnail);
                    } else {
                        Picasso.with(activity.getApplication()).load(new File(audio.getImage())).fit().centerCrop().transform(new CircleTransformation()).into(mThumbnail);
                    }
                    mBadgeLikes.setText(String.valueOf(audio.getNumrecommends()));
                    mBadgeComments.setText(String.valueOf(audio.getNumcomments()));

                    mAdapter = new PlayListRelatedAudioAdapter(activity, getChildFragmentManager(), null, PlaylistFragment.this);
                    mListView.setAdapter(mAdapter);
                    ArrayList<Audio> playlist = PlayList.getInstance(activity).getPlayList();

                    // The playlist is listed only when it has more than one audio, and only then
                    // are the playlist header's children shown. With one audio or none, the
                    // adapter is emptied and the children are hidden.
                    if (playlist != null && playlist.size() > 1) {
                        mAdapter.swapData(playlist);
                        int childCount = mHeaderPlaylist.getChildCount();
                        for (int i = 0; i < childCount; i++)
                        {
                            mHeaderPlaylist.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                        mHeaderPlaylist.setVisibility(View.VISIBLE);
                    } else {
                        mAdapter.swapData(null);
                        int childCount = mHeaderPlaylist.getChildCount();
                        for (int i = 0; i < childCount; i++)
                        {
                            mHeaderPlaylist.getChildAt(i).setVisibility(View.GONE);
                        }

                    }

                    // Rows are dragged from their handler view and removed by clicking their
                    // delete_audio view. Drops are reported to the adapter. The controller gets
                    // this fragment, whose onDragStarted and onDragStopped lock and unlock the
                    // panel.
                    DragSortListView dslv = (DragSortListView) mListView;
                    dslv.setDropListener(mAdapter);
                    PlayerSectionController controller = new PlayerSectionController(activity, dslv, mAdapter, PlaylistFragment.this);
                    controller.setDragHandleId(R.id.handler);
                    controller.setDragInitMode(DragSortController.ON_DRAG);
                    controller.setRemoveEnabled(true);
                    controller.setRemoveMode(DragSortController.CLICK_REMOVE);
                    controller.setClickRemoveId(R.id.delete_audio);
                    dslv.setFloatViewManager(controller);
                    dslv.setOnTouchListener(controller);

                    // Dragging stays off unless the adapter is in edit mode, which
                    // toggleSettingsButton controls.
                    if (!mAdapter.isEditMode()) {
                        ((DragSortListView) mListView).setDragEnabled(false);
                    }

                    FrameLayout playerContainer = ((FrameLayout) activity.findViewById(R.id.player_header));

                    if (playerContainer != null && playerContainer.getLayoutParams() != null) {
                        // Lets the player header size itself to the child player fragment.
                        playerContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    }
                    updateLikesVisibility();
                    updateCommentsVisibility();
                    mCommentsButton.setVisibility(View.VISIBLE);
                    mShareButton.setVisibility(View.VISIBLE);
                    // Offline, the footer shows a connection error at once instead of waiting for
                    // a related-audio response.
                    if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
                        onFinishLoadData(ResponseStatus.CONNECTION_ERROR, false, mPageIndex);
                    }

                    updateSettingsButton();
                }
            }
        });
    }

    /**
     * Runs synchronously, unlike the audio version. It resets paging, empties the audio adapter
     * and installs a related-radio adapter with no cursor yet. Rows then arrive from the
     * related-radios loader restarted below.
     */
    private void fillData(Radio radio) {
        mThumbnailTitle.setText(radio.getTitle());
        mThumbnailSubtitle.setText(radio.getSubcategory());
        Picasso.with(getActivity().getApplication()).load(radio.getImage()).fit().centerCrop().transform(new CircleTransformation()).into(mThumbnail);

        mPageIndex = 1;
        relatedRadiosLoaded = false;
        mAdapter.swapData(null);
        mRadioAdapter = new RadioRelatedAdapter(getActivity(), null);
        mRadioAdapter.setOnItemClickListener(relatedAudioClickListener);
        if (mListView != null) {
            mListView.setAdapter(mRadioAdapter);
        }

        int childCount = mHeaderPlaylist.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            mHeaderPlaylist.getChildAt(i).setVisibility(View.GONE);
        }

        getLoaderManager().restartLoader(R.id.related_radios_loader, null, this);
        // Reports a finished load with no further items. The first server request comes from the
        // related-radios loader path through relatedRadiosLoaded.
        onFinishLoadData(ResponseStatus.SUCCESS, false, mPageIndex);
        mHeaderPlaylist.setVisibility(View.GONE);
        mActionButtons.setVisibility(View.VISIBLE);
        mCommentsButton.setVisibility(View.GONE);
        mShareButton.setVisibility(View.GONE);
        mRadioTitle.setVisibility(View.VISIBLE);
        mBadgeLikes.setText(String.valueOf(radio.getNumrecommends()));
        updateLikesVisibility();
    }

    /**
     * Rows carry their Radio under the radio_tag key. A row without one is ignored, and a tagged
     * row starts playing that station.
     */
    View.OnClickListener relatedAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Radio radio = (Radio) v.getTag(R.id.radio_tag);
            if (radio != null) {
                PlayerManager.getInstance(getActivity()).play(radio);
            }
        }
    };

    /**
     * Example: reload(42, false) while audio 42 is shown in audio mode resets nothing and only
     * reports offline state. A different id, a forced call or radio mode resets paging, clears
     * mAudio, switches to audio mode and reloads the row for the new id.
     */
    public void reload(long audioID, boolean forceReload) {
        if (forceReload || audioID != mAudioId || mRadio != null) {
            mAudioId = audioID;
            mRadio = null;
            mPageIndex = 1;
            lastPageRequest = 0;
            lastPageReceived = 0;
            mAudio = null;
            // Swaps a radio player header for an audio one when leaving radio mode. This must run
            // after mRadio is cleared.
            loadPlayerFragment();
            getLoaderManager().restartLoader(R.id.loader_playlist_audio, null, this);
        }

        if (!GaltetroUtils.isNetworkAvailable(getActivity())) {
            onFinishLoadData(ResponseStatus.CONNECTION_ERROR, false, mPageIndex);
        }
    }

    public void reload(long audioID) {
        reload(audioID, false);
    }

    /**
     * Always resets into radio mode. With mAudioId at -1, no audio PlayerStatus matches and
     * onStart posts none. fillData(Radio) runs before the like loader so the header is set first.
     */
    public void reload(Radio radio) {
        mRadio = radio;
        mAudio = null;
        mAudioId = -1;
        mPageIndex = 1;
        loadPlayerFragment();
        fillData(radio);
        getLoaderManager().restartLoader(R.id.radio_liked, null, this);
    }

    /**
     * Audio mode creates a PlayerFragment only when there is none or a radio player is shown; an
     * existing PlayerFragment is kept. Radio mode hands the new radio to an existing
     * RadioPlayerFragment, or else replaces the header with a new one. Commits run asynchronously.
     */
    public void loadPlayerFragment() {
        if (mRadio == null) {
            if (mPlayerFragment == null || mPlayerFragment instanceof RadioPlayerFragment){
                mPlayerFragment = PlayerFragment.newInstance(mAudioId);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.player_header, (Fragment) mPlayerFragment);
                ft.commit();
            }
        } else {
            if (mPlayerFragment != null && !(mPlayerFragment instanceof PlayerFragment)) {
                if (mPlayerFragment instanceof RadioPlayerFragment) {
                    ((RadioPlayerFragment) mPlayerFragment).changeRadio(mRadio);
                }
            } else {
                mPlayerFragment = RadioPlayerFragment.newInstance(mRadio, true);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.player_header, (Fragment) mPlayerFragment);
                ft.commit();
            }
        }
    }

    /**
     * The dialog's register button uses the shared clickListener, which calls logout on the host
     * activity.
     */
    public void showAnonymousMessage() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_anonymous_user, null);
        view.findViewById(R.id.registerButton).setOnClickListener(clickListener);
        MaterialDialog anonymousDialog = new MaterialDialog.Builder(getActivity())
                .customView(view, true)
                .build();
        anonymousDialog.show();
    }

    /**
     * Not cancelable, so it stays until the GetNextAudiosJob response handler dismisses it.
     */
    public void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Detaching the list as the panel's scroll view lets a row drag move the row instead of
     * sliding the panel. enablePanel reattaches it.
     */
    public void disablePanel() {
        if (mSlidePanel != null) {
            mSlidePanel.setScrollView(null, this);
        }
    }

    public void enablePanel() {
        if (mSlidePanel != null) {
            mSlidePanel.setScrollView(mListView, this);
        }
    }

    /**
     * Hides the badge only when its text is exactly "0". Any other text, such as "12", shows it.
     */
    public void updateLikesVisibility() {
        if (mBadgeLikes.getText().toString().equals("0")) {
            mBadgeLikes.setVisibility(View.GONE);
        } else {
            mBadgeLikes.setVisibility(View.VISIBLE);
        }
    }

    public void updateCommentsVisibility() {
        if (mBadgeComments.getText().toString().equals("0")) {
            mBadgeComments.setVisibility(View.GONE);
        } else {
            mBadgeComments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the drag-sort controller when a row drag begins, and paired with onDragStopped.
     */
    @Override
    public void onDragStarted() {
        disablePanel();
    }

    @Override
    public void onDragStopped() {
        enablePanel();
    }
}
