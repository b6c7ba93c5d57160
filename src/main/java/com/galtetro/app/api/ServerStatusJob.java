/*
 * Fetches the server status JSON through a Retrofit service and stores it on the application,
 * where GaltetroJob.onRun reads it before each API request. A null response is stored as an ERROR
 * status, so waiting jobs post that status instead of running their requests. Failures are not
 * retried.
 */
package com.galtetro.app.api;

import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.model.ServerStatus;
import com.galtetro.app.model.ServerStatusResponse;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import retrofit.RestAdapter;
import retrofit.http.GET;

/**
 * Server status icp job.
 */
public class ServerStatusJob extends Job {
    public static final int PRIORITY = 1;

    public static String ENDPOINT = "http://icp.galtetro.com";

    private GaltetroApplication mApplication;

    public ServerStatusJob(GaltetroApplication application) {
        super(new Params(PRIORITY));
        mApplication = application;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Built on each run with full logging and the default client and converter.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        StatusService service = restAdapter.create(StatusService.class);
        ServerStatusResponse response = service.getStatus();
        if (response == null) {
            //Set server status to Error to let jobs handle it.
            response = new ServerStatusResponse(ServerStatus.ERROR, null);
        }
        mApplication.setServerStatus(response);
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A thrown failure ends the job before setServerStatus, so the previously stored status
        // stays in place.
        return false;
    }

    /**
     * Retrofit service to fetch the server status.
     */
    interface StatusService {

        @GET("/app-status.json")
        ServerStatusResponse getStatus();
    }
}
