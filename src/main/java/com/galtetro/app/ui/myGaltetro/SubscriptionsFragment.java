/*
 * Lists the signed-in user's podcast subscriptions, read from the local content provider through a
 * CursorLoader, and asks the server for fresh data by queuing a GetSubscriptionsJob. When the
 * subscription cursor comes back empty and the network is up, a second loader reads the podcast
 * ranking table and the list switches to a ranking adapter whose rows can subscribe; if that table
 * is empty as well, a ranking job is queued. Job results come back as EventBus events, which close
 * the progress dialog and may show an error toast. Header buttons toggle delete mode, choose a
 * sort order that only takes effect on confirm, and open other screens through the parent
 * container, while anonymous users get a placeholder and no loading at all.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.activeandroid.content.ContentProvider;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.adapters.PodcastAdapter;
import com.galtetro.app.adapters.SubscriptionsAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.AddSubscriptionJob;
import com.galtetro.app.api.podcast.DeleteSubscriptionJob;
import com.galtetro.app.api.podcast.GetPodcastRankingJob;
import com.galtetro.app.api.podcast.GetSubscriptionsJob;
import com.galtetro.app.interfaces.OnSubscribeListener;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.PodcastRanking;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickSwipeFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.SwipeToRefreshUtils;

import de.greenrobot.event.EventBus;

/**
 * Lista de suscripciones
 */
public class SubscriptionsFragment extends QuickSwipeFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {


    /* MEMBROS */
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Adapter for the subscription cursor; onItemClick picks it whenever it has rows, even if the
     * ranking adapter is the one attached.
     */
    private SubscriptionsAdapter mAdapter;
    /**
     * Fallback adapter for ranking rows, attached when there are no subscriptions or no
     * connection.
     */
    private PodcastAdapter<PodcastRanking> mRankingAdapter;
    private View mAnonymousPlaceHolder, mNoConnectionPlaceholder;
    private TextView mShowAudiosButton, mOrder;
    private View mListHeader, mPlaceHolderListHeader, mOrderImage;
    private View mHeaderSubscriptionPlaceHolderContent;
    private View mProgressBar, mButtonFilter, mCloseButton;
    private View mFilterLayout;
    private View mNoFilterLayout;
    /**
     * mFilterOrder is the column name onCreateLoader sorts by; mPreFilterOrder holds the dialog's
     * pending choice until OK is pressed.
     */
    private String mFilterOrder, mPreFilterOrder;
    private View mRegisterButton;
    private View mHeaderSubscriptionsContent;
    /**
     * Index of the confirmed sort option (0 by date, 1 by title) and the index picked in the open
     * dialog.
     */
    private int selectedOrder, preSelectedOrder;
    /**
     * Non-null only while a dialog from showProgress is showing; the job response handlers and
     * onDestroyView dismiss it and set it back to null.
     */
    private ProgressDialog mProgress;
    private View mEmptyView;
    private View mAddSubscription;


    /* METODOS */

    public static SubscriptionsFragment newInstance(int position) {
        // Same as calling the two-argument factory with title false, which leaves the action bar
        // title unchanged.
        SubscriptionsFragment fragment = newInstance(position, false);
        return fragment;
    }

