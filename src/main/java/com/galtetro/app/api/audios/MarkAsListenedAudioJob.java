/*
 * Marks one audio as listened, using the local AudioListened table to avoid repeat calls. If a row
 * for the audio already exists, no request is made and listeners get a locally built OK reply.
 * Otherwise the job posts markAsListenedAudio; on an OK stat it also posts writeInHistory, clears
 * the unread flag, saves the audio and records an AudioListened row. Both branches report success
 * to listeners whatever the server's stat, and Retrofit failures go to handleError.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioListened;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MarkAsListenedAudioJob extends GaltetroJob<MarkAsListenedAudioJob.Response> {

    private Audio mAudio;

    public MarkAsListenedAudioJob(Context context, Audio audio) {
        super(context);
        this.mAudio = audio;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public Class getResponseType() {
        return MarkAsListenedAudioJob.Response.class;
    }

    @Override
    public void runTask() {
        try {
            final Service service = mAdapter.create(Service.class);
            // Looks the audio up by id in the audio column; a hit means it was already marked, for
            // example by an earlier run of this job.
            AudioListened audioListened = new Select().from(AudioListened.class).where("audio =?", mAudio.getId()).executeSingle();

            if (audioListened == null) {

                MarkAsListenedAudioJob.Response response = service.markAsListenedAudio(mAudio != null ?
                                mAudio.getId() : null,
                        LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

                // A reply without a stat is handled like any non-OK reply: nothing is written
                // locally.
                if (response.getStat() != null && response.getStat() == Stat.OK) {
                    // The history call's reply is not inspected; only a RetrofitError from it
                    // stops the local updates below.
                    service.writeInHistory(mAudio != null ?
                                    mAudio.getId() : null,
                            LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

                    mAudio.setUnread(0);
                    mAudio.saveAudio(false, null);
                    AudioListened audioListenedCreate = new AudioListened();
                    audioListenedCreate.setAudio(mAudio);
                    // Creating this row is what makes the next run for the same audio skip the
                    // network.
                    audioListenedCreate.save();

                }
                // Success is reported even when stat was not OK, so listeners must read getStat to
                // learn the outcome.
                notifyListeners(ResponseStatus.SUCCESS, response, MarkAsListenedAudioJob.Response.class);

            } else {
                // Locally built reply for the already-listened case, with stat OK and status left
                // unset.
                MarkAsListenedAudioJob.Response response = new MarkAsListenedAudioJob.Response();
                response.setStat(Stat.OK);
                notifyListeners(ResponseStatus.SUCCESS, response, MarkAsListenedAudioJob.Response.class);
            }

        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            handleError(retrofitError, MarkAsListenedAudioJob.Response.class);
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected void onCancel() {
        handleError(MarkAsListenedAudioJob.Response.class);
    }

    interface Service {
        @FormUrlEncoded
        @POST("/?function=markAsListenedAudio&format=json")
        Response markAsListenedAudio(@Field("audiolist") Long audioId, @Field("session") long session);

        @FormUrlEncoded
        @POST("/?function=writeInHistory&format=json")
        Response writeInHistory(@Field("audiolist") Long audioId, @Field("session") long session);
    }

    public static class Response implements ServerResponse {

        Stat stat;
        ResponseStatus status;

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }
    }
}
