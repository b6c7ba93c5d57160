/*
 * Fetches one page of radios for a category and origin and caches them in RadioRelated, separate
 * from the RadioSearch cache that fills from the same server function. Page 1 clears RadioRelated
 * before saving, so later pages add to earlier ones. The page goes to listeners as SUCCESS, while
 * a RetrofitError or cancellation goes through handleError, and the job is never rerun.
 */
package com.galtetro.app.api.radio;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioRelated;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Job for get related radios
 */
public class RadioRelatedJob extends GaltetroJob<RadioRelatedJob.Response> {

    /**
     * Hides the base class's context; it is set by the constructor.
     */
    private Context mContext;
    private long mCategory;
    private String mOrigin;
    /**
     * Page number from the caller; the value 1 decides whether RadioRelated is cleared.
     */
    private int mPage;

    interface RadioService {
        @GET("/?function=getRadiosByCategory&format=json&showid=1")
        ArrayList<Radio> getRadiosByCategory(@Query("idCategory") long idCategory, @Query("origin") String origin, @Query("page") int page);
    }

    public static final int PRIORITY = 1;

    public RadioRelatedJob(Context context, long category, String origin, int page) {
        super(context);
        mContext = context;
        mCategory = category;
        mOrigin = origin;
        mPage = page;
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
            RadioService service = mAdapter.create(RadioService.class);
            // The fetch comes before the delete, so a failed request throws before clearing and
            // leaves cached related radios in place.
            ArrayList<Radio> radios = service.getRadiosByCategory(mCategory, mOrigin, mPage);

            // Delete all data the first time
            if (mPage == 1) {
                // Only page 1 clears; fetching pages 1 then 2 leaves both pages stored.
                RadioRelated.deleteAll();
            }

            RadioRelated.saveAll(radios);

            Response response = new Response();
            // Listeners get only this page, while RadioRelated holds every page saved since the
            // last page 1.
            response.setRadios(radios);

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


    public static class Response implements ServerResponse {

        ArrayList<Radio> radios;
        ResponseStatus status;

        public ArrayList<Radio> getRadios() {
            return radios;
        }

        public void setRadios(ArrayList<Radio> radios) {
            this.radios = radios;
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
