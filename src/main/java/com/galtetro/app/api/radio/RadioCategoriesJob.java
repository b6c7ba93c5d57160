/*
 * Fetches the list of radio categories, saves it through RadioCategory.saveAll and passes the same
 * list to listeners as SUCCESS. The save happens before the response is built, so listeners are
 * notified only after the data is stored. A RetrofitError from the request or the save goes to
 * handleError, cancellation also reports an error, and the job is never rerun.
 */
package com.galtetro.app.api.radio;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.RadioCategory;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;

/**
 * Request a list of Categories for radios
 */
public class RadioCategoriesJob extends GaltetroJob<RadioCategoriesJob.Response> {

    public RadioCategoriesJob(Context context) {
        super(context);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            CategoriesService service = mAdapter.create(CategoriesService.class);
            // A failed request throws here, before anything is saved, so the stored categories
            // stay as they were.
            ArrayList<RadioCategory> categories = service.getRadioCategories();

            // Save data on database
            RadioCategory.saveAll(categories);

            // Create response
            Response response = new Response();
            // The list given to listeners is the same object that was just saved.
            response.setCategories(categories);

            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    /**
     * Parameterless GET; function and format are fixed in the query string.
     */
    interface CategoriesService {
        @GET("/?function=getRadioCategories&format=json")
        ArrayList<RadioCategory> getRadioCategories();
    }

    public static class Response implements ServerResponse {

        ArrayList<RadioCategory> categories;
        ResponseStatus status;

        public ArrayList<RadioCategory> getCategories() {
            return categories;
        }

        public void setCategories(ArrayList<RadioCategory> categories) {
            this.categories = categories;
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
