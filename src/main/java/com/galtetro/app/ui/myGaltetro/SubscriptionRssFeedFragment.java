/*
 * Lets the user enter an RSS feed URL and submit it as a SaveExternalFeedJob, with a modal dialog
 * shown until the job's response event arrives. The response handler closes the dialog and shows a
 * toast with the result, and a success also leaves the screen. The options menu is emptied, and
 * the home button goes back.
 */
package com.galtetro.app.ui.myGaltetro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.SaveExternalFeedJob;
import com.galtetro.app.model.Stat;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

public class SubscriptionRssFeedFragment extends Fragment implements View.OnClickListener
{

    private EditText mUrlRss;
    private ProgressDialog mProgress;
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The save response is received from onCreate to onDestroy, also while the screen is
        // stopped, so that it always closes the progress dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_subscription_add_feed, container, false);

        mUrlRss = (EditText) view.findViewById(R.id.url_rss);
        view.findViewById(R.id.subscribe).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and clears the menu.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.subscription_feed_rss_title);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    public void onEventMainThread(SaveExternalFeedJob.Response response)
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }

        // Only Stat.OK counts as success and closes the screen, if it is in front: a stopped one
        // can't pop the back stack. Any other stat keeps the screen open with the entered URL for
        // another try.
        if (response.getStat() == Stat.OK)
        {
            Toast.makeText(getActivity(), R.string.subscription_feed_ok, Toast.LENGTH_LONG).show();
            if (isResumed()) getActivity().onBackPressed();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.subscription_feed_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items added by the activity or by other fragments, leaving only the home button.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home arrow behaves like the back button.
                getActivity().onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.subscribe:
                // Empty text does nothing and queues no job; text made only of spaces is still
                // sent.
                if (!TextUtils.isEmpty(mUrlRss.getText()))
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the dialog appears.
                    imm.hideSoftInputFromWindow(mUrlRss.getWindowToken(), 0);
                    SaveExternalFeedJob job = new SaveExternalFeedJob(getActivity(),mUrlRss.getText().toString());
                    // The job is given the activity, while the job manager is looked up with the
                    // application context.
                    GaltetroJobManager.getInstance(getActivity().getApplicationContext()).addJob(job);
                    // The dialog is shown only after the job is queued, and the response handler
                    // is its only closer.
                    showProgress();
                }
                break;
        }
    }

    /**
     * Cannot be cancelled, so the screen stays blocked until the save response arrives.
     */
    public void showProgress()
    {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }


}
