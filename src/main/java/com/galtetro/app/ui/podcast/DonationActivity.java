/*
 * Shows a podcast's donation web page inside a WebView. Callers build the start intent with
 * getLaunchIntent, which stores the podcast id that onCreate reads back to form the page address.
 * Tracking services run between onStart and onStop, and the action bar's home button closes the
 * screen.
 */
package com.galtetro.app.ui.podcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtetro.app.R;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;

/**
 * WebView Activity to show donations
 */
public class DonationActivity extends AppCompatActivity{

    private static final String PODCAST_ID_EXTRA = "podcast_id";


    // Intent Factory Method

    /**
     * Creates an {@link Intent} to start this activity
     * @param context Context
     * @param podcastId podcast id
     * @return Intent created
     */
    public static Intent getLaunchIntent(Context context, long podcastId) {
        Intent intent = new Intent(context, DonationActivity.class);
        // Read back in onCreate under the same key; a missing extra yields 0.
        intent.putExtra(PODCAST_ID_EXTRA, podcastId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_donation);

        WebView myWebView = (WebView) findViewById(R.id.webView_donation);

        long id_podcast = getIntent().getLongExtra(PODCAST_ID_EXTRA, 0);

        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        Log.d("Donation: https://m.audio-host.example/donation_p4_" + id_podcast + "_1.html");
        // Same address as the one logged above, plus the app=1 query parameter.
        myWebView.loadUrl("https://m.audio-host.example/donation_p4_" + id_podcast + "_1.html?app=1");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes the class name so tracking is tagged with this screen.
        GaltetroUtils.startTrackServices(this, getClass().getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Up/home finishes this activity rather than navigating to a parent.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
