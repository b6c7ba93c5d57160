/*
 * Shows the audios of one playlist, read from the local database through a CursorLoader, and
 * refreshes them by queuing a network job. onActivityCreated reads the playlist argument, attaches
 * the header and adapter, restarts the loader and calls onRefresh. Job results come back as
 * EventBus events to the onEventMainThread handlers, which are registered in onStart and
 * unregistered in onStop. Each loader result sets the header artwork and the placeholder views.
 * The popup menu switches on order-edit or delete mode. Drag reordering counts drops and sends the
 * order with OrderAudiosJob every five drops, on close and on stop.
 */
package com.galtetro.app.ui.myGaltetro;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.playlist.DeletePlaylistAudioJob;
import com.galtetro.app.api.playlist.DeletePlaylistJob;
import com.galtetro.app.api.playlist.EditPlaylistJob;
import com.galtetro.app.api.playlist.GetPlaylistAudiosJob;
import com.galtetro.app.api.playlist.OrderAudiosJob;
import com.galtetro.app.job.PlaylistAudiosDownloadJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.SwipeRefreshFragment;
import com.galtetro.app.ui.dialog.PlaylistDialog;
import com.galtetro.app.util.GaltetroUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio fragment that shows the content of a Playlist
 *
 */
public class PlaylistAudiosFragment extends SwipeRefreshFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    //region VARIABLES

    // Swipe Layout
    private SwipeRefreshLayout mRefreshLayout;

    // Adapter
    private AudioAdapter<AudioPlaying> mAdapter;

    private Handler mHandler = new Handler();

    //PopUP
    private PopupWindow popupMenu;

    private TextView mNumAudios;
    private View mNoConnectionLayout;
    private View mHeaderControls;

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

    private AudioPlaylist mPlaylist;
    private View mPlay;
    private View mCloseDelete;
    private View mShare;
    private View mMenuButton;
    private View mEmptyProgressBar;
    private View mProgressBar;

    // Edit mode
    private DragSortListView mListView;
    /**
     * Drops made since order-edit mode began. startEditOrderMode resets it and dropListener
     * increments it. sendOrdenation only sends while it is above zero, and sending does not reset
     * it.
     */
    private int dropCount;

    /**
     * The single progress dialog shared by every job that calls showProgress. dismissProgress sets
     * it back to null.
     */
    private MaterialDialog mProgress;
    private View mPlaceHolder;
    //endregion



    /**
     * Creates a new instance of the PlaylistAudiosFragment
     *
     * @param playlist
     * @return the PlaylistAudiosFragment instance
     */
    public static PlaylistAudiosFragment newInstance(AudioPlaylist playlist)
    {
        // Stored under the "playlist" key, which onActivityCreated reads back, so the playlist
        // survives fragment recreation.
        Bundle args = new Bundle();
        args.putParcelable("playlist", playlist);
        PlaylistAudiosFragment f = new PlaylistAudiosFragment();
        f.setArguments(args);
        return f;
    }

    //region LIFE CYCLE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_playlist_audio, container, false);
        mListView = (DragSortListView) v.findViewById(android.R.id.list);
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout_listView);
        mPlaceHolder = v.findViewById(R.id.placeHolder);

        // The header is inflated on its own and only added to the list in onActivityCreated.
        // Because of this, list positions include the header, as onListItemClick accounts for.
        mHeaderControls = LayoutInflater.from(getActivity()).inflate(R.layout.header_playlist_playing, null, true);
        mPlay = mHeaderControls.findViewById(R.id.play_playlist);
        mPlay.setOnClickListener(clickListener);
        mCloseDelete = mHeaderControls.findViewById(R.id.close);
        mCloseDelete.setOnClickListener(clickListener);
        mNumAudios = (TextView) mHeaderControls.findViewById(R.id.numAudios);
        mShare = mHeaderControls.findViewById(R.id.share_playlist);
        mShare.setOnClickListener(clickListener);
        mMenuButton = mHeaderControls.findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(clickListener);
        mEmptyProgressBar = v.findViewById(R.id.emptyViewLayout);
        mNoConnectionLayout = v.findViewById(R.id.no_connection_placeholder);
        // The empty view stays hidden; the no-connection layout, progress bar and placeholder
        // carry the empty states instead.
        mEmptyProgressBar.setVisibility(View.GONE);
        v.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);

        mProgressBar = v.findViewById(R.id.progressBar);

        //PHOTOS
        mImage = (ImageView) mHeaderControls.findViewById(R.id.podcast_img);
        // Mosaic tiles used when the playlist has more than one audio; onLoadFinished fills up to
        // four of them.
        mMosaic1 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_1);
        mMosaic2 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_2);
        mMosaic3 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_3);
        mMosaic4 = (ImageView) mHeaderControls.findViewById(R.id.mosaic_4);

        // Large copies of the same five images; onLoadFinished loads each of them with the same
        // URL as its small twin.
        mImageBig = (ImageView) mHeaderControls.findViewById(R.id.podcast_img_big);
        mMosaic1Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_1_big);
        mMosaic2Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_2_big);
        mMosaic3Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_3_big);
        mMosaic4Big = (ImageView) mHeaderControls.findViewById(R.id.mosaic_4_big);


        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // mPlaylist must be set before the loader restart, onRefresh and initPopupMenu below,
        // since all of them read it.
        mPlaylist = getArguments().getParcelable("playlist");


        // On older platform versions ListView requires header views to be added before the adapter
        // is set. Passing false for isSelectable keeps header taps out of onListItemClick.
        getListView().addHeaderView(mHeaderControls, null, false);

        // The adapter starts with no cursor; onLoadFinished supplies one.
        mAdapter = new AudioAdapter<>(getActivity(), null, AudioPlaying.class, R.layout.adapter_audio);

        mAdapter.setDeleteButtonClickListener(deleteClickListener);
        mAdapter.setDropListener(dropListener);

        setListAdapter(mAdapter);

        // One controller serves as both the float-view manager and the touch listener. Dragging
        // stays off until startEditOrderMode turns it on.
        DragSortController controller = buildController((DragSortListView) getListView());
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);
        mListView.setDragEnabled(false);

        // (Re)starts the loader for the playlist content
        getLoaderManager().restartLoader(R.id.playlist_content, null, this);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(mPlaylist.getName());
        getListView().setVerticalFadingEdgeEnabled(false);

        // Refresh
        onRefresh();

        // Built after mPlaylist is set, because the menu entries depend on whether the current
        // user owns the playlist.
        initPopupMenu();
    }

    /**
     * Creates a DragSortController
     *
     * @param dslv
     * @return DragSortController
     */
    public DragSortController buildController(DragSortListView dslv)
    {
        // Dragging starts on touch-down over the child with id handler. Swipe removal is off, so
        // the controller only reorders.
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.handler);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        return controller;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), this.getClass().getName());
        // A sticky registration also delivers the latest sticky events at once. For example, an
        // Action posted while the fragment was stopped is handled as soon as it starts again.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Leaving in the middle of drag mode still sends the pending order. This happens before
        // unregistering, so the OrderAudiosJob response can still arrive while registered.
        if (mAdapter.isDragMode()) sendOrdenation();
        GaltetroUtils.stopTrackServices(getActivity());
        // unregister from the event bus as we don't want to be listening anymore.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Shared playlists are removed from the local database when the view goes away. A
        // constraint failure during that delete is only logged.
        if (mPlaylist.isShared())
        {
            try
            {
                mPlaylist.delete();
            } catch (SQLiteConstraintException e)
            {
                e.printStackTrace();
            }
        }

    }

    //endregion

    //region EVENT BUS

    /**
     * Received when the request for the playlist audios finishes
     * @param response
     */
    public void onEventMainThread(GetPlaylistAudiosJob.Response response) {
        // The spinner stops whatever the status is. The list content itself only arrives through
        // the loader.
        mRefreshLayout.setRefreshing(false);
        if (response.getStatus() == ResponseStatus.ERROR) {
            Toast.makeText(getActivity(), R.string.login_error_content, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Received when the user get back the connection.
     * @param action
     */
    public void onEventMainThread(Action action) {
        // Only NETWORK_AVAILABLE is handled; any other Action is ignored.
        switch (action) {
            case NETWORK_AVAILABLE:
                // In case network is available and action sticky is still alive
                // remove it so if user rotates an other connection error is shown.
                EventBus.getDefault().removeStickyEvent(Action.class);
                mNoConnectionLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                onRefresh();
                break;
        }
    }

    /**
     * Received when the request deleting the playlist finishes
     *
     * @param response
     */
    public void onEventMainThread(DeletePlaylistJob.Response response)
    {
        dismissProgress();
        if (response.getStatus() != ResponseStatus.SUCCESS)
        {
            Toast.makeText(getActivity(), getString(R.string.erro_job_connection), Toast.LENGTH_SHORT).show();
        }
        else {
            // On success the fragment leaves this screen through the back stack; the flag value 1
            // equals FragmentManager.POP_BACK_STACK_INCLUSIVE.
            getFragmentManager().popBackStack(null, 1);
        }
    }

    /**
     * Received when the request deleting an audio from the playlist finishes
     * @param response
     */
    public void onEventMainThread(DeletePlaylistAudioJob.Response response) {
        dismissProgress();
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Received when the request editing the playlist finishes
     * @param response
     */
    public void onEventMainThread(EditPlaylistJob.Response response) {
        dismissProgress();
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            // The returned playlist is adopted only when its id matches this one, so a response
            // for another playlist cannot retitle this screen.
            if (response.getPlaylist() != null && response.getPlaylist().getId().equals(mPlaylist.getId())) {
                mPlaylist = response.getPlaylist();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(mPlaylist.getName());
            }
        } else {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Received when the request sending the new audio order finishes
     * @param response
     */
    public void onEventMainThread(OrderAudiosJob.Response response) {
        // Order jobs never open the progress dialog, so only errors are reported here, as a toast.
        if (response.getStatus() == ResponseStatus.ERROR) {
            Toast.makeText(getActivity(), R.string.login_error_content, Toast.LENGTH_LONG).show();
        }


    }


    //endregion

    //region LISTENERS

    /**
     * Forwards scroll events unless the list is in drag mode
     *
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
        // The null check covers scroll callbacks that arrive before onActivityCreated has built
        // the adapter. In drag mode the superclass never sees the scroll.
        if (mAdapter != null && !mAdapter.isDragMode())
        {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
    //endregion

    //region DESIGN ELEMENTS

    /**
     * Sends the new ordenation to the server if the user has dragged any item
     */
    public void sendOrdenation() {
        // Example: seven drops send the order at the fifth drop through dropListener. Closing edit
        // mode then sends it again, since dropCount is still 7.
        if (dropCount > 0)
        {
            ArrayList<Integer> newPositions = mAdapter.getCursorPositions();
            if (newPositions != null && newPositions.size() > 0)
            {
                // The positions come from the adapter's current row order after the drags.
                OrderAudiosJob job = new OrderAudiosJob(getActivity(), mPlaylist.getId(), newPositions);
                GaltetroJobManager.getInstance(getActivity()).addJob(job);
            }
        }
    }
    //endregion

    /**
     * {@inheritDoc}
     */
    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout()
    {
        return mRefreshLayout;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // The position includes the header. With one header, a tap on position 1 maps to adapter
        // item 0.
        AudioPlaying audio = mAdapter.getItem(position - getListView().getHeaderViewsCount());

        if (audio != null && audio.getAudio() != null)
        {
            audio.getAudio().showAudio(getChildFragmentManager());
            GaltetroUtils.disableTemporallyListView(getListView());
        }
    }

    //region LOADERS
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String whereClause;
        String[] whereArgs;

        // Selects the AudioPlaying rows whose playlist column equals this playlist's id. Sorting
        // by position ascending makes the list follow the stored playlist order.
        whereClause = "playlist=?";
        whereArgs = new String[]{String.valueOf(mPlaylist.getId())};

        return new CursorLoader(getActivity(), ContentProvider.createUri(AudioPlaying.class, null), null, whereClause, whereArgs, "position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // All ten image views are hidden first, so tiles left over from a longer earlier result do
        // not stay visible when the count drops.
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

        if (data != null && data.getCount() > 0)
        {
            int count = data.getCount();
            data.moveToFirst();
            // One audio fills the single image. Two or more fill the mosaic in row order. Example:
            // with three rows, tiles 1 to 3 show, and the third moveToNext fails so tile 4 stays
            // hidden.
            if (count == 1)
            {
                AudioPlaying audio = new AudioPlaying(data);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mImage);
                mImage.setVisibility(View.VISIBLE);
                // Only the big single image is fitted and center-cropped; the other loads use
                // Picasso's defaults.
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).fit().centerCrop().into(mImageBig);
                mImageBig.setVisibility(View.VISIBLE);
            } else
            {
                AudioPlaying audio = new AudioPlaying(data);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic1);
                mMosaic1.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic1Big);
                mMosaic1Big.setVisibility(View.VISIBLE);

                if (data.moveToNext())
                {
                    audio = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic2);
                    mMosaic2.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic2Big);
                    mMosaic2Big.setVisibility(View.VISIBLE);
                }

                if (data.moveToNext())
                {
                    audio = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic3);
                    mMosaic3.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic3Big);
                    mMosaic3Big.setVisibility(View.VISIBLE);
                }

                if (data.moveToNext())
                {
                    audio = new AudioPlaying(data);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic4);
                    mMosaic4.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(audio.getAudio().getImage()).into(mMosaic4Big);
                    mMosaic4Big.setVisibility(View.VISIBLE);
                }
            }
        }
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
        // The count text uses the adapter count after the swap and the plural resource, so 1 and 5
        // audios get their own forms.
        if (data != null)
            mNumAudios.setText(getResources().getQuantityString(R.plurals.playlist_audios, mAdapter.getCount(), mAdapter.getCount()));

        // If there's no Audios in the database we probably has no connection, so show the no connection placeholder
        if ((data == null || data.getCount() == 0) && !GaltetroUtils.isNetworkAvailable(getActivity())) {
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            mPlaceHolder.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mNoConnectionLayout.setVisibility(View.GONE);
            // With data present or the network up, a running refresh shows the progress bar;
            // otherwise the placeholder shows.
            if (mRefreshLayout.isRefreshing())
            {
                mProgressBar.setVisibility(View.VISIBLE);
                mPlaceHolder.setVisibility(View.GONE);
            } else
            {
                mProgressBar.setVisibility(View.GONE);
                mPlaceHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The adapter drops its cursor when the loader resets, so it never reads a cursor the
        // loader has released.
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetChanged();
    }
    //endregion

    @Override
    public void onRefresh()
    {
        // Sets the refresh state that onLoadFinished checks for the progress bar; the
        // GetPlaylistAudiosJob response handler clears it.
        mRefreshLayout.setRefreshing(true);
        mPlaceHolder.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Get the playlist audios
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetPlaylistAudiosJob(getActivity(), mPlaylist));
    }


    //region VIEW EVENTS
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // One listener serves the header buttons and the myAudiosButton of the main layout,
            // told apart by view id.
            switch (v.getId())
            {
                case R.id.menuButton:
                    popupMenu.showAsDropDown(mMenuButton);
                    break;
                case R.id.share_playlist:
                    GaltetroUtils.sharePlaylist(getActivity(), mPlaylist);
                    break;
                case R.id.close:
                    // Close ends both edit modes. It sends the order if dragging, restores the
                    // header buttons, turns off delete and drag, and turns pull-to-refresh back
                    // on.
                    if (mAdapter.isDragMode()) sendOrdenation();
                    showEditMode(false);
                    mAdapter.setDeleteMode(false);
                    mListView.setDragEnabled(false);
                    mAdapter.setDragMode(false);
                    mRefreshLayout.setEnabled(true);
                    getListView().invalidateViews();
                    break;
                case R.id.play_playlist:
                    PlaylistDialog.showDialog(getChildFragmentManager(), mPlaylist);
                    break;
                case R.id.myAudiosButton:
                    // Pops this screen first, then posts GO_TO_DOWNLOADS for whichever subscriber
                    // handles it.
                    getFragmentManager().popBackStack();
                    EventBus.getDefault().post(Action.GO_TO_DOWNLOADS);
                    break;
            }
        }
    };

      /**
     * Click listener to execute the delete audio action
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The clicked view's tag must hold an Audio; any other tag type makes this cast throw
            // ClassCastException.
            Audio audio = (Audio) v.getTag();

            GaltetroJobManager.getInstance(getActivity()).addJob(new DeletePlaylistAudioJob(getActivity(), audio));

            // The DeletePlaylistAudioJob response handler dismisses this dialog.
            showProgress();
        }
    };

    /**
     * The from and to indexes are not used; the adapter keeps the new order, which
     * getCursorPositions later reads.
     */
    DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // We only care for how many items the user has dragged
            dropCount++;

            // Send the new order every 5 drops
            if (dropCount %5 == 0) {
                // Sends at dropCount 5, 10, 15 and so on; drops in between wait for close or
                // onStop.
                sendOrdenation();
            }
        }
    };

    /**
     * Shows a non cancelable progress dialog
     */
    public void showProgress()
    {
        // It cannot be cancelled, so the user waits until a response handler calls
        // dismissProgress.
        mProgress = new MaterialDialog.Builder(getActivity())
                .content(R.string.dialog_loading)
                .progress(true, 0)
                .cancelable(false)
                .build();
        mProgress.show();
    }

    /**
     * Hides the progress dialog
     */
    public  void dismissProgress() {
        // The null check makes a second dismissal a no-op, for example when two responses arrive
        // after one showProgress.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    public void initPopupMenu()
    {

        // The owner gets the full menu and other users get the shared menu. popupItemClickListener
        // acts on the tapped index, so both string arrays must keep its index order.
        List<String> elems = Arrays.asList(getResources().getStringArray(R.array.playlist_popup_menu));

        UserPreferences userPreferences = new UserPreferences(getActivity());
        if (mPlaylist.getUserid() != userPreferences.getId()) {
            elems = Arrays.asList(getResources().getStringArray(R.array.playlist_popup_menu_shared));
        }
        List<String> itemsMenuNuevo = elems;

        popupMenu = new PopupWindow(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_layout, null);

        ListView listItems = (ListView) layout.findViewById(android.R.id.list);

        // Definimos el Adaptador
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.adapter_popup, itemsMenuNuevo);
        listItems.setAdapter(adapter);
        listItems.setOnItemClickListener(popupItemClickListener);

        // Finalizamos
        popupMenu.setFocusable(true);
        // 235 dp converted to pixels; at a display density of 2.0 this gives 470 px.
        popupMenu.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 235, getResources().getDisplayMetrics()));
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable lets outside touches dismiss the popup on older platform versions.
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setOutsideTouchable(true);
        popupMenu.setContentView(layout);
    }

    AdapterView.OnItemClickListener popupItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Index 0 downloads the adapter's audios, 1 runs the download job with the playlist's
            // own audios and true, 2 renames, 3 starts reordering, 4 starts delete mode and 5
            // deletes the playlist.
            switch (position)
            {
                case 0:
                    PlaylistAudiosDownloadJob job = new PlaylistAudiosDownloadJob(getActivity(), mAdapter.getAudios(), false);
                    GaltetroJobManager.getInstance(getActivity()).addJob(job);

                    Toast.makeText(getActivity(), getString(R.string.playlist_downloading), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    PlaylistAudiosDownloadJob job2 = new PlaylistAudiosDownloadJob(getActivity(), mPlaylist.audios(), true);
                    GaltetroJobManager.getInstance(getActivity()).addJob(job2);
                    break;
                case 2:
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.playlist_change_name_title)
                            .input(R.string.playlist_change_name_content, 0, false, new MaterialDialog.InputCallback()
                            {
                                @Override
                                public void onInput(MaterialDialog materialDialog,
                                        CharSequence charSequence)
                                {
                                    EditPlaylistJob job = new EditPlaylistJob(getActivity(), mPlaylist, charSequence.toString());
                                    GaltetroJobManager.getInstance(getActivity()).addJob(job);
                                    showProgress();
                                }
                            })
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .show();
                    break;
                case 3:
                    startEditOrderMode();
                    break;
                // Edit list
                case 4:
                    // Unlike startEditOrderMode, delete mode leaves dragging off and
                    // pull-to-refresh on; the close button undoes both modes.
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();
                    showEditMode(true);
                    break;
                case 5:
                    new MaterialDialog.Builder(getActivity())
                            .content(getString(R.string.playlist_delete))
                            .positiveText(getString(R.string.ok))
                            .negativeText(getString(R.string.cancel))
                            .callback(new MaterialDialog.ButtonCallback()
                            {
                                @Override
                                public void onPositive(MaterialDialog dialog)
                                {
                                    showProgress();
                                    GaltetroJobManager.getInstance(getActivity()).addJob(new DeletePlaylistJob(getActivity(), mPlaylist));
                                }
                            })
                            .show();
                    break;
            }
            // The popup closes after any tap, including indexes with no matching case.
            popupMenu.dismiss();

        }
    };

    /**
     * Reset so that sendOrdenation only reports drags made in this session.
     */
    private void startEditOrderMode() {
        dropCount = 0;
        mAdapter.setDragMode(true);
        getListView().invalidateViews();
        mListView.setDragEnabled(true);
        mRefreshLayout.setEnabled(false);
        showEditMode(true);
    }

    /**
     * Edit modes hide play, share and menu and show the close button; false reverses this.
     */
    private void showEditMode(boolean isEdit) {
        mPlay.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mShare.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mMenuButton.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        mCloseDelete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }

    //endregion
}
