/*
 * Marks one audio as read on the server and refreshes the unread count stored on suggestion
 * sections. When the reply's stat is OK, runTask clears the audio's unread flag and saves the
 * audio. It then takes the total unread count from Subscription and writes that number into every
 * matching AudioSuggestion row within one transaction. Listeners are notified of success for any
 * parsed reply, and Retrofit failures go to handleError.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MarkAsReadAudioJob extends GaltetroJob<MarkAsReadAudioJob.Response> {

    private Audio mAudio;

    public MarkAsReadAudioJob(Context context, Audio audio) {
        super(context);
        this.mAudio = audio;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public Class getResponseType() {
        return MarkAsReadAudioJob.Response.class;
    }

    @Override
    public void runTask() {
        try {
            final Service service = mAdapter.create(Service.class);

            MarkAsReadAudioJob.Response response = service.markAsReadAudio(
                    mAudio != null ? mAudio.getId() : null,
                    LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

            // Local changes happen only on an explicit OK. A missing or different stat leaves the
            // database untouched but is still reported as success below.
            if (response.getStat() != null && response.getStat() == Stat.OK) {

                mAudio.setUnread(0);
                mAudio.saveAudio(false, null);

                // Read once and copied to every matching row, so all of them show the same total,
                // for example 7 on each.
                int totalUnread = Subscription.getTotalUnread();

                // LIKE without wildcards matches the whole section value, so this selects that one
                // section by name; SQLite's LIKE ignores case for ASCII letters.
                List<AudioSuggestion> audioSuggestionList = new Select().from(AudioSuggestion.class).where("section LIKE 'Tus Suscripciones'").execute();
                if (audioSuggestionList != null) {
                    // All rows are updated in one transaction: either each row gets the new count
                    // or, if a save throws, none do.
                    ActiveAndroid.beginTransaction();
                    try {
                        for (AudioSuggestion audioSuggestion : audioSuggestionList) {
                            audioSuggestion.setNumAudios(totalUnread);
                            audioSuggestion.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
            }

            // Reached for both OK and non-OK stats, so listeners must check getStat.
            notifyListeners(ResponseStatus.SUCCESS, response, MarkAsReadAudioJob.Response.class);

        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            handleError(retrofitError, MarkAsReadAudioJob.Response.class);
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected void onCancel() {
        handleError(MarkAsReadAudioJob.Response.class);
    }

    interface Service {
        @FormUrlEncoded
        @POST("/?function=markAsReadAudio&format=json")
        Response markAsReadAudio(@Field("audiolist") Long audioId, @Field("session") long session);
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
