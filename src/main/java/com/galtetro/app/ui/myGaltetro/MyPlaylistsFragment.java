/*
 * Shows the user's non-shared playlists in a swipe-to-refresh list, with a header that holds tiles
 * for favourite and listen-later audios, a playlist counter and create and delete controls. Three
 * cursor loaders over the local ActiveAndroid tables feed the screen: playlist rows go to the
 * PlaylistAdapter, while the favourite and pending cursors only set up their header tiles. Network
 * work runs as jobs on GaltetroJobManager to fetch, create and delete playlists. Their results
 * come back as EventBus events handled on the main thread, which close the progress dialog or
 * finish a page load. onStart registers the bus, restarts the loaders and requests the current
 * page, and onStop unregisters, so each return to the foreground reloads both local and remote
 * data.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.PlaylistAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.playlist.CreatePlaylistJob;
import com.galtetro.app.api.playlist.DeletePlaylistJob;
import com.galtetro.app.api.playlist.GetPlaylistsJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.AudioPlaylistSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.QuickSwipeFooterFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SwipeToRefreshUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment serves as the loader callback for all three cursors and as the list's item-click
 * listener. The header controls, placeholder button and row delete buttons all share the single
 * clickListener below, which dispatches on the view id.
 */
public class MyPlaylistsFragment extends QuickSwipeFooterFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout mRefreshLayout;

    private View mCreatePlaylistButton;

    private TextView mListCount;

    private View mHeaderControls;
    private View mAddPlaylist;
    private View mCloseDelete;
    private View mDelete;

    /**
     * Created once in onCreate with no cursor and fed the playlist cursor in onLoadFinished, so
     * the adapter outlives any recreation of the view.
     */
    private PlaylistAdapter mAdapter;

    /**
     * Pager tab index, read from the "position" argument in onActivityCreated or set later through
     * setTabPosition.
     */
    private int mTabPosition;

    //place holder
    private View mPlaceHolder;
    private View mNoConnectionLayout;
    private View mNoConnectionContainer;
    private View mEmptyView;
    private View mEmptyProgressBar;
    //dialog
    private MaterialDialog mProgress;

    /**
     * Header tiles that open the listen-later and favourites screens; initHeader sets them up once
     * their loaders finish.
     */
    private View mPendingAudiosLayout;
    private View mFavoutiresAudiosLayout;


    public MyPlaylistsFragment() {
    }

    /**
     * Stores the pager position under the "position" key, which onActivityCreated reads back into
     * mTabPosition.
     */
    public static MyPlaylistsFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);

        MyPlaylistsFragment fragment = new MyPlaylistsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new PlaylistAdapter(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_myivoox_playlist, container, false);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);

        // The header is inflated apart from the fragment layout because it is added to the
        // ListView as a header view, which shifts every list position by one.
        mHeaderControls = LayoutInflater.from(getActivity()).inflate(R.layout.header_playlist_audio, null, true);
        mCloseDelete = mHeaderControls.findViewById(R.id.close);
        mDelete = mHeaderControls.findViewById(R.id.delete);
        mAddPlaylist = mHeaderControls.findViewById(R.id.addSubscription);
        mPendingAudiosLayout = mHeaderControls.findViewById(R.id.pendingAudiosLayout);
        mFavoutiresAudiosLayout = mHeaderControls.findViewById(R.id.favouritesAudiosLayout);
        mAddPlaylist.setOnClickListener(clickListener);
        mDelete.setOnClickListener(clickListener);
        mCloseDelete.setOnClickListener(clickListener);

        mListCount = (TextView) mHeaderControls.findViewById(R.id.numAudios);
        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);

        //place holder
        mEmptyView = view.findViewById(R.id.empty);
        // Starts hidden; showPlaceHolder later chooses between the no-connection views and the
        // empty-playlist placeholder.
        mEmptyView.setVisibility(View.GONE);
        mPlaceHolder = view.findViewById(R.id.placeHolder);
        mCreatePlaylistButton = view.findViewById(R.id.createPlaylistButton);
        mEmptyProgressBar = view.findViewById(R.id.emptyViewLayout);

        mNoConnectionLayout = view.findViewById(R.id.no_connection_placeholder);
        mNoConnectionContainer = view.findViewById(R.id.no_connection_container);

        mCreatePlaylistButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Swipe
        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R.dimen.swipe_offset), getResources().getDimensionPixelSize(R.dimen.swipe_distance), getSwipeRefreshLayout());

        // The header is added before setListAdapter, an order that older ListView versions require
        // for header views. Passing false keeps it from being a selectable row, so taps reach only
        // its own child listeners.
        getListView().addHeaderView(mHeaderControls, null, false);
        getListView().setOnItemClickListener(this);
        setListAdapter(mAdapter);
        // Rows use the same clickListener for their delete buttons, which arrive under the
        // delete_item id.
        mAdapter.setDeleteButtonClickListener(clickListener);

        Bundle args = getArguments();
        if (args != null) {
            mTabPosition = args.getInt("position");
        }
        getListView().setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader drops any earlier cursor and queries again on every start. The ids also
        // tell onCreateLoader and onLoadFinished which table is meant.
        getLoaderManager().restartLoader(R.id.playlist_audios, null, this);
        getLoaderManager().restartLoader(R.id.favourite_audios_list, null, this);
        getLoaderManager().restartLoader(R.id.pending_audios_list, null, this);
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
        // Sticky registration replays the latest sticky events, so an Action posted while the
        // fragment was stopped, such as NETWORK_AVAILABLE, is still delivered.
        EventBus.getDefault().registerSticky(this);
        // Requests the page held in mPageIndex from the server; the reply arrives in
        // onEventMainThread(GetPlaylistsJob.Response).
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetPlaylistsJob(getActivity(), mPageIndex));
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
        // Mirrors the registration in onStart, so no events are handled while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header view, so its count is subtracted; with one header,
        // tapping list position 1 reads adapter item 0.
        AudioPlaylistSearch playlist = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (playlist != null && playlist.getAudioPlaylist() != null) {
            Fragment f = PlaylistAudiosFragment.newInstance(playlist.getAudioPlaylist());
            // Navigation happens only when some ancestor implements FragmentContainer; otherwise
            // the tap does nothing.
            FragmentUtils.FragmentContainer fragmentContainer = FragmentUtils.getParent(this, FragmentUtils.FragmentContainer.class);
            if (fragmentContainer != null) {
                fragmentContainer.changeFragment(this, f);
            }
        }
    }

    public void onEventMainThread(GetPlaylistsJob.Response response) {
        mRefreshLayout.setRefreshing(false);
        if (response.getStatus() == ResponseStatus.SUCCESS){
            boolean moreItems = false;
            // Exactly 10 items is taken as a full page, so more may follow and mPageIndex + 1 is
            // passed on. For example, 7 items on page 1 means no further pages. On failure the
            // current index is kept, so the same page is fetched again next time.
            if( response.getData()!=null && response.getData().size()==10 ){
                moreItems = true;
            }
            onFinishLoadData(response.getStatus(),moreItems,mPageIndex + 1);
        }else {
            onFinishLoadData(response.getStatus(), false, mPageIndex);
        }
    }

    public void onEventMainThread(Action action) {
        switch (action) {
            case NETWORK_AVAILABLE:
                // The sticky event is removed once handled so that the next registerSticky in
                // onStart does not replay it.
                EventBus.getDefault().removeStickyEvent(Action.class);

                // The placeholder is refreshed only when no playlists are listed, so a filled list
                // is left untouched.
                if (mAdapter == null || mAdapter.getCount() == 0)
                    showPlaceHolder();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(CreatePlaylistJob.Response response) {
        // Create and delete share mProgress. The dialog is dismissed and the reference cleared
        // before the status check, so it closes on success and on failure alike.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(DeletePlaylistJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case R.id.playlist_audios:
                // Keeps only entries whose playlist is not shared, by matching the playlist id
                // against AudioPlaylist rows with shared = 0, sorted by ascending _id.
                String selectionClause = "audioPlaylist IN (SELECT _id FROM AudioPlaylist  WHERE shared = ?)";
                String[] selectionArgs = new String[]{"0"};

                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(AudioPlaylistSearch.class, null),
                        null,
                        selectionClause,
                        selectionArgs,
                        BaseColumns._ID + " ASC");
                break;

            // Favourites use no filter and no sort order, so their order is whatever the provider
            // returns.
            case R.id.favourite_audios_list:
                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(AudioLike.class, null),
                        null,
                        null,
                        null,
                        null);
                break;

            case R.id.pending_audios_list:
                loader = new CursorLoader(getActivity(),
                        ContentProvider.createUri(AudioPending.class, null),
                        null,
                        null,
                        null,
                        BaseColumns._ID + " ASC");
                break;
        }
        // An id outside the three cases yields a null loader.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case R.id.playlist_audios:
                mAdapter.swapCursor(data);
                mAdapter.notifyDataSetChanged();
                if (data != null) {
                    // Adds 2 to the playlist row count, one for each fixed header tile (favourites
                    // and listen later). Three playlists therefore show a count of 5, and a null
                    // cursor in the else branch shows 2.
                    mListCount.setText(getResources().getQuantityString(R.plurals.playlist_count, data.getCount() + 2, data.getCount() + 2));
                    // adjustHeader receives true only when the cursor holds no playlists.
                    adjustHeader(data.getCount() != 0 ? false : true);

                    // The placeholder state is re-evaluated on every non-null playlist result, not
                    // only on empty ones.
                    showPlaceHolder();

                } else
                    mListCount.setText(getResources().getQuantityString(R.plurals.playlist_count, 2, 2));

                break;
            case R.id.favourite_audios_list:
                List<Audio> favouriteAudios = new ArrayList<>();
                if (data != null)
                    while (data.moveToNext()) {
                        favouriteAudios.add((new AudioLike(data)).getAudio());
                        if (data.getPosition() > 3)
                            break;
                    }

                // Runs even for a null or empty cursor, so the favourites tile is set up in every
                // case.
                initHeader(true, favouriteAudios);
                break;
            case R.id.pending_audios_list:
                List<Audio> pendingAudios = new ArrayList<>();
                if (data != null)
                    while (data.moveToNext()) {
                        pendingAudios.add(new AudioPending(data).getAudio());
                        if (data.getPosition() > 3)
                            break;
                    }
                initHeader(false, pendingAudios);
                break;

        }
    }

    /**
     * Both branches hide the loading indicator. Without network, the no-connection views are shown
     * and the empty-playlist placeholder is hidden; with network, the reverse.
     */
    public void showPlaceHolder() {
        if (!GaltetroUtils.isNetworkAvailable(getActivity())){
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mPlaceHolder.setVisibility(View.GONE);
            mNoConnectionContainer.setVisibility(View.VISIBLE);
            mEmptyProgressBar.setVisibility(View.GONE);
        } else {
            mNoConnectionLayout.setVisibility(View.GONE);
            mPlaceHolder.setVisibility(View.VISIBLE);
            mNoConnectionContainer.setVisibility(View.GONE);
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the playlist cursor is held by the adapter, so only that cursor is released when
        // its loader resets. The header loaders keep no cursor after onLoadFinished.
        if (loader.getId() == R.id.playlist_audios) {
            mAdapter.swapCursor(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setTabPosition(int position) {
        mTabPosition = position;
    }

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }

    /**
     * Asks for a title and an optional description. A valid title queues a CreatePlaylistJob and
     * opens the progress dialog, which the CreatePlaylistJob.Response handler closes.
     */
    public void createPlaylistDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.playlist_create_title)
                .customView(R.layout.dialog_new_playlist, true)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                        final EditText name = (EditText) dialog.getCustomView().findViewById(R.id.playlist_title);
                        final EditText description = (EditText) dialog.getCustomView().findViewById(R.id.playlist_description);

                        // An empty title only shows a toast; no job is queued.
                        if (TextUtils.isEmpty(name.getText())) {
                            Toast.makeText(context, R.string.playlist_create_empty_name, Toast.LENGTH_LONG).show();
                        } else {
                            hideKeyBoard();
                            // Posting with zero delay runs the job creation on a later pass of the
                            // main loop, after the keyboard-hide request and the button callback
                            // have returned.
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The title and description are read when the runnable runs,
                                    // and the description may be empty.
                                    CreatePlaylistJob job = new CreatePlaylistJob(context, name.getText().toString(), description.getText().toString());
                                    GaltetroJobManager.getInstance(context).addJob(job);
                                    showProgress();
                                }
                            }, 0);
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    @Override
    protected void refreshData() {
        // Fetches the page in mPageIndex; callers that want a fresh list set the index to 1 first.
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetPlaylistsJob(getActivity(),mPageIndex));
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts from the first page.
        mPageIndex = 1;
        refreshData();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.createPlaylistButton:
                case R.id.addSubscription:
                    // When this fragment is detached, the parent fragment's activity is used as
                    // the dialog context.
                    Activity activity = getActivity();
                    if (activity == null) {
                        Fragment f = getParentFragment();
                        if (f != null)
                            activity = f.getActivity();
                    }
                    createPlaylistDialog(activity);
                    break;
                case R.id.delete:
                    // Entering delete mode swaps the add and delete icons for the close icon;
                    // invalidateViews redraws the visible rows so the adapter's new mode shows at
                    // once.
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();
                    mAddPlaylist.setVisibility(View.GONE);
                    mDelete.setVisibility(View.GONE);
                    mCloseDelete.setVisibility(View.VISIBLE);
                    break;
                // Leaving delete mode restores the add and delete icons and redraws the rows in
                // normal mode.
                case R.id.close:
                    mAddPlaylist.setVisibility(View.VISIBLE);
                    mDelete.setVisibility(View.VISIBLE);
                    mCloseDelete.setVisibility(View.GONE);
                    mAdapter.setDeleteMode(false);
                    getListView().invalidateViews();
                    break;
                case R.id.delete_item:
                    // The delete button's tag carries the AudioPlaylist to remove. The progress
                    // dialog stays open until DeletePlaylistJob.Response arrives.
                    showProgress();
                    AudioPlaylist playlist = (AudioPlaylist) v.getTag();
                    DeletePlaylistJob job = new DeletePlaylistJob(getActivity(), playlist);
                    GaltetroJobManager.getInstance(getActivity()).addJob(job);
                    break;
                case R.id.myAudiosButton:
                    // This assumes the parent fragment is a MyGaltetroPagerFragment. It switches the
                    // pager to its first page.
                    MyGaltetroPagerFragment pagerFragment = ((MyGaltetroPagerFragment) getParentFragment());
                    pagerFragment.getViewPager().setCurrentItem(0);
                    break;
                // Opens the listen-later screen through the nearest FragmentContainer ancestor, if
                // there is one.
                case R.id.pendingAudiosLayout:
                    FragmentUtils.FragmentContainer fragmentContainer = FragmentUtils.getParent(MyPlaylistsFragment.this, FragmentUtils.FragmentContainer.class);
                    if (fragmentContainer != null) {
                        fragmentContainer.changeFragment(MyPlaylistsFragment.this, PendingAudiosFragment.newInstance());
                    }
                    break;
                // Opens the favourites screen the same way.
                case R.id.favouritesAudiosLayout:
                    FragmentUtils.FragmentContainer fragment = FragmentUtils.getParent(MyPlaylistsFragment.this, FragmentUtils.FragmentContainer.class);
                    if (fragment != null) {
                        fragment.changeFragment(MyPlaylistsFragment.this, FavouritesAudiosListFragment.newInstance());
                    }
                    break;
            }
        }
    };

    public void showProgress() {
        // An indeterminate, non-cancelable dialog. Each call replaces the reference in mProgress,
        // so the response handlers dismiss only the most recent one.
        mProgress = new MaterialDialog.Builder(getActivity()).content(R.string.dialog_loading).progress(true, 0).cancelable(false).build();
        mProgress.show();
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so the view must still exist when this runs.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Becoming visible again reloads the playlists from page 1.
        if (!isHidden) {
            mPageIndex = 1;
            refreshData();

        }

    }

    /**
     * Sets the title, click handler and placeholder image of one header tile: the favourites tile
     * when favourite is true, otherwise the listen-later tile.
     */
    public void initHeader(boolean favourite, List<Audio> audios) {
        if (favourite) {
            View layout = mFavoutiresAudiosLayout;
            ((TextView) layout.findViewById(R.id.podcast_title)).setText(getString(R.string.myGaltetro_favourites));
            layout.setOnClickListener(clickListener);
            ImageView image = (ImageView) layout.findViewById(R.id.podcast_img);
            Picasso.with(getActivity()).load(R.drawable.placeholder_favs).into(image);
            image.setVisibility(View.VISIBLE);
        } else {
            View layout = mPendingAudiosLayout;
            ((TextView) layout.findViewById(R.id.podcast_title)).setText(getString(R.string.listen_later_title));
            layout.setOnClickListener(clickListener);
            ImageView image = (ImageView) layout.findViewById(R.id.podcast_img);
            Picasso.with(getActivity()).load(R.drawable.placeholder_listen_later).into(image);
            image.setVisibility(View.VISIBLE);
        }
    }
}
