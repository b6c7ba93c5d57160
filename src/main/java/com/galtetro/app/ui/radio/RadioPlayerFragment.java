/*
 * Drives the player screen for one radio: its artwork and title, a play/pause button, a sleep
 * timer, car mode, a horizontal strip of other radios, and a shortcut to the playlist player when
 * an audio is loaded. Player state arrives as RadioStatus events on the main thread and is mapped
 * onto the controls. onStart also replays the player's current state, so the controls are right
 * after the fragment was stopped. The strip is filled by a chain: the favourites loader first,
 * then the top-radios loader if favourites are empty, then a FavouritesRadiosJob if that is empty
 * too. A non-empty cursor is turned into a Radio list by a background job, which posts the list to
 * the shared adapter through mHandler.
 */
package com.galtetro.app.ui.radio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.FavouritesRadiosPlayerAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.radio.FavouritesRadiosJob;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioLike;
import com.galtetro.app.model.RadioTop;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.RadioStatus;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.player.PlaylistFragment;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.util.DialogUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SpacesItemDecoration;
import com.galtetro.app.widget.SleepView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that manages the radio player
 */
public class RadioPlayerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, SlidingUpPanelLayout.PanelSlideListener {
    //Args
    private final static String ARG_RADIO = "radio";
    private final static String ARG_PLAY = "play";

    //Radio
    private Radio mRadio;

    //View handler
    private Handler mHandler = new Handler();

    //Views
    private ImageView mImage;
    private ImageView mPlayerButton;
    private TextView mRadioName;
    private SleepView mSleepView;
    private View mProgressBar;
    private View mCarButton;
    private RecyclerView mRecyclerView;
    /**
     * Holds either the favourite radios or the top radios; both build jobs swap their lists into
     * this one adapter.
     */
    private FavouritesRadiosPlayerAdapter mFavouritesAdapter;
    private View mCurrentAudioLayout;
    private TextView mCurrentAudio;
    private ImageView mCurrentAudioImage;

    //Recycler Views
    private LinearLayoutManager mLayoutManager;

    //Dialog
    private MaterialDialog mAlertDialog;

