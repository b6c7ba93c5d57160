/*
 * Shows an audio's comments, read from the local Comment table through a CursorLoader filtered on
 * the audio id and ordered newest first. Network fetches run as paged GetCommentJob requests.
 * mPageIndex starts at 1 and advances on each successful response, and onScroll requests the next
 * page near the end of the list while mMoreItems is true. A GetCommentPermissionJob response
 * decides whether the add-comment button appears. Both job results arrive through EventBus only
 * between onStart and onStop, and the fragment swaps itself for AddCommentFragment inside its
 * parent ContentDialogFragment.
 */
package com.galtetro.app.ui.dialog;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.CommentsAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.comment.GetCommentJob;
import com.galtetro.app.api.comment.GetCommentPermissionJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Comment;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.CircleTransformation;
import com.galtetro.app.util.GaltetroUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

public class CommentListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

    private CircleTransformation mTransformation ;
    private CommentsAdapter mAdapter;
    private Audio mAudio;

    private RelativeLayout commentButton;
    private ImageView userAvatar;
    private TextView userTextname;
    private TextView mNoCommentsMessage;
    private UserPreferences user;
    private ListView mListView;
    private ProgressBar progressBar;
    private LinearLayout noCommentLayout;

    /**
     * A footer row appended to the list while more pages may follow, and removed in
     * onFinishLoadData once paging ends or fails.
     */
    protected View mLoadingFooter;
    /**
     * The one-based page number that the next GetCommentJob asks for.
     */
    protected int mPageIndex;
    protected View mNoConnectionLayout;
    protected View mEmptyProgressBar;
    /**
     * True until the first successful page has arrived; onFinishLoadData uses it to re-attach the
     * footer exactly once.
     */
    protected boolean mFirstRefresh = true;
    /**
     * Gates onScroll: it is set from each successful response and cleared before a fetch starts,
     * so scrolling cannot queue a second request while one is pending.
     */
    protected boolean mMoreItems = false;

    /**
     * Audio argument
     */
    private final static String AUDIO_TAG = "audio";

    public static CommentListFragment newInstance(Audio audio) {
        Bundle args = new Bundle();
        args.putParcelable(AUDIO_TAG, audio);
        CommentListFragment fragment = new CommentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CommentListFragment() {
        // Required empty public constructor
    }

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor; onLoadFinished supplies one once the loader has run.
        mAdapter = new CommentsAdapter(getActivity(), null);

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_fragment_comments_audio, container, false);
        mLoadingFooter = inflater.inflate(R.layout.footer_loading_more, null);

        userTextname = (TextView) view.findViewById(R.id.account_username);
        userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        commentButton = (RelativeLayout) view.findViewById(R.id.comment_button);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        noCommentLayout = (LinearLayout) view.findViewById(R.id.no_comment_layout);
        mNoCommentsMessage = (TextView) view.findViewById(R.id.anybody_text);

        mEmptyProgressBar = view.findViewById(R.id.emptyViewLayout);
        mNoConnectionLayout = view.findViewById(R.id.no_connection_placeholder);
        mEmptyProgressBar.setVisibility(View.GONE);

        view.findViewById(R.id.myAudiosButton).setOnClickListener(clickListener);
        // Hidden until a permission response allows commenting.
        commentButton.setVisibility(View.GONE);
        commentButton.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAudio = getArguments().getParcelable(AUDIO_TAG);
        user = new UserPreferences(getActivity());

        mTransformation = new CircleTransformation();

        // Placed after mAudio is read, because onCreateLoader needs it to build the query; without
        // an audio the loader is null.
        getActivity().getSupportLoaderManager().restartLoader(R.id.comments_provider, null, this);

        mFirstRefresh = true;
        mPageIndex = 1;

        mListView = getListView();
        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        mListView.addFooterView(mLoadingFooter);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);

        fillViewWithData();

        // Without an audio, no permission request is made, so the comment button stays hidden.
        if (mAudio != null) {
            GetCommentPermissionJob job = new GetCommentPermissionJob(getActivity(), mAudio.getId());
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);
        }
    }

    @Override public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Each start requests the page currently in mPageIndex, so returning to the fragment
        // fetches that page again.
        refreshData();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        GaltetroUtils.stopTrackServices(getActivity());
    }

    /**
     * Handler called when the comments request result comes from network. Updates the placeholders and the paging state.
     *
     * @param response Response with exception or the list of comments got.
     */
    public void onEventMainThread(GetCommentJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS){
            // An empty first page shows the no-comment placeholder and ends paging, with the page
            // index left at 1. For example, page 1 with 10 items sets mMoreItems true and moves to
            // page 2. Page 2 with 0 items then sets mMoreItems false and moves to page 3, which
            // removes the footer.
            if(response.getData()!=null && response.getData().size()==0 && mPageIndex==1){
                progressBar.setVisibility(View.GONE);
                noCommentLayout.setVisibility(View.VISIBLE);
                onFinishLoadData(response.getStatus(), false, mPageIndex);
            }else {
                // Successful data that is null counts as no more items, but the page index still
                // advances.
                boolean moreItems = (response.getData()!=null && response.getData().size()>0);
                onFinishLoadData(response.getStatus(), moreItems, mPageIndex+1);
            }
        }
        else{
            // Any non-success status shows the no-connection placeholder and hides both the
            // spinner and the no-comment layout, while the paging state is left as it was.
            mNoConnectionLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            noCommentLayout.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(GetCommentPermissionJob.Response response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            final String allowed = "0";
            final String freeUser = "5";
            // Only the codes held in allowed and freeUser reveal the comment button. Any other
            // code keeps the button hidden and replaces the empty-list message with the
            // no-comments-allowed text.
            if (!response.getCode().equals(allowed) && !response.getCode().equals(freeUser)) mNoCommentsMessage.setText(getString(R.string.no_comments_allowed));
            else commentButton.setVisibility(View.VISIBLE);
        }
    }

    public void refreshData(){
        Activity activity = getActivity();
        // Without an attached activity or an audio, no request is queued.
        if(activity!=null && mAudio != null){
            GetCommentJob job = new GetCommentJob(getActivity(), mAudio.getId(), mPageIndex);
            GaltetroJobManager.getInstance(getActivity().getApplication()).addJob(job);
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible row is within two of the end. For example, 5 + 6 = 11 and 11
        // >= 13 - 2, so it fires. An empty adapter never triggers paging.
        if(mListView!=null && firstVisibleItem + visibleItemCount >= totalItemCount - 2 && mMoreItems && mListView.getAdapter().getCount()>0){
            // Cleared before fetching so further scroll callbacks do nothing until the response
            // sets the flag again.
            mMoreItems = false;
            refreshData();
        }
    }

    /** Handle end of receiving data
     *
     * @param  status Status of receiving data
     * @param  moreItems true if there are more items of this audio's comments to get, false otherwise
     * @param  pageIndex page index to request next
     * */
    public void onFinishLoadData(ResponseStatus status, boolean moreItems, int pageIndex) {
        // Does nothing once the list view is gone.
        if(mListView!=null){
            if(status == ResponseStatus.SUCCESS) {
                mMoreItems = moreItems;
                mPageIndex = pageIndex;

                // On the first success any existing footer is removed before it is added back, so
                // exactly one footer remains attached.
                if(mFirstRefresh) {
                    if(mListView.getFooterViewsCount()>0) mListView.removeFooterView(mLoadingFooter);
                    mListView.addFooterView(mLoadingFooter);
                }
                mFirstRefresh = false;
                // When no more pages are expected, the footer is dropped so the list no longer
                // shows a loading row.
                if(!mMoreItems && mListView.getFooterViewsCount()>0) mListView.removeFooterView(mLoadingFooter);
            }else {
                // A failure stops paging and removes the footer, and the page index is kept.
                mMoreItems = false;
                if(mListView.getFooterViewsCount()>0) mListView.removeFooterView(mLoadingFooter);
            }
        }
    }

    public void fillViewWithData(){
        // Image paths containing "/.jpg" or the graph host string show the bundled avatar. Other
        // paths load from the stored value with the bundled avatar as the error fallback, and both
        // are cropped to a circle.
        if(user!=null && user.getImage()!=null && (user.getImage().contains("/.jpg") || user.getImage().contains("graph.facebook.com"))) Picasso.with(getActivity()).load(R.drawable.ic_avatar).transform(mTransformation).into(userAvatar);
        else Picasso.with(getActivity()).load(user.getImage()).transform(mTransformation).error(R.drawable.ic_avatar).into(userAvatar);
        userTextname.setText(user.getUsername());
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.myAudiosButton:
                    Fragment parent = getParentFragment();
                    // Dismisses the whole dialog, but only when the parent is a
                    // ContentDialogFragment.
                    if (parent != null && parent instanceof ContentDialogFragment) {
                        ((ContentDialogFragment) parent).dismiss();
                    }
                    break;

                case R.id.comment_button:
                    ((ContentDialogFragment) getParentFragment()).swapFragment(AddCommentFragment.newInstance(mAudio), getActivity().getResources().getString(R.string.add_comments_fragment_tag));
                    break;
            }
        }
    };

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (mAudio != null) {

            String selection = "audioId=?";
            // The audio id is bound as a selection argument, so rows are matched on the audioId
            // column without building it into the SQL text.
            String[] selectionArgs = { String.valueOf(mAudio.getId()) };

            loader = new CursorLoader(getActivity(), ContentProvider.createUri(Comment.class, null), null, selection, selectionArgs, "timestamp DESC");
        }

        return loader;
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor with no rows is dropped in favour of null, so the adapter shows nothing instead
        // of holding an empty cursor.
        if (data != null && data.getCount() > 0) {

            if (mAdapter != null) {
                mAdapter.swapCursor(data);
            }
        }
        else {
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
    }

    /**
     * Releases the adapter's cursor when the loader's data becomes invalid, so the list no longer
     * reads from it.
     */
    @Override public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }
}
