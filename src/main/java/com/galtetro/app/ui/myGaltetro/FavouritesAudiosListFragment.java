/*
 * Shows a list of liked audios, either the current user's own (rows whose userId is NULL) or those
 * of a shared user passed as an argument. A CursorLoader reads AudioLike rows through the
 * ActiveAndroid content provider. onLoadFinished then fills the header mosaic, the audio count and
 * the placeholders, and queues GetLikedAudiosJob when the table has no matching rows. One click
 * listener serves the header buttons, the placeholder buttons and each row's delete button,
 * dispatching on view id. Results of the delete and fetch jobs come back through EventBus
 * handlers, which are active only between onStart and onStop. onCreateView must run before
 * onActivityCreated, which attaches the header, sets the adapter, starts the loader and builds the
 * popup menu.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.DeleteFromLikeJob;
import com.galtetro.app.api.audios.GetLikedAudiosJob;
import com.galtetro.app.job.PlaylistAudiosDownloadJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.dialog.PlaylistDialog;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavouritesAudiosListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Argument key; its presence switches the fragment into shared mode, changing the query,
     * title, popup menu items and share and play arguments.
     */
    public static final String USER_ID_ARG = "userid";

    /**
     * Created with no cursor in onCreate; it receives its data only when onLoadFinished swaps a
     * cursor in.
     */
    private AudioAdapter<AudioLike> mAdapter;
    private View mEmptyProgressBar;
    /**
     * Non-null only while a delete job is pending; the DeleteFromLikeJob response handler
     * dismisses it and sets it back to null.
     */
    private ProgressDialog mProgress;
    private View mPlaceHolder;
    private View mAnonymousPlaceholder;
    private View mRegisterButton;
    private View mLoggedPlaceHolder;
    /**
     * Null means the user's own favourites; otherwise the id whose shared favourites are listed.
     */
    private Long mUserId;
    /**
     * Inflated on its own and added to the list as a header view; it stays hidden until a load
     * returns at least one row.
     */
    private View mHeaderControls;
    /**
     * The small and big image sets are filled in parallel; initHeaderImages shows either the
     * single image or up to four mosaic tiles in each set.
     */
    private ImageView mImage;
    private ImageView mMosaic1;
    private ImageView mMosaic2;
    private ImageView mMosaic3;
    private ImageView mMosaic4;

    private ImageView mImageBig;
    private ImageView mMosaic1Big;
    private ImageView mMosaic2Big;
    private ImageView mMosaic3Big;
    private ImageView mMosaic4Big;

    private View mPlay;
    private TextView mNumAudios;
    private View mShare;
    private View mMenuButton;
    private View mProgressLayout;
    private View mNoConnectionLayout;
    private View mNoConnectionPlaceholder;
    /**
     * Built in initPopupMenu during onActivityCreated, so it exists before the menu button can be
     * clicked.
     */
    private PopupWindow popupMenu;
    private View mCloseDelete;

    /**
     * No arguments are set, so mUserId stays null and the user's own favourites are listed.
     */
    public static FavouritesAudiosListFragment newInstance() {
        FavouritesAudiosListFragment fragment = new FavouritesAudiosListFragment();
        return fragment;
    }

    /**
     * userId must be non-null, because putLong takes a primitive long and unboxing null throws a
     * NullPointerException.
     */
    public static FavouritesAudiosListFragment newInstance(Long userId) {
        Bundle b = new Bundle();
        b.putLong(USER_ID_ARG, userId);
        FavouritesAudiosListFragment fragment = new FavouritesAudiosListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AudioAdapter<>(getActivity(), null, AudioLike.class, R.layout.adapter_audio);
        // Row delete buttons use the same listener; its R.id.delete_audio case reads the Audio
        // from the button's tag.
        mAdapter.setDeleteButtonClickListener(clickListener);
        if (getArguments() != null && getArguments().containsKey(USER_ID_ARG)) {
            mUserId = getArguments().getLong(USER_ID_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myivoox_favourites, container, false);
        mPlaceHolder = view.findViewById(R.id.placeHolder);
        // Inflated without a parent so it can later be passed to addHeaderView.
        mHeaderControls = LayoutInflater.from(getActivity()).inflate(R.layout.header_audios_liked, null, true);
        mPlay = mHeaderControls.findViewById(R.id.play_playlist);
        mPlay.setOnClickListener(clickListener);
        mCloseDelete = mHeaderControls.findViewById(R.id.close);
        mCloseDelete.setOnClickListener(clickListener);
        mNumAudios = (TextView) mHeaderControls.findViewById(R.id.numAudios);
        mShare = mHeaderControls.findViewById(R.id.share_playlist);
        mShare.setOnClickListener(clickListener);
        mMenuButton = mHeaderControls.findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(clickListener);

        mAnonymousPlaceholder = view.findViewById(R.id.anonymousPlaceHolder);
        mRegisterButton = view.findViewById(R.id.registerButton);
        mLoggedPlaceHolder = view.findViewById(R.id.loggedPlaceHolder);

        mProgressLayout = view.findViewById(R.id.progressBar);
        mNoConnectionLayout = view.findViewById(R.id.noConnectionLayout);
        mNoConnectionPlaceholder = view.findViewById(R.id.no_connection_placeholder);
        mEmptyProgressBar = view.findViewById(R.id.emptyViewLayout);
        // Hidden at creation and never shown again in this class.
        mEmptyProgressBar.setVisibility(View.GONE);

        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        mRegisterButton.setOnClickListener(clickListener);

        mImage = (ImageView) mHeaderControls.findViewById(R.id.podcast_img);
        mMosaic1 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_1);
        mMosaic2 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_2);
        mMosaic3 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_3);
        mMosaic4 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_4);

        mImageBig = (ImageView) mHeaderControls.findViewById(R.id.podcast_img_big);
        mMosaic1Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_1_big);
        mMosaic2Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_2_big);
        mMosaic3Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_3_big);
        mMosaic4Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_4_big);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is added before setAdapter, and only while no adapter is attached, so the
        // same list never gets a second copy of the header.
        if (getListView().getAdapter() == null) {
            getListView().addHeaderView(mHeaderControls);
        }
        getListView().setOnScrollListener(this);
        getListView().setOnItemClickListener(this);
        getListView().setAdapter(mAdapter);
        // An empty StateListDrawable has no states, which removes the row press highlight.
        getListView().setSelector(new StateListDrawable());
        mHeaderControls.setVisibility(View.GONE);
        // The loader id is a resource id; onCreateLoader and onLoadFinished act only on this id.
        getLoaderManager().initLoader(R.id.favourite_audios, null, this);
        getListView().setVerticalFadingEdgeEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(mUserId != null ? getString(R.string.myGaltetro_favourites_shared) : getString(R.string.myGaltetro_favourites));
        initPopupMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration immediately delivers the last sticky event posted, such as a
        // pending Action, to the matching onEventMainThread handler.
        EventBus.getDefault().registerSticky(this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the title when the fragment becomes visible again, because other fragments may
        // have changed it while this one was hidden.
        if (!hidden) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(mUserId != null ? getString(R.string.myGaltetro_favourites_shared) : getString(R.string.myGaltetro_favourites));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String where;
        String[] whereCond = null;
        Loader<Cursor> loader = null;
        // Any id other than favourite_audios leaves the loader null.
        switch (id) {
            case R.id.favourite_audios:
                // Example: mUserId 42 gives the selection "userId =?" with arguments {"42"}; the
                // user's own likes are the rows whose userId is NULL.
                if (mUserId != null) {
                    where = "userId =?";
                    whereCond = new String[]{String.valueOf(mUserId)};
                } else {
                    where = "userId IS NULL";
                }
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(AudioLike.class, null), null,
                        where, whereCond, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.favourite_audios:
                // A null cursor is ignored, which leaves the adapter and header as they were.
                if (cursor != null) {
                    initHeaderImages(cursor);
                    mNumAudios.setText(getString(R.string.numAudiosCount, cursor.getCount()));
                    // With no rows the header is hidden, anonymous users get their own placeholder
                    // in place of the logged-in one, and GetLikedAudiosJob is queued to fetch the
                    // liked audios.
                    if (cursor.getCount() == 0) {
                        mHeaderControls.setVisibility(View.GONE);
                        UserPreferences prefs = new UserPreferences(getActivity());
                        if (prefs.isAnonymous()) {
                            mLoggedPlaceHolder.setVisibility(View.GONE);
                            mAnonymousPlaceholder.setVisibility(View.VISIBLE);
                        }
                        GaltetroJobManager.getInstance(getActivity()).addJob(new GetLikedAudiosJob(getActivity()));
                    } else {
                        mHeaderControls.setVisibility(View.VISIBLE);
                    }
                    // The network check chooses between the normal placeholder and the
                    // no-connection layout for any row count.
                    showPlaceHolder();
                    mAdapter.swapCursor(cursor);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Hides all ten header image views first, so tiles from an earlier, larger result do not stay
     * visible. One row loads into the single image, with the big copy fit and centre-cropped. More
     * rows fill mosaic tiles from the first four rows in order: for example, 3 rows show tiles 1
     * to 3 while tile 4 stays gone. The cursor is returned to its first row before it is handed to
     * the adapter.
     */
    public void initHeaderImages(Cursor data) {
        if (data != null && data.getCount() > 0) {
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

            int count = data.getCount();
            data.moveToFirst();
            if (count == 1) {
                // AudioPlaying is built from the cursor's current row, so the cursor position
                // decides which audio's image is used.
                AudioPlaying audioPlaying = new AudioPlaying(data);
                Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mImage);
                mImage.setVisibility(View.VISIBLE);


                Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).fit().centerCrop().into(mImageBig);
                mImageBig.setVisibility(View.VISIBLE);

            } else {

                AudioPlaying audioPlaying = new AudioPlaying(data);
                Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic1);
                mMosaic1.setVisibility(View.VISIBLE);

                Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic1Big);
                mMosaic1Big.setVisibility(View.VISIBLE);

                // Each moveToNext guard stops the filling when fewer than four rows exist.
                if (data.moveToNext()) {
                    audioPlaying = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic2);
                    mMosaic2.setVisibility(View.VISIBLE);

                    Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic2Big);
                    mMosaic2Big.setVisibility(View.VISIBLE);
                }
                if (data.moveToNext()) {
                    audioPlaying = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic3);
                    mMosaic3.setVisibility(View.VISIBLE);

                    Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic3Big);
                    mMosaic3Big.setVisibility(View.VISIBLE);
                }
                if (data.moveToNext()) {
                    audioPlaying = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic4);
                    mMosaic4.setVisibility(View.VISIBLE);

                    Picasso.with(getActivity()).load(audioPlaying.getAudio().getImage()).into(mMosaic4Big);
                    mMosaic4Big.setVisibility(View.VISIBLE);
                }
            }
            data.moveToFirst();
        }
    }

    /**
     * Either branch hides the progress layout. With a network the placeholder shows and both
     * no-connection views hide; without one the reverse.
     */
    public void showPlaceHolder() {
        if (GaltetroUtils.isNetworkAvailable(getActivity())) {
            mProgressLayout.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.VISIBLE);
            mNoConnectionLayout.setVisibility(View.GONE);
            mNoConnectionPlaceholder.setVisibility(View.GONE);
        } else {
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader resets, so the adapter keeps no reference to
        // it.
        if (mAdapter != null) mAdapter.swapCursor(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Activity activity = getActivity();
        if (activity != null) {
            // Pauses Picasso requests tagged with the activity while the list is flung or dragged,
            // and resumes them once scrolling settles.
            if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                Picasso.with(getActivity()).pauseTag(getActivity());
            } else {
                Picasso.with(getActivity()).resumeTag(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // List positions count the header view, so the header count is subtracted to get the
        // adapter index; for example, with one header, position 3 is adapter item 2.
        AudioLike audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (audio != null && audio.getAudio() != null) {
            audio.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(getListView());
        }
    }

    /**
     * EventBus selects onEventMainThread handlers by parameter type and runs them on the main
     * thread.
     */
    public void onEventMainThread(DeleteFromLikeJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        // The dialog is dismissed for any status; only a failed delete shows an error toast.
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(GetLikedAudiosJob.Response response) {
        // The error toast is shown only when a network is available; offline, the no-connection
        // layout already tells the user.
        if (response.getStatus() != ResponseStatus.SUCCESS && GaltetroUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                // Removing the sticky Action stops it from being delivered again at the next
                // registerSticky in onStart.
                EventBus.getDefault().removeStickyEvent(Action.class);
                // The placeholder is refreshed only when the list is empty, because the list
                // replaces it otherwise.
                if (mAdapter == null || mAdapter.getCount() == 0) showPlaceHolder();
                break;
        }
    }

    /**
     * One listener shared by the header buttons, the placeholder buttons and the adapter's delete
     * buttons, dispatching on view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
                case R.id.close:
                    // Leaves edit mode by turning off delete and drag modes, redrawing the visible
                    // rows so their buttons update, and restoring the header buttons.
                    mAdapter.setDeleteMode(false);
                    mAdapter.setDragMode(false);
                    getListView().invalidateViews();
                    showEditMode(false);
                    break;
                case R.id.share_playlist:
                    GaltetroUtils.shareFavouritesList(getActivity(), mUserId);
                    break;
                case R.id.menuButton:
                    popupMenu.showAsDropDown(mMenuButton);
                    break;
                case R.id.play_playlist:
                    // Copies the adapter's audios into a new ArrayList before passing them to the
                    // dialog.
                    PlaylistDialog.showDialog(getChildFragmentManager(), mUserId != null ? getString(R.string.myGaltetro_favourites_shared) : getString(R.string.myGaltetro_favourites), new ArrayList<Audio>(mAdapter.getAudios()), mUserId);
                    break;
                case R.id.myAudiosButton:
                    // Pops this fragment off the back stack first, then posts GO_TO_DOWNLOADS on
                    // EventBus.
                    getFragmentManager().popBackStack();
                    EventBus.getDefault().post(Action.GO_TO_DOWNLOADS);
                    break;
                case R.id.delete_audio:
                    // The progress dialog is shown before the job is queued and stays until the
                    // DeleteFromLikeJob response arrives.
                    showProgress();
                    Audio audio = (Audio) v.getTag();
                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteFromLikeJob(getActivity(), audio));
                    break;
            }
        }
    };

    public void showProgress() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        // It cannot be cancelled, so the user cannot dismiss it before the response handler does.
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * The menu items depend on mUserId, and the popup click listener acts on item positions 0, 1
     * and 2, so the order of both string arrays matters.
     */
    public void initPopupMenu() {
        List<String> itemsMenuNuevo;
        if (mUserId == null) {
            itemsMenuNuevo = Arrays.asList(getResources().getStringArray(R.array.favouritest_popup_menu));
        } else {
            itemsMenuNuevo = Arrays.asList(getResources().getStringArray(R.array.favouritest_popup_menu_shared));
        }
        // The UserPreferences instance is created and dropped without being used.
        new UserPreferences(getActivity());
        popupMenu = new PopupWindow(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_layout, null);
        ListView listItems = (ListView) layout.findViewById(android.R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.adapter_popup, itemsMenuNuevo);
        listItems.setAdapter(adapter);
        listItems.setOnItemClickListener(popupItemClickListener);
        popupMenu.setFocusable(true);
        // Converts 235 dp to pixels for this display; for example, a density of 2.0 gives 470 px.
        popupMenu.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 235, getResources().getDisplayMetrics()));
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background drawable for outside touches to dismiss it on older
        // platforms.
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setOutsideTouchable(true);
        popupMenu.setContentView(layout);
    }

    AdapterView.OnItemClickListener popupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 queues a download job with flag false and shows a toast; position 1
            // queues the same job with flag true and no toast; position 2 enters delete mode. Any
            // other position only dismisses the popup.
            switch (position) {
                case 0:
                    PlaylistAudiosDownloadJob job = new PlaylistAudiosDownloadJob
                            (getActivity(), mAdapter.getAudios(), false);
                    GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    Toast.makeText(getActivity(), getString(R.string.playlist_downloading), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    job = new PlaylistAudiosDownloadJob
                            (getActivity(), mAdapter.getAudios(), true);
                    GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    break;
                case 2:
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();
                    showEditMode(true);
                    break;
            }
            // The popup closes after any item is chosen.
            popupMenu.dismiss();
        }
    };

    /**
     * Edit mode hides the play, share and menu buttons and shows the close button; leaving it does
     * the reverse.
     */
    private void showEditMode(boolean isEdit) {
        mPlay.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mShare.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mMenuButton.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mCloseDelete.setVisibility(!isEdit ? View.GONE : View.VISIBLE);
    }
}
