/*
 * Looks up the signed-in user for the session stored in UserPreferences and posts the resulting
 * Response on EventBus. It builds its own RestAdapter rather than extending GaltetroJob, so it
 * skips the server status check. onCancel posts a Response with Stat.ERROR, so subscribers still
 * get an answer when the job is cancelled.
 */
package com.galtetro.app.api;

import android.content.Context;

import com.galtetro.app.model.Login;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RestAdapter;
import retrofit.http.POST;
import retrofit.http.Query;

public class UserInfoJob extends Job {

    public static final int PRIORITY = 1;

    private Context mContext;

    public UserInfoJob(Context context) {
        super(new Params(PRIORITY));
        mContext = context;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        UserPreferences userPreferences = new UserPreferences(mContext);
        // Sent as the session query parameter of the POST.
        long session = userPreferences.getSession();

        // No request logging: the session travels in the URL
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.galtetro.com/1-1")
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        Service service = restAdapter.create(Service.class);

        Response response = service.getUserInfoBySession(session);

        // The response is posted without being checked, so subscribers must use getStat to tell
        // success from failure.
        EventBus.getDefault().post(response);
    }

    @Override
    protected void onCancel() {
        // The zero id and session and the null fields mark this as an empty error answer.
        Response response = new Response(Stat.ERROR);
        EventBus.getDefault().post(response);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any exception from the request ends the job without a retry, and the job queue then
        // calls onCancel, which posts the error response.
        return false;
    }


    /**
     * Response of the user info request.
     */
    public static class Response extends Login {

        /**
         * Filled from the JSON stat and errorcode fields alongside the Login fields.
         */
        Stat stat;
        String errorcode;

        public Response(Stat stat) {
            super(0, null, null, 0, null);

            this.stat = stat;
        }

        public Response(long id, String name, String email, long session, String image, Stat stat, String errorcode) {
            super(id, name, email, session, image);
            this.stat = stat;
            this.errorcode = errorcode;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }

        public String getErrorcode() {
            return errorcode;
        }

        public void setErrorcode(String errorcode) {
            this.errorcode = errorcode;
        }
    }

    /**
     * Our Retrofit Service to define our API
     */
    interface Service {

        @POST("/?function=getUserInfoBySession&format=json")
        Response getUserInfoBySession(@Query("session") long session);
    }
}
