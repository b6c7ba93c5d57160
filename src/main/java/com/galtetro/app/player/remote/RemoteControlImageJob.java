/*
 * Background job that loads cover art with Picasso and sets it as the artwork bitmap in a
 * RemoteControlClientCompat's metadata. One constructor takes an image path or URL and the other a
 * drawable resource id. onRun picks its source by whether the image string is set.
 */
package com.galtetro.app.player.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class RemoteControlImageJob extends Job {

    /**
     * When null, onRun loads imageRes instead.
     */
    private String image;

    private Context mContext;

    private int imageRes;

    private RemoteControlClientCompat mRemoteControlClientCompat;

    public RemoteControlImageJob(final Context context, final RemoteControlClientCompat remoteControlClientCompat, final String image){
        super(new Params(1));
        this.image = image;
        this.mContext = context;
        mRemoteControlClientCompat = remoteControlClientCompat;
    }

    public RemoteControlImageJob(final Context context, final RemoteControlClientCompat remoteControlClientCompat, int imageRes){
        super(new Params(1));
        this.imageRes = imageRes;
        this.mContext = context;
        mRemoteControlClientCompat = remoteControlClientCompat;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            Bitmap cover = null;
            if (image == null) {
                // skipMemoryCache bypasses Picasso's memory cache, and get() loads synchronously
                // on the job thread, throwing IOException on failure.
                cover = Picasso.with(mContext.getApplicationContext()).load(imageRes).skipMemoryCache().get();
            }
            else{
                // Any string not starting with "http" is treated as a local file path, so both
                // http and https addresses load over the network.
                boolean isDownloaded = !image.startsWith("http");
                if (isDownloaded) {
                    final File imgFile = new File(image);
                    cover = Picasso.with(mContext.getApplicationContext()).load(imgFile).skipMemoryCache().get();
                } else {
                    cover = Picasso.with(mContext.getApplicationContext()).load(image).skipMemoryCache().get();
                }
            }

            mRemoteControlClientCompat.editMetadata(false)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cover)
                    .apply();
        } catch (IOException e) {
            // A failed load only prints the trace and leaves the artwork unchanged.
            e.printStackTrace();
        }

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any other throwable from onRun ends the job without a retry.
        return false;
    }


}