    /**
     * @param radio to play
     * @param play  - true if you want it to play
     */
    public static RadioPlayerFragment newInstance(Radio radio, boolean play) {
        Bundle b = new Bundle();
        b.putParcelable(ARG_RADIO, radio);
        b.putBoolean(ARG_PLAY, play);
        RadioPlayerFragment fragment = new RadioPlayerFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mRadio is set only when arguments exist; onStart checks it for null before asking the
        // player for its state.
        if (getArguments() != null) {
            mRadio = getArguments().getParcelable(ARG_RADIO);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio_player, container, false);
        mImage = (ImageView) view.findViewById(R.id.image);
        mPlayerButton = (ImageView) view.findViewById(R.id.player_button);
        mRadioName = (TextView) view.findViewById(R.id.radioName);
        mSleepView = (SleepView) view.findViewById(R.id.sleep_button);
        mProgressBar = view.findViewById(R.id.progressBar);
        mCarButton = view.findViewById(R.id.car_mode_button);
        mRadioName.setSelected(true);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.favouritesList);
        mCurrentAudioLayout = view.findViewById(R.id.currentAudioLayout);
        mCurrentAudio = (TextView) view.findViewById(R.id.audio_title);
        mCurrentAudioImage = (ImageView) view.findViewById(R.id.audio_img);
        mPlayerButton.setOnClickListener(this);
        mCarButton.setOnClickListener(this);
        mCurrentAudioLayout.setOnClickListener(this);
        mSleepView.setOnClickListener(this);
        // Relies on onCreate having read mRadio from the arguments; fillData dereferences it.
        fillData(mRadio);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The strip is laid out horizontally, which is why scrolling it has to lock the parent
        // panel (see scrollListener).
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mFavouritesAdapter = new FavouritesRadiosPlayerAdapter(getActivity(), null);
        mRecyclerView.setAdapter(mFavouritesAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFavouritesAdapter.setItemClickListener(favouriteClickListener);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.content_padding)));
        mRecyclerView.setOnScrollListener(scrollListener);

        // The shortcut to the playlist player is shown only while PlayList has a current audio;
        // otherwise it is removed from the layout.
        if (PlayList.getInstance(getActivity()).getCurentAudio() != null) {
            mCurrentAudioLayout.setVisibility(View.VISIBLE);
            mCurrentAudio.setText(PlayList.getInstance(getActivity()).getCurentAudio().getTitle());
            Picasso.with(getActivity()).load(PlayList.getInstance(getActivity()).getCurentAudio().getImage()).into(mCurrentAudioImage);
        } else {
            mCurrentAudioLayout.setVisibility(View.GONE);
        }
        // Starts the favourites, top radios, fetch chain; initLoader reuses a loader that already
        // exists under this id.
        getLoaderManager().initLoader(R.id.favourites_radios_player, null, this);
    }

    /**
     * Fill view data
     *
     * @param mRadio the radio item
     */
    private void fillData(Radio mRadio) {
        // Picasso loads the artwork asynchronously, so the image can appear after the title.
        Picasso.with(getActivity()).load(mRadio.getImage()).into(mImage);
        mRadioName.setText(mRadio.getTitle());
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
        EventBus.getDefault().register(this);
        // Feeds the player's current state through the same handler as a live event, so the button
        // and spinner match playback after events missed while stopped.
        if (mRadio != null) {
            PlayerState state = PlayerManager.getInstance(getActivity()).getPlayerState();
            onEventMainThread(new RadioStatus(mRadio.getId(), state));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleep_button:
                mSleepView.changeState();
                // The sleep value is scaled by 1000 * 60 before it is handed to sleepRadio; for
                // example 15 becomes 900000.
                int sleep = mSleepView.getSleepValue() * 1000 * 60;
                PlayerManager.getInstance(getActivity()).sleepRadio(sleep);
                break;
            case R.id.car_mode_button:
                Intent i = new Intent(getActivity(), RadioCarModeActivity.class);
                // The radio goes to car mode as an extra under the key "radio".
                i.putExtra("radio", mRadio);
                startActivity(i);
                break;
            // player_play_button shares the toggle branch with player_button.
            case R.id.player_play_button:
            case R.id.player_button:
                PlayerManager.getInstance(getActivity()).togglePlayPauseRadio(mRadio);
                break;
            case R.id.currentAudioLayout:
                ((MainActivity) getActivity()).changePlayer();
                break;

        }
    }


    /**
     * Statuses for another radio, or with no state, are ignored. PLAYING shows the pause control.
     * PAUSE, STOP, ERROR and UNINITIALIZED show the play control. PREPARED and any state without
     * its own case show the spinner and hide the button.
     */
    public void onEventMainThread(RadioStatus status) {
        if (status.getAudioId() == mRadio.getId() && status.getState() != null) {
            switch (status.getState()) {
                case PLAYING:
                    changePlayerControls(true);
                    break;
                case PAUSE:
                    changePlayerControls(false);
                    break;
                case STOP:
                    changePlayerControls(false);
                    break;
                case PREPARED:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPlayerButton.setVisibility(View.INVISIBLE);
                    break;
                case ERROR:
                    changePlayerControls(false);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The error dialog is shown only while the fragment is attached to an
                        // activity.
                        DialogUtils.showPlayingError(activity);
                    }
                    break;
                case LISTEN_WIFI:
                    if (getActivity() != null) {
                        // At most one wifi dialog is kept: a new one is shown only when none is
                        // stored or the stored one is no longer showing. The dialog callbacks
                        // clear mAlertDialog.
                        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                            mAlertDialog = DialogUtils.showListenOnlyWifi(getActivity(), mDialogCallback);
                        }
                    }
                // LISTEN_WIFI has no break, so after the dialog step it also shows the spinner and
                // hides the button, as any state without its own case does.
                default:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPlayerButton.setVisibility(View.INVISIBLE);
                    break;
                // Although it comes after default, UNINITIALIZED still matches its own label and
                // shows the play control.
                case UNINITIALIZED:
                    changePlayerControls(false);
                    break;
            }
        }
    }

    /**
     * true gives the pause icon, the radio_play_button background and the pause description; false
     * gives the play icon, the other background and the play description. The spinner is hidden in
     * both cases.
     */
    private void changePlayerControls(boolean isPlaying) {
        mProgressBar.setVisibility(View.GONE);
        mPlayerButton.setImageResource(isPlaying ? R.drawable.player_pause : R.drawable.player_play);
        mPlayerButton.setBackgroundResource(isPlaying ? R.drawable.radio_play_button : R.drawable.radio_play_button_orange);
        mPlayerButton.setContentDescription(isPlaying ? getString(R.string.pause_description) : getString(R.string.play_description));
        mPlayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        //Not used
    }

    @Override
    public void onPanelCollapsed(View panel) {
        onPanelChanged(false);
    }

    @Override
    public void onPanelExpanded(View panel) {
        onPanelChanged(true);
    }

    @Override
    public void onPanelAnchored(View panel) {
        //Not used
    }

    @Override
    public void onPanelHidden(View panel) {
        //Not used
    }

    /**
     * Callback for when a panel is expanded or collapsed
     *
     * @param expanded boolean whether the panel is expanded
     */
    private void onPanelChanged(boolean expanded) {
    }

    /**
     * Change Radio on the player and filling the view
     *
     * @param radio new radio to play
     */
    public void changeRadio(Radio radio) {
        // Only swaps the radio and redraws artwork and title; playback is not started, and the
        // button keeps its state until a RadioStatus for the new radio's id arrives.
        mRadio = radio;
        fillData(mRadio);
    }

    //---------- LOADER FAVOURITES ----------//
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        // Stays null for any id other than the favourites and top radios ids.
        CursorLoader loader = null;
        switch (id) {
            case R.id.favourites_radios_player:
                loader = new CursorLoader(getActivity().getApplication(),
                        ContentProvider.createUri(RadioLike.class, null),
                        null,
                        null,
                        null,
                        BaseColumns._ID + " ASC");
                break;
            case R.id.top_radios_player:
                loader = new CursorLoader(getActivity().getApplication(),
                        ContentProvider.createUri(RadioTop.class, null),
                        null,
                        null,
                        null,
                        BaseColumns._ID + " ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Both loaders report here, and the id decides which step of the chain runs next.
        switch (loader.getId()) {
            case R.id.favourites_radios_player:
                if (cursor != null && cursor.getCount() > 0) {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new BuildFavouritesJob(cursor));
                } else {
                    // With no favourites, the top-radios loader is started; its result comes back
                    // to this same method under the other id.
                    getLoaderManager().initLoader(R.id.top_radios_player, null, this);
                }
                break;
            case R.id.top_radios_player:
                if (cursor != null && cursor.getCount() > 0) {
                    GaltetroJobManager.getInstance(getActivity()).addJob(new BuildTopRadiosJob(cursor));
                } else { //If there is no data, or it's the first time, we try to fill it
                    // With neither favourites nor top radios stored, a FavouritesRadiosJob is
                    // queued instead of building a list.
                    GaltetroJobManager.getInstance(getActivity()).addJob(new FavouritesRadiosJob(getActivity()));
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is created in onActivityCreated, so it can still be null if a reset comes
        // before that.
        if (mFavouritesAdapter != null)
            mFavouritesAdapter.swapData(null);
    }

    //---------- JOBS ----------//
    private class BuildFavouritesJob extends JobImpl {
        /**
         * Rewinds the cursor before reading with moveToNext, so every row is read on each
         * delivery.
         */
        private Cursor cursor;

        /**
         * Queued with HIGH priority.
         */
        protected BuildFavouritesJob(Cursor cursor) {
            super(Priority.HIGH);
            this.cursor = cursor;
        }

        @Override
        public void onRun() throws Throwable {
            final List<Radio> radios = new ArrayList<>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                RadioLike liked = new RadioLike(cursor);
                radios.add(liked.getRadio());
            }

            // The list is built on the job's thread, then posted through mHandler so that only the
            // handler's thread calls swapData. The handler is created when the fragment is
            // constructed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFavouritesAdapter.swapData(radios);
                }
            });

        }

    }

    /**
     * Builds the top-radios list for the strip in the same way as BuildFavouritesJob.
     */
    private class BuildTopRadiosJob extends JobImpl {
        private Cursor cursor;

        protected BuildTopRadiosJob(Cursor cursor) {
            super(Priority.HIGH);
            this.cursor = cursor;
        }

        @Override
        public void onRun() throws Throwable {
            final List<Radio> radios = new ArrayList<>();
            // moveToFirst with a do-while reads the first row without checking, which holds
            // because onLoadFinished queues this job only for a cursor with at least one row.
            cursor.moveToFirst();
            do {
                RadioTop top = new RadioTop(cursor);
                radios.add(top.getRadio());
            } while (cursor.moveToNext());

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFavouritesAdapter.swapData(radios);
                }
            });
        }

    }

    /**
     * Scroll listener for recycler view that controls when can be expanded the panel
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // While the strip is being scrolled, the parent panel is disabled so horizontal drags
            // do not move it, and it is enabled again when scrolling stops. getParentFragment must
            // be a PlaylistFragment for the cast.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                ((PlaylistFragment) getParentFragment()).enablePanel();
            else
                ((PlaylistFragment) getParentFragment()).disablePanel();
        }
    };

    /**
     * Listener for the favourites item click
     */
    View.OnClickListener favouriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag is expected to hold a Radio; a view without one does nothing.
            Radio radio = (Radio) v.getTag();
            if (radio != null) {
                PlayerManager.getInstance(getActivity()).play(radio);
            }
        }
    };

    /**
     * Callback for the Dialog (when you are not in wifi)
     */
    private MaterialDialog.ButtonCallback mDialogCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onNeutral(MaterialDialog materialDialog) {
            // The neutral button opens the settings screen.
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            getActivity().startActivity(intent);
            mAlertDialog = null;
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            // Clearing the stored dialog lets the next LISTEN_WIFI status show it again.
            mAlertDialog = null;
        }

        @Override
        public void onPositive(MaterialDialog materialDialog) {
            // Forces playback of the current radio.
            if (mRadio != null)
                PlayerManager.getInstance(getActivity()).forceRadioPlayback(mRadio);
            // Cleared after every button, so a later LISTEN_WIFI status can open a new dialog.
            mAlertDialog = null;
        }
    };
}
