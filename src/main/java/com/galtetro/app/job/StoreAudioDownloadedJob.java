/*
 * Stores an audio's download state and its download record, then tells listeners. onRun loads the
 * audio by id. If a row exists, only its status is updated from the passed audio. Otherwise the
 * passed audio is stored with saveAudio. The download record, if any, is linked to that audio and
 * saved. Then the audiable tables are notified and a sticky DownloadChangedEvent is posted, so
 * subscribers that register later still receive the last state.
 */
package com.galtetro.app.job;

import android.content.Context;
import android.text.TextUtils;

import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Priority;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

/**
 * Job que guarda el audio y las descargas
 */
public class StoreAudioDownloadedJob extends JobImpl {

    private Audio mAudio;
    private AudioDownload mDownload;
    private boolean mSyncPlaylist;
    private Context mContext;
    /**
     * File path captured when the job is built; onRun writes it back onto the download if it is
     * non-empty.
     */
    private String mDownloadFile;
    public static final int PRIORITY = Priority.HIGH;

    public StoreAudioDownloadedJob(Context context, Audio audio, AudioDownload download, boolean syncPlaylist) {
        super(PRIORITY);
        mContext = context;
        mAudio = audio;
        mDownload = download;
        mSyncPlaylist = syncPlaylist;
        if (download != null) {
            mDownloadFile = download.getFile();
        }
    }

    /**
     * Same as the overload below with syncPlaylist false.
     */
    public static void launchJob(Context context, Audio audio, AudioDownload download){
        StoreAudioDownloadedJob job = new StoreAudioDownloadedJob(context, audio, download, false);
        GaltetroJobManager.getInstance(context).addJob(job);
    }

    public static void launchJob(Context context, Audio audio, AudioDownload download, boolean syncPlaylist){
        StoreAudioDownloadedJob job = new StoreAudioDownloadedJob(context, audio, download, syncPlaylist);
        GaltetroJobManager.getInstance(context).addJob(job);
    }

    @Override
    public void onRun() throws Throwable {
        // mAudio must not be null here, since its id is read before any check.
        Audio audio = Audio.load(Audio.class, mAudio.getId());
        if (audio != null) {
            //Obtenemos el audio guardado en la bbdd para actualizar el estado
            audio.setStatus(mAudio.getStatus());
            audio.save();
        } else {
            //Si no esta en la bbdd lo guardamos como tal
            audio = mAudio;
            audio.saveAudio();
        }
        //Guardamos el download
        if (mDownload != null){
            mDownload.setAudio(audio);
            if (!TextUtils.isEmpty(mDownloadFile)) {
                mDownload.setFile(mDownloadFile);
            }
            mDownload.save();
        }
        GaltetroUtils.notifyAudiableTables(mContext);

        DownloadChangedEvent downloadEvent = new DownloadChangedEvent(audio, audio.getStatus());
        EventBus.getDefault().postSticky(downloadEvent);
    }
}
