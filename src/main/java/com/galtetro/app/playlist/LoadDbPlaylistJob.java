/*
 * High-priority job that rebuilds a playlist from the AudioQueue table. It empties the callback's
 * in-memory list, adds each row's audio in ascending position order, and then asks the callback to
 * reconcile the result with downloads.
 */
package com.galtetro.app.playlist;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.AudioQueue;
import com.galtetro.app.model.Priority;
import com.galtetro.app.util.Log;

import java.util.List;

public class LoadDbPlaylistJob extends JobImpl {

    private PlayListCallback mCallback;

    private Context mContext;

    public LoadDbPlaylistJob(final Context context, final PlayListCallback callback){
        super(Priority.HIGH);
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void onRun() throws Throwable {
        Log.d("LOAD PLAYLIST FROM DATABASE");
        // Clearing first makes a reload replace what is held in memory rather than append to it.
        mCallback.clearPlayListMemory();

        List<AudioQueue> playingList = new Select().from(AudioQueue.class).orderBy("position ASC").execute();
        if (playingList != null){
            for (AudioQueue playing : playingList){
                mCallback.putAudio(playing.getAudio());
                Log.d("AUDIO QUEUED");
            }
        }
        // Reconcile the loaded playlist with downloaded files
        mCallback.syncPlaylistDownloaded();
    }
}
