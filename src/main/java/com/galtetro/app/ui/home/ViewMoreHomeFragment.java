/*
 * Shows the AudioSuggestion rows whose section column equals a string passed in the fragment
 * arguments, loaded through a CursorLoader over the ActiveAndroid content provider. newInstance
 * stores the string, and onActivityCreated reads it back, starts the loader only when it is
 * non-null, builds the adapter and uses the string as the action bar title. The loader callbacks
 * swap cursors into the adapter, and tapping a row opens a dialog for that row's audio when it has
 * one. Track services run between onStart and onStop.
 */
package com.galtetro.app.ui.home;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.AudioAdapter;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.util.GaltetroUtils;

public class ViewMoreHomeFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private AudioAdapter mAdapter;
    private String mSugestion;

    /**
     * Argument key written by newInstance and read back in onActivityCreated.
     */
    private static String SUGESTION_TAG = "sugestion";

    /**
     * Keeping the value in the arguments bundle lets it survive fragment recreation. A null value
     * means no loader is started and the list stays empty.
     */
    public static ViewMoreHomeFragment newInstance(String sugestion) {
        Bundle args = new Bundle();
        args.putString(SUGESTION_TAG, sugestion);
        ViewMoreHomeFragment fragment = new ViewMoreHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // ListFragment's setListAdapter needs a ListView with id android:id/list inside the layout
        // returned here.
        View view = inflater.inflate(R.layout.fragment_view_more, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is only filled when the fragment was built through newInstance.
        mSugestion = args.getString(SUGESTION_TAG);

        // restartLoader drops any earlier loader with this id, so each activity creation runs a
        // fresh query. Results arrive later on the main thread, after the adapter below exists.
        if (mSugestion != null) getLoaderManager().restartLoader(R.id.view_more_audios, null, this);

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new AudioAdapter(getActivity(), null, AudioSuggestion.class, R.layout.adapter_audio);
        setListAdapter(mAdapter);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mSugestion);
    }

    @Override
    public void onStart() {
        super.onStart();

        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();

        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = {mSugestion};
        // Selects rows whose section equals mSugestion, bound as a selection argument rather than
        // pasted into the SQL.
        return new CursorLoader(getActivity(), ContentProvider.createUri(AudioSuggestion.class, null), null, "section = ?", selectionArgs, "section DESC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

        // An empty cursor is handled like a null one: the adapter gets null, so the list shows
        // nothing.
        if (data != null && data.getCount() > 0) {
            if (mAdapter != null) mAdapter.swapCursor(data);
        } else if (mAdapter != null) mAdapter.swapCursor(null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Releases the adapter's hold on the cursor the loader is about to invalidate.
        if (mAdapter != null) mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Rows whose item has no audio are ignored on tap.
        Audio audio = mAdapter.getItem(position).getAudio();
        if (audio != null) {
            ContentDialogFragment dialog = ContentDialogFragment.newInstance(audio);
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(getChildFragmentManager(), "error");
        }
    }
}