    /**
     * "position" is copied into mTabPosition and "title" decides whether the action bar title is
     * set; both are read in onActivityCreated.
     */
    public static SubscriptionsFragment newInstance(int position, boolean title) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("title", title);
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructor por defecto
     */
    public SubscriptionsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_myivoox_subscriptions, container, false);

        // Headers are inflated with no parent and kept in fields because they are added to the
        // list only later, in onActivityCreated.
        mListHeader = inflater.inflate(R.layout.header_subscriptions, null);
        mPlaceHolderListHeader = inflater.inflate(R.layout.header_subscriptions_placeholder, null);
        mHeaderSubscriptionsContent = mListHeader.findViewById(R.id.headerSubscriptionsContent);
        mHeaderSubscriptionPlaceHolderContent = mPlaceHolderListHeader.findViewById(R.id.headerSubscriptionsPlaceHolderContent);

        mNoFilterLayout = mListHeader.findViewById(R.id.noFilterLayout);
        mFilterLayout = mListHeader.findViewById(R.id.filterLayout);

        mCloseButton = mListHeader.findViewById(R.id.close);
        mButtonFilter = mListHeader.findViewById(R.id.buttonFilter);
        mOrderImage = mListHeader.findViewById(R.id.order);
        mShowAudiosButton = (TextView) mListHeader.findViewById(R.id.buttonAudios);
        mOrder = (TextView) mListHeader.findViewById(R.id.order_label);
        mAddSubscription = mListHeader.findViewById(R.id.addSubscription);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        mAnonymousPlaceHolder = view.findViewById(R.id.anonymousPlaceHolder);
        mRegisterButton = view.findViewById(R.id.registerButton);
        mEmptyView = view.findViewById(android.R.id.empty);
        mNoConnectionPlaceholder = view.findViewById(R.id.noConnectionPlaceholder);

        //Asignamos el placeholder de sin conexion
        view.findViewById(R.id.no_connection_placeholder).setVisibility(View.VISIBLE);
        // The no-connection content inside the placeholder is made visible while the empty-view
        // layout is hidden; the outer mNoConnectionPlaceholder still starts hidden, so nothing
        // shows until showNoConnectionPlaceholder.
        view.findViewById(R.id.emptyViewLayout).setVisibility(View.GONE);


        mProgressBar = view.findViewById(R.id.progressBar);


        //Asignamos el Click listener a los botones de la vista
        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        // Every button shares clickListener, which dispatches on view id; the rows' delete buttons
        // get the same listener through setDeleteButtonClickListener.
        mRegisterButton.setOnClickListener(clickListener);
        mCloseButton.setOnClickListener(clickListener);
        mButtonFilter.setOnClickListener(clickListener);
        mShowAudiosButton.setOnClickListener(clickListener);
        mOrderImage.setOnClickListener(clickListener);
        mOrder.setOnClickListener(clickListener);
        mAddSubscription.setOnClickListener(clickListener);


        //Registramos los eventos
        EventBus.getDefault().registerSticky(this);

        // registerSticky delivers the latest sticky Action event right away, such as
        // NETWORK_AVAILABLE; the matching unregister happens in onDestroyView.
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Asignamos la vista vacia
        getListView().setEmptyView(mEmptyView);

        //Los headers se añaden solo si la lista aún no tiene adapter
        if (getListView().getAdapter() == null) {
            // Headers go on only while the list has no adapter, since older ListView versions
            // reject addHeaderView after setAdapter; passing false for selectable keeps header
            // taps away from onItemClick.
            getListView().addHeaderView(mListHeader, null, false);
            getListView().addHeaderView(mPlaceHolderListHeader, null, false);
        }

        // Both header contents start hidden; updatePlaceHolder later shows one of them depending
        // on whether the subscription cursor has rows.
        mHeaderSubscriptionsContent.setVisibility(View.GONE);
        mHeaderSubscriptionPlaceHolderContent.setVisibility(View.GONE);
        mNoConnectionPlaceholder.setVisibility(View.GONE);

        getListView().setOnItemClickListener(this);

        // Both adapters start with no cursor; the loaders hand them cursors through swapCursor.
        mAdapter = new SubscriptionsAdapter(getActivity(), null);
        mRankingAdapter = new PodcastAdapter<PodcastRanking>(getActivity(), null, PodcastRanking.class);

        mAdapter.setDeleteButtonClickListener(clickListener);
        getListView().setAdapter(mAdapter);

        // An empty StateListDrawable as selector removes the pressed highlight on rows.
        getListView().setSelector(new StateListDrawable());

        // The sort resets to date, index 0, each time the activity is created, matching option 0
        // of the order dialog, so an earlier choice does not persist.
        mPreFilterOrder = "updatevalue";
        mFilterOrder = "updatevalue";
        selectedOrder = 0;

        Bundle arguments = getArguments();
        if (arguments != null) {
            mTabPosition = arguments.getInt("position");
            boolean title = arguments.getBoolean("title");
            if (title) {
                // The cast assumes the host is an AppCompatActivity that has a support action bar.
                AppCompatActivity activityCompat = (AppCompatActivity) getActivity();
                activityCompat.getSupportActionBar().setTitle(R.string.myGaltetro_subscriptions);
            }
        }

        // Ajustamos la altura del swipe para que no empiece tan pegado arriba
        SwipeToRefreshUtils.setProgressViewOffset(getResources().getDimensionPixelSize(R.dimen.swipe_offset)
                , getResources().getDimensionPixelSize(R.dimen.swipe_distance), getSwipeRefreshLayout());

        getListView().setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());

        // For a signed-in user the loader shows local rows at once while the job asks the server;
        // its result reaches the GetSubscriptionsJob.Response handler.
        if (!isAnonymousUser()) {
            // This restart uses the fragment's own loader manager, as do onStop, onHiddenChanged,
            // refreshData and the NETWORK_AVAILABLE handler, so they all share one loader.
            getLoaderManager().restartLoader(R.id.subscriptions_list, null, this);
            GaltetroJobManager.getInstance(getActivity()).addJob(new GetSubscriptionsJob(getActivity()));
        } else {
            // Anonymous users skip loading entirely: the empty view is hidden and the placeholder
            // with the register button is shown instead.
            mEmptyView.setVisibility(View.GONE);
            mAnonymousPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
        // Destroying the loader releases its cursor and leads to onLoaderReset, which empties
        // mAdapter; onStart restarts it.
        getLoaderManager().destroyLoader(R.id.subscriptions_list);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Eliminamos los registros
        EventBus.getDefault().unregister(this);
        // After unregistering, no job response can close the progress dialog, so it is closed
        // here.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }


    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Any id other than the two cases yields a null loader.
        Loader<Cursor> loader = null;
        switch (id) {
            case R.id.subscriptions_list:
                // The sort comes from mFilterOrder, which the order dialog sets only on confirm.
                // "title" sorts ascending and anything else descending: "updatevalue" becomes
                // "updatevalue DESC".
                String order = mFilterOrder;
                if (order.equals("title")) {
                    order += " ASC";
                } else {
                    order += " DESC";
                }

                // Null projection and selection read every column of every subscription row,
                // sorted by the order built above.
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(Subscription.class, null), null, null, null, order);
                break;
            case R.id.podcast_ranking_subscriptions:
                // Ranking rows are listed by _id ascending.
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(PodcastRanking.class, null), null, null, null, "_id ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.subscriptions_list:
                // A null cursor is ignored and leaves the list as it is.
                if (cursor != null) {
                    // Empty result: the adapter is cleared and the placeholder header shown, then
                    // a signed-in user online gets the ranking loader and anyone offline gets the
                    // no-connection placeholder; an anonymous user online gets neither.
                    if (cursor.getCount() == 0) {
                        mAdapter.swapCursor(null);
                        updatePlaceHolder(true);
                        if (GaltetroUtils.isNetworkAvailable(getActivity()) && !isAnonymousUser()) {
                            getLoaderManager().restartLoader(R.id.podcast_ranking_subscriptions, null, this);
                        } else if (!GaltetroUtils.isNetworkAvailable(getActivity()))
                            showNoConnectionPlaceholder();
                    } else {
                        updatePlaceHolder(false);
                        // The load can finish after the fragment has been detached, when
                        // getListView and getString are unusable, so the UI work runs only while
                        // added.
                        if (isAdded()) {
                            ListAdapter currentApdater = getListViewAdapter();
                            // If the ranking adapter had taken over the list, it is replaced by
                            // the subscription adapter before the new cursor goes in.
                            if (currentApdater == null || currentApdater instanceof PodcastAdapter) {
                                getListView().setAdapter(mAdapter);
                            }
                            mAdapter.swapCursor(cursor);
                            updateShowAudiosButton();
                            updateShowAudiosButtonContentDescription();
                            // The cursor has rows in this branch, so the argument here is always
                            // false.
                            adjustHeader(cursor.getCount() == 0);
                        }
                    }
                }
                break;
            case R.id.podcast_ranking_subscriptions:
                // The ranking is shown only while the subscription adapter is still empty, so a
                // subscription list that has loaded meanwhile keeps the screen; delete mode and
                // the filter header are reset first.
                if (cursor != null && cursor.getCount() > 0 && mAdapter.getCount() == 0) {
                    mAdapter.setDeleteMode(false);
                    mNoFilterLayout.setVisibility(View.VISIBLE);
                    mFilterLayout.setVisibility(View.GONE);
                    mAdapter.swapCursor(null);
                    getListView().setAdapter(mRankingAdapter);
                    mRankingAdapter.swapCursor(cursor);
                    mRankingAdapter.setSubscribeListener(subscribeListener);
                    mHeaderSubscriptionPlaceHolderContent.setVisibility(View.VISIBLE);
                    // This branch needs a cursor with rows, so the argument is always false.
                    adjustHeader(cursor.getCount() == 0);
                } else if (cursor != null && cursor.getCount() == 0 && mAdapter.getCount() == 0) {
                    mRankingAdapter.swapCursor(null);
                    GetPodcastRankingJob job = new GetPodcastRankingJob(getActivity(), 1, null);
                    GaltetroJobManager.getInstance(getActivity()).addJob(job);
                }
                break;
        }
    }

    /**
     * With header views attached, ListView wraps the adapter in a WrapperListAdapter, so the inner
     * adapter is returned to compare against mAdapter and mRankingAdapter; a missing list yields
     * null.
     */
    public ListAdapter getListViewAdapter() {
        if (getListView() == null) return null;
        if (getListView().getAdapter() instanceof WrapperListAdapter) {
            WrapperListAdapter wrapperListAdapter = (WrapperListAdapter) getListView().getAdapter();
            return wrapperListAdapter.getWrappedAdapter();
        } else {
            return getListView().getAdapter();
        }
    }

    /**
     * Muestra en el botón el número de audios no leidos de las suscripciones
     */
    public void updateShowAudiosButton() {
        // Three cases: exactly 1 uses the singular text, more than 1 formats the count (5 gives
        // the plural text with 5), and 0 or less uses the plain label.
        int totalUnread = Subscription.getTotalUnread();
        if (totalUnread == 1) {
            mShowAudiosButton.setText(getString(R.string.subscriptions_show_audios_count_single));
        } else if (totalUnread > 1) {
            mShowAudiosButton.setText(getString(R.string.subscriptions_show_audios_count, totalUnread));
        } else {
            mShowAudiosButton.setText(getString(R.string.subscriptions_show_audios));
        }
    }

    public void updateShowAudiosButtonContentDescription() {
        // Mirrors the label text so accessibility services read the same unread count; the total
        // is queried again instead of reused.
        int totalUnread = Subscription.getTotalUnread();
        if (totalUnread == 1) {
            mShowAudiosButton.setContentDescription(getString(R.string.subscriptions_show_audios_count_single));
        } else if (totalUnread > 1) {
            mShowAudiosButton.setContentDescription(getString(R.string.subscriptions_show_audios_count, totalUnread));
        } else {
            mShowAudiosButton.setContentDescription(getString(R.string.subscriptions_show_audios));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Only the subscription adapter is cleared here; the null check covers a reset before
        // onActivityCreated has created it.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Listener que escucha en las suscripciones
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long where) {
        Fragment fragment = null;
        // The adapter is chosen by which one has rows, not by which one is attached to the list.
        if (mAdapter.getCount() > 0) {
            // List positions count the two headers, so they are subtracted: with 2 headers,
            // position 2 is adapter item 0.
            Subscription subs = mAdapter.getItem(position - getListView().getHeaderViewsCount());
            if (subs != null && subs.getPodcast() != null)
                //Navegamos a los audios del podcasts si se ha seleccionado una suscripción válida
                fragment = SubscriptionAudiosFragment.newInstance(subs);
        } else if (mRankingAdapter.getCount() > 0) {
            PodcastRanking ranking = mRankingAdapter.getItem(position - getListView().getHeaderViewsCount());
            fragment = AudioPodcastListFragment.newInstance(ranking.getPodcast(), true);
        }

        if (fragment != null) {
            // Navigation goes through the nearest ancestor that implements FragmentContainer; with
            // none, the tap does nothing.
            FragmentUtils.FragmentContainer parentContainer = FragmentUtils.getParent(this, FragmentUtils.FragmentContainer.class);
            if (parentContainer != null) {
                parentContainer.changeFragment(this, fragment);
            }
        }
    }

    /*LISTENER QUE GESTIONA LOS EVENTOS DE LOS BUTONES*/

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // This button sits on the anonymous placeholder; the cast assumes the host is
                // MainActivity.
                case R.id.registerButton:
                    ((MainActivity) getActivity()).logout();
                    break;
                case R.id.deleteSubscription:
                    // The delete button's tag is expected to hold that row's Subscription; rows
                    // with no podcast are skipped and no dialog opens.
                    Subscription subs = (Subscription) v.getTag();
                    if (subs.getPodcast() != null) {
                        // The progress dialog stays up until the DeleteSubscriptionJob.Response
                        // handler closes it.
                        showProgress();
                        GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), subs.getPodcast()));
                    }
                    break;
                // Leaves delete mode; invalidateViews redraws the visible rows so they pick up the
                // new mode.
                case R.id.close:
                    mNoFilterLayout.setVisibility(View.VISIBLE);
                    mFilterLayout.setVisibility(View.GONE);
                    mAdapter.setDeleteMode(false);
                    getListView().invalidateViews();
                    break;
                // Enters delete mode and swaps the header to the filter layout, redrawing rows so
                // their delete buttons appear.
                case R.id.buttonFilter:
                    mNoFilterLayout.setVisibility(View.GONE);
                    mFilterLayout.setVisibility(View.VISIBLE);
                    mAdapter.setDeleteMode(true);
                    getListView().invalidateViews();
                    break;
                // Both the icon and the text label open the order dialog, preselecting the
                // confirmed index.
                case R.id.order:
                case R.id.order_label:
                    showOrdenationFilter(getActivity(), selectedOrder);
                    break;
                case R.id.addSubscription:
                    showAddSubscriptionDialog();
                    break;
                case R.id.buttonAudios:
                    FragmentUtils.FragmentContainer parentContainer = FragmentUtils.getParent(SubscriptionsFragment.this, FragmentUtils.FragmentContainer.class);
                    if (parentContainer != null) {
                        parentContainer.changeFragment(SubscriptionsFragment.this, SubscriptionAudiosFragment.newInstance());
                    }
                    break;
                case R.id.myAudiosButton:
                    // The parent must be a MyGaltetroPagerFragment. Page 0 is selected.
                    MyGaltetroPagerFragment myGaltetroPagerFragment = ((MyGaltetroPagerFragment) getParentFragment());
                    myGaltetroPagerFragment.getViewPager().setCurrentItem(0);
                    break;
            }
        }
    };

    /*LISTENER QUE GESTIONA LA SUSCRIPCION DESDE EL RANKING*/

    OnSubscribeListener subscribeListener = new OnSubscribeListener() {

        @Override
        public void onClick(Podcast podcast, boolean isSuscribed) {
            // isSuscribed true deletes the subscription and false adds it; either matching
            // response handler closes the dialog.
            showProgress();
            if (isSuscribed) {
                GaltetroJobManager.getInstance(getActivity()).addJob(new DeleteSubscriptionJob(getActivity(), podcast));
            } else {
                GaltetroJobManager.getInstance(getActivity()).addJob(new AddSubscriptionJob(getActivity(), podcast));
            }
        }
    };


    /* EVENTOS */

    /**
     * Método que captura el evento de borrar la suscripción
     */
    public void onEventMainThread(DeleteSubscriptionJob.Response response) {
        // Closes the dialog opened when the delete or subscribe action started.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        // The failure toast is shown only while this page is visible.
        if (response.getStatus() != ResponseStatus.SUCCESS && isPageShowing())
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();
    }


    public void onEventMainThread(GetSubscriptionsJob.Response response) {
        mRefreshLayout.setRefreshing(false);
        // The refresh spinner stops on any result; a failure toast needs the page visible and the
        // network available.
        if (response.getStatus() != ResponseStatus.SUCCESS && isPageShowing() && GaltetroUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    public void onEventMainThread(AddSubscriptionJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        // Unlike the delete handler, this toast ignores page visibility and fires on a non-success
        // status or an ERROR stat.
        if (response.getStatus() != ResponseStatus.SUCCESS || response.getStat() == Stat.ERROR) {
            Toast.makeText(getActivity(), getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(Action option) {

        switch (option) {
            case NETWORK_AVAILABLE:
                // The sticky event is removed so it is not delivered again on the next
                // registerSticky; the list reloads only when it has no subscription rows, and
                // other Action values are ignored.
                EventBus.getDefault().removeStickyEvent(Action.class);
                if (mAdapter == null || mAdapter.getCount() == 0) {
                    getLoaderManager().restartLoader(R.id.subscriptions_list, null, this);
                }
                break;
        }
    }

    public void showNoConnectionPlaceholder() {
        mNoConnectionPlaceholder.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        // An emptied ranking adapter is attached so no stale subscription rows stay on screen next
        // to the placeholder.
        mRankingAdapter.swapCursor(null);
        getListView().setAdapter(mRankingAdapter);
    }

    /**
     * Metodo que obtiene las suscripciones al hacer pullToRefresh
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh only queues the server job; the spinner is stopped by the
        // GetSubscriptionsJob.Response handler.
        GaltetroJobManager.getInstance(getActivity()).addJob(new GetSubscriptionsJob(getActivity()));
    }


    /**
     * Método que muestra el progress
     */
    public void showProgress() {
        // Muestro diálogo de progreso
        mProgress = new ProgressDialog(getActivity());
        // The dialog cannot be cancelled, so it stays until a response handler or onDestroyView
        // dismisses it.
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }


    /**
     * Muestra el formulario del filtro de ordenación
     *
     * @param context       el contexto desde donde se muestra
     * @param selectedIndex el indice seleccionado por defecto
     */
    public void showOrdenationFilter(Context context, int selectedIndex) {
        // Pending values start from the confirmed ones, so Cancel or dismissing the dialog leaves
        // mFilterOrder and selectedOrder unchanged.
        mPreFilterOrder = mFilterOrder;
        preSelectedOrder = selectedIndex;

        new MaterialDialog.Builder(context)
                .title(getString(R.string.search_filter_ordenation))
                .items(R.array.subscriptions_filter_ordenation)
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.search_filter_cancel))
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        // Index 0 picks "updatevalue" and 1 picks "title"; any other index keeps
                        // the previous pending order. alwaysCallSingleChoiceCallback runs this on
                        // every tap, and returning true keeps the tap selected.
                        switch (which) {
                            case 0:
                                mPreFilterOrder = "updatevalue";
                                break;
                            case 1:
                                mPreFilterOrder = "title";
                                break;
                        }
                        preSelectedOrder = which;
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Only here does the pending choice become the order used by
                        // onCreateLoader.
                        mFilterOrder = mPreFilterOrder;
                        selectedOrder = preSelectedOrder;

                        // After a confirm the icon gives way to a text label naming the active
                        // order.
                        mOrder.setVisibility(View.VISIBLE);
                        mOrderImage.setVisibility(View.GONE);


                        if (TextUtils.equals(mFilterOrder, "updatevalue")) {
                            mOrder.setText(getString(R.string.date_filter));
                        } else {
                            mOrder.setText(getString(R.string.alphabet_filter));
                        }

                        mOrder.setSelected(true);

                        // refreshData restarts the loader so onCreateLoader reads the new order;
                        // choosing option 1 gives "title ASC".
                        refreshData();
                    }

                })
                .build()
                .show();
    }

    /**
     * Muestro un diálogo que permite la importación de suscripciones
     */
    public void showAddSubscriptionDialog() {
        // Builds a dialog whose only content is a list of the add_subscription_options strings.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_subscriptions_download, null);

        ListView lstOptions = (ListView) customView.findViewById(android.R.id.list);
        String[] itemArray = getResources().getStringArray(R.array.add_subscription_options);

        ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(getActivity(), R.layout.adapter_simple_list_item, R.id.text1, itemArray);
        lstOptions.setAdapter(valueAdapter);

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.add_subscription))
                .customView(customView, false)
                .negativeText(getString(R.string.cancel))
                .backgroundColor(getResources().getColor(R.color.white))
                .build();

        dialog.show();

        // The listener is attached after show, which works because it only runs on a tap.
        lstOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the ranking screen with false, position 1 opens the RSS feed
                // screen, and any other position only closes the dialog.
                switch (position) {
                    case 0:
                        FragmentUtils.FragmentContainer parentContainer = FragmentUtils.getParent(SubscriptionsFragment.this, FragmentUtils.FragmentContainer.class);
                        if (parentContainer != null) {
                            parentContainer.changeFragment(SubscriptionsFragment.this, PodcastRankingFragment.newInstance(false));
                        }
                        break;
                    case 1:
                        FragmentUtils.FragmentContainer newContainer = FragmentUtils.getParent(SubscriptionsFragment.this, FragmentUtils.FragmentContainer.class);
                        if (newContainer != null) {
                            newContainer.changeFragment(SubscriptionsFragment.this, new SubscriptionRssFeedFragment());
                        }

                        break;
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void refreshData() {
        // The adapter is cleared first so rows in the old order are not left showing while the
        // loader reloads.
        mAdapter.swapCursor(null);
        getLoaderManager().restartLoader(R.id.subscriptions_list, null, this);
    }

    public boolean isAnonymousUser() {
        // Reads the anonymous flag from preferences afresh on each call, so a logout or login
        // takes effect at once.
        UserPreferences userPreferences = new UserPreferences(getActivity());
        return userPreferences.isAnonymous();
    }

    public void updatePlaceHolder(boolean showPlaceHolder) {
        // true hides the subscription header; an anonymous user gets the placeholder padded down
        // by the header height, while a signed-in user gets the placeholder header unless the
        // no-connection placeholder is visible.
        if (showPlaceHolder) {
            mHeaderSubscriptionsContent.setVisibility(View.GONE);

            if (isAnonymousUser()) {
                mAnonymousPlaceHolder.setPadding(0, getHeaderHeight(), 0, 0);
                mAnonymousPlaceHolder.setVisibility(View.VISIBLE);
                mNoConnectionPlaceholder.setVisibility(View.GONE);
            } else {
                if (mNoConnectionPlaceholder.getVisibility() == View.GONE) {
                    mHeaderSubscriptionPlaceHolderContent.setVisibility(View.VISIBLE);
                }
                mAnonymousPlaceHolder.setVisibility(View.GONE);
            }
        } else {
            // false shows the normal header and hides all three placeholders.
            mHeaderSubscriptionPlaceHolderContent.setVisibility(View.GONE);
            mAnonymousPlaceHolder.setVisibility(View.GONE);
            mHeaderSubscriptionsContent.setVisibility(View.VISIBLE);
            mNoConnectionPlaceholder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again through show or hide reloads just as onStart does; the activity
        // check skips calls made while detached.
        if (getActivity() != null && !hidden) {
            //Only fire request for logged users
            if (!isAnonymousUser()) {
                getLoaderManager().restartLoader(R.id.subscriptions_list, null, this);
                GaltetroJobManager.getInstance(getActivity()).addJob(new GetSubscriptionsJob(getActivity()));
            }
        }
    }


}
