/*
 * Background job (priority 1) that persists audios and their queue positions through
 * ActiveAndroid. It can first empty the AudioQueue table, then saves each audio and inserts or
 * updates its queue row, and finally launches DeleteOrphanAudiosJob.
 */
package com.galtetro.app.player;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galtetro.app.job.DeleteOrphanAudiosJob;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioQueue;

import java.util.ArrayList;

public class StorePlayerJob extends JobImpl {

    public static final int PRIORITY = 1;
    
    private Audio mAudio;
    private Context mContext;
    private boolean mDeleteAll;
    private int mPosition;
    private ArrayList<Audio> mAudios;

    public StorePlayerJob(Context context, Audio audio, int position, boolean deleteAll) {
        super(PRIORITY);
        mAudio = audio;
        mContext = context;
        mDeleteAll = deleteAll;
        mPosition = position;
    }
    
    public StorePlayerJob(Context context, ArrayList<Audio> audios, int position, boolean deleteAll) {
        super(PRIORITY);
        mAudios = audios;
        mContext = context;
        mDeleteAll = deleteAll;
        mPosition = position;
    }

    @Override
    public void onRun() throws Throwable {
        // When both a single audio and a list were possible, the single audio wins; a job with
        // neither still launches the orphan cleanup.
        if (mAudio != null) storeData(mAudio);
        else if (mAudios != null) storeData(mAudios);

        DeleteOrphanAudiosJob.launchJob(mContext);
    }

    private void storeData(Audio audio) {
        // With mDeleteAll, the table is emptied first, so afterwards it holds only the rows this
        // job saved.
        if (mDeleteAll) {
            new Delete().from(AudioQueue.class).execute();
        }
        
        audio.saveAudio();
        
        // Looks up any existing row for this audio so that re-queuing moves it to the new position
        // instead of adding a duplicate row.
        AudioQueue audioQueue = new Select().from(AudioQueue.class).where("audio=?", audio.getId()).executeSingle();
        if (audioQueue == null) audioQueue = new AudioQueue(audio, mPosition);
        else audioQueue.setPosition(mPosition);

        audioQueue.save();

    }
    
    private void storeData(ArrayList<Audio> audios) {
        if (mDeleteAll) {
            new Delete().from(AudioQueue.class).execute();
        }
        
        AudioQueue audioQueue;
        
        for (Audio audio : audios) {

            audio.saveAudio();
            
            audioQueue = new Select().from(AudioQueue.class).where("audio=?", audio.getId()).executeSingle();
            // Positions are assigned consecutively from mPosition; for example, a start of 5 with
            // three audios gives 5, 6 and 7.
            if (audioQueue == null) audioQueue = new AudioQueue(audio, mPosition++);
            else audioQueue.setPosition(mPosition++);

            audioQueue.save();
        }

    }
}
