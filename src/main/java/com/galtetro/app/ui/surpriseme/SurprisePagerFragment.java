/*
 * Pages through audios for a chosen number of minutes and a topic, requesting them page by page
 * through a background job while a CursorLoader reads matching rows from the local database.
 * onActivityCreated attaches an adapter, starts a loader over SurpriseMeAudio rows whose topic
 * column equals the topic id, and requests page 1. Each finished load rebuilds the audio list from
 * the cursor and hands it to the adapter, and selecting the second-to-last page requests the next
 * one. The job's Response arrives through EventBus only between onStart and onStop; it hides the
 * progress indicator and, on failure, steps the page counter back.
 */
package com.galtetro.app.ui.surpriseme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.adapters.SurprisePagerAdapter;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.surpriseme.SurpriseAudiosJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.SurpriseMeAudio;
import com.galtetro.app.model.Topic;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SurprisePagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_MINUTES = "minutes";
    private static final String ARG_TOPIC = "topic";
    private ViewPager mPager;
    private SurprisePagerAdapter mAdapter;
    private Topic mTopic;
    /**
     * One-based number of the last page requested; raised in onPageSelected and lowered after a
     * failed response.
     */
    private int mPage = 1;
    /**
     * Zero when the arguments lack ARG_MINUTES.
     */
    private int mMinutes;

    public static SurprisePagerFragment newInstance(int minutes, Topic topic) {
        SurprisePagerFragment fragment = new SurprisePagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_MINUTES, minutes);
        arguments.putParcelable(ARG_TOPIC, topic);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mMinutes = getArguments().getInt(ARG_MINUTES, 0);
            // onCreateLoader reads this topic's id, so a topic is expected in the arguments before
            // the loader starts.
            mTopic = getArguments().getParcelable(ARG_TOPIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_surprise_pager, container, false);
        mPager = (ViewPager) v.findViewById(R.id.pager);
        // Keeps three pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(3);
        mPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created with null as its second argument; audios reach it only through addAudios in
        // onLoadFinished.
        mAdapter = new SurprisePagerAdapter(getChildFragmentManager(), null);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(pageChangeListener);
        // The fragment's hashCode serves as the loader id; onCreateLoader ignores the id and args
        // and always builds the same topic query.
        getLoaderManager().initLoader(hashCode(), null, this);
        loadAudios(mPage);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    //region Listeners

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Load the next page when the second-to-last page is reached
            if (mAdapter.getCount()>1 && position == mAdapter.getCount()-2){
                // The count > 1 guard matters: with a single page, count - 2 is 0, so selecting
                // position 0 would otherwise request a page. With 10 pages, selecting position 8
                // moves mPage up and requests the next page.
                mPage++;
                loadAudios(mPage);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //endregion
    //region Work with audios and DB

    private void loadAudios(int page){
        ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        // The job uses the current minutes, topic and page and runs asynchronously; the progress
        // indicator stays visible until a Response event arrives.
        SurpriseAudiosJob job = new SurpriseAudiosJob(getActivity(), mMinutes, mTopic, page);
        GaltetroJobManager.getInstance(getActivity().getApplicationContext()).addJob(job);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "topic = ?";
        // The topic id is bound as a string argument to the single placeholder in the selection.
        String[] selectionArgs = new String[] {String.valueOf(mTopic.getId())};
        // CursorLoader watches this content URI, so changes notified on it bring a fresh cursor to
        // onLoadFinished.
        return new CursorLoader(getActivity(), ContentProvider.createUri(SurpriseMeAudio.class, null), null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor != null){
            ArrayList<Audio> audios= new ArrayList<Audio>();
            // Every row matching the topic is passed to the adapter on each load, also when the
            // loader delivers the same cursor again.
            cursor.moveToPosition(-1);
            // Each row is read into a SurpriseMeAudio and only its Audio is kept, in cursor order.
            while (cursor.moveToNext()){
                SurpriseMeAudio audio = new SurpriseMeAudio();
                audio.loadFromCursor(cursor);
                audios.add(audio.getAudio());
            }
            mAdapter.addAudios(audios);
            // Notifying the ViewPager makes it recount its pages, and onPageSelected relies on
            // that count for the next-page trigger.
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    //endregion

    /**
     * @param response Audios update response
     */
    public void onEventMainThread(SurpriseAudiosJob.Response response){
        ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        // A null response only hides the progress indicator. If page 3 fails, mPage drops to 2, so
        // the next trigger asks for page 3 again; the counter never goes below 1.
        if (response!= null && response.getStatus() != ResponseStatus.SUCCESS){
            // Step back so the same page is requested again on the next trigger.
            if (mPage > 1) {
                mPage--;
            }
            // The error message is shown after the page counter has been adjusted.
            Toast.makeText(getActivity(), R.string.error_dialog_body, Toast.LENGTH_SHORT).show();
        }
    }
}
