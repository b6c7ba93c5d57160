/*
 * Fetches one page of "surprise me" audios for a topic and a listening time from the server,
 * caches them locally and hands them to listeners. runTask builds the Retrofit service from the
 * inherited adapter and calls the endpoint with the topic id, minutes, current session id and
 * page. It saves the result through SurpriseMeAudio, wiping the table first only for page 1, and
 * then notifies SUCCESS with a Response. A RetrofitError goes to handleError instead, and the job
 * is not re-run after a failure.
 */
package com.galtetro.app.api.surpriseme;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.SurpriseMeAudio;
import com.galtetro.app.model.Topic;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class SurpriseAudiosJob extends GaltetroJob<SurpriseAudiosJob.Response> {

    private int mMinutes;
    private Topic mTopic;
    private int mPage;

    public SurpriseAudiosJob(Context context, int minutes, Topic category, int page) {
        super(context);
        mMinutes = minutes;
        mTopic = category;
        mPage = page;
    }

    @Override
    public void onAdded() {
        // nothing
    }

    @Override
    protected void onCancel() {
        // nothing
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A failed fetch is not re-run, so a retry has to come from a new job.
        return false;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            Service service = mAdapter.create(Service.class);
            // The session id is read from the login manager when the job runs, not captured in the
            // constructor.
            ArrayList<Audio> audios = service.getSurpriseMeAudios(mTopic.getId(), mMinutes,
                    LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPage);
            // Page 1 starts a fresh result set, so the table is wiped before saving, while pages
            // 2, 3 and on append to what page 1 stored. Clearing has to come before saveAll, or
            // the rows just fetched would be deleted.
            if (mPage == 1) {
                SurpriseMeAudio.clearTable();
            }
            // The audios are stored against the requested topic, and this happens before listeners
            // hear of the result.
            SurpriseMeAudio.saveAll(audios, mTopic);
            Response response = new Response();
            response.data = audios;
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError re) {
            re.printStackTrace();
            handleError(re, Response.class);
        }
    }

    /**
     * Carries the fetched list to listeners; the status field is reached only through the
     * ServerResponse accessors.
     */
    public static class Response implements ServerResponse {

        ResponseStatus status;
        ArrayList<Audio> data;

        public ArrayList<Audio> getData() {
            return data;
        }

        public void setData(ArrayList<Audio> data) {
            this.data = data;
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

    interface Service {

        /**
         * The query parameters map to the constructor arguments: id is the topic id, time is
         * minutes, session is the login session and page is the page number.
         */
        @GET("/?function=getSurpriseMeAudios&format=json")
        public ArrayList<Audio> getSurpriseMeAudios(@Query("id") long categoryId, @Query("time") int minutes, @Query("session") long sessionId, @Query("page") int page);

    }

}
