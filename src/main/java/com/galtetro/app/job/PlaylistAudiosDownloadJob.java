/*
 * Enqueues downloads for the audios of a list of Audiable items. For each item that has an audio,
 * it prefers the stored row with the same id and falls back to the in-memory audio. It enqueues
 * that audio unless it is already downloaded or downloading, and, when downloadNotListened is set,
 * unless it has been played past progress 5.
 */
package com.galtetro.app.job;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.model.Audio;

import java.util.List;

/**
 * Job para descargar audios.
 */
public class PlaylistAudiosDownloadJob extends JobImpl {

    private List<Audiable> mAudios;
    private Context mContext;
    private boolean mDownloadNotListened;
    public static final int PRIORITY = 1;

    public PlaylistAudiosDownloadJob(Context context, List<? extends Audiable> audiables, boolean downloadNotListened) {
        super(PRIORITY);
        // The caller's list object is kept as is, so items it adds or removes before the job runs
        // are seen by onRun.
        mAudios = (List<Audiable>)audiables;
        mDownloadNotListened = downloadNotListened;
        mContext = context;
    }

    @Override
    public void onRun() throws Throwable {
        // One try around the whole loop: an exception on any item is printed and the remaining
        // items are skipped.
        try {
            if (mAudios != null) {
                for (Audiable audioPlaying : mAudios) {
                    if (audioPlaying.getAudio() != null) {
                        Audio dbAudio = new Select()
                                .from(Audio.class)
                                .where("_id =?", audioPlaying.getAudio().getId())
                                .executeSingle();

                        if (dbAudio == null) {
                            dbAudio = audioPlaying.getAudio();
                        }

                        if (dbAudio != null && dbAudio.getStatus() != Audio.Status.DOWNLOADED && dbAudio.getStatus() != Audio.Status.DOWNLOADING
                                && (!mDownloadNotListened || dbAudio.getPlayProgress() <= 5)) {
                            AudioManager.enqueueDownload(mContext, dbAudio);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
