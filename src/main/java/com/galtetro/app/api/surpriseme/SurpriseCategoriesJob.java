/*
 * Downloads the list of "surprise me" categories as Topic objects, stores them through
 * Topic.saveAll and reports them to listeners with SUCCESS. runTask creates the Retrofit service
 * from the inherited adapter and makes one parameterless request. A RetrofitError is printed and
 * passed to handleError, and the job is never re-run after a throwable.
 */
package com.galtetro.app.api.surpriseme;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Topic;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;

public class SurpriseCategoriesJob extends GaltetroJob<SurpriseCategoriesJob.Response> {

    public SurpriseCategoriesJob(Context context) {
        super(context);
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
        // Failures are not re-run; a fresh job has to be enqueued to retry.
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
            ArrayList<Topic> categories = service.getSurpriseMeCategories();
            // The topics are saved before listeners are notified, so by the time SUCCESS arrives
            // the stored topics already match the response.
            Topic.saveAll(categories);
            Response response = new Response();
            response.data = categories;
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError re) {
            re.printStackTrace();
            handleError(re, Response.class);
        }
    }

    /**
     * Wraps the category list for listeners; status is set and read only through the
     * ServerResponse methods.
     */
    public static class Response implements ServerResponse {

        ResponseStatus status;
        ArrayList<Topic> data;

        public ArrayList<Topic> getData() {
            return data;
        }

        public void setData(ArrayList<Topic> data) {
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

        @GET("/?function=getSurpriseMeCategories&format=json")
        public ArrayList<Topic> getSurpriseMeCategories();

    }

}
