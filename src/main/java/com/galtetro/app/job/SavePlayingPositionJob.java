package com.galtetro.app.job;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.model.Audio;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.util.GaltetroUtils;

/**
 * Job para guardar el tiempo por el que vamos reproduciendo un audio
 */
public class SavePlayingPositionJob extends JobImpl {

    private int mPosition;
    private Audio mAudio;
    private int mProgress;
    private Context mContext;

    public static final int PRIORITY = 10;

    public SavePlayingPositionJob(Context context, Audio audio, int position, int progress){
        super(PRIORITY);
        mContext = context;
        mAudio = audio;
        mPosition = position;
        mProgress = progress;
    }

    @Override
    public void onRun() throws Throwable {
        //Recogemos el audio de la base de datos para no modificar uno antiguo
        mAudio = new Select().from(Audio.class).where("_id=?", mAudio.getId()).executeSingle();

        // The row is reloaded first. If it no longer exists, executeSingle returns null and this
        // line throws.
        mAudio.setPlayPosition(mPosition);
        mAudio.setPlayProgress(mProgress);
        // The playlist gets the reloaded object with the new values.
        PlayList.getInstance(mContext).updatePlayPosition(mAudio);

        mAudio.save();

        // Notified after save so observers read the stored position.
        GaltetroUtils.notifyAudiableTables(mContext);
    }
}
