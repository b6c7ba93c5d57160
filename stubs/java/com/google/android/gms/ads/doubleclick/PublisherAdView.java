// Stand-in for Play Services ads' PublisherAdView (not served), written from the app's caller (PlaylistFragment):
// it takes the banner's place and shows no ad; loadAd only records the request, destroy drops it.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

/**
 * Any ad unit ID and ad sizes are accepted and no ad is ever fetched; pause and resume only flip a
 * flag, while the SDK's view pauses and resumes its ad and lays out the ad it shows.
 */
public class PublisherAdView extends ViewGroup {
    private String mAdUnitId;
    private AdSize[] mAdSizes;
    private PublisherAdRequest mAdRequest;
    private boolean mPaused;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        if (mAdUnitId != null)
            throw new IllegalStateException("The ad unit ID can only be set once on PublisherAdView.");
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        if (adSizes == null || adSizes.length < 1)
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        mAdSizes = adSizes;
        requestLayout();
    }

    public void loadAd(PublisherAdRequest adRequest) {
        if (mAdUnitId == null || mAdSizes == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        mAdRequest = adRequest;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void destroy() {
        mAdRequest = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        if (mAdSizes != null) {
            width = mAdSizes[0].getWidthInPixels(getContext());
            height = mAdSizes[0].getHeightInPixels(getContext());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
