/*
 * Loads the categories for one subscription and prepares them for a picker. The list gets a
 * leading "any subcategory" entry and a matching array of titles. runTask sends the subscription
 * id given to the constructor, together with the session id, in a single blocking request. The
 * reshaped result goes to listeners in a Response, and a RetrofitError goes to handleError. No
 * result is stored locally, and failed runs are not retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetSubcriptionCategoriesJob extends GaltetroJob<GetSubcriptionCategoriesJob.Response> {

    /**
     * A null id leaves idSuscription out of the request, since Retrofit skips null query values.
     */
    private Long mSubscriptionId;

    public GetSubcriptionCategoriesJob(Context context, Long subscriptionId) {
        super(context);
        mSubscriptionId = subscriptionId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;

    }

    @SuppressWarnings({ "rawtypes", "unused" })
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            final Service service = mAdapter.create(Service.class);
            final ArrayList<Category> data = service.getSuscriptionCategories(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mSubscriptionId);
            // The placeholder carries only a title from the filter_subcategory_any string; no id
            // is set on it here.
            Category c = new Category();
            c.setTitle(mContext.getString(R.string.filter_subcategory_any));
            data.add(0, c);
            // The array is sized after the insert, so it holds one more entry than the server
            // returned, and dataString[i] is the title of data.get(i). For example, two server
            // categories give three titles, with the placeholder first.
            final CharSequence[] dataString = new CharSequence[data.size()];
            int i = 0;
            for (Category category : data) {
                dataString[i++] = category.getTitle();
            }
            GetSubcriptionCategoriesJob.Response response = new GetSubcriptionCategoriesJob.Response();
            response.setData(data);
            response.setDataString(dataString);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError e) {
            e.printStackTrace();
            handleError(e, Response.class);
        }
    }

    interface Service {

        @GET("/?function=getSuscriptionCategories&format=json")
        ArrayList<Category> getSuscriptionCategories(@Query("session") final long session, @Query("idSuscription") final Long idSuscription);

    }

    @SuppressWarnings("serial")
    public static class Response implements ServerResponse {

        ResponseStatus status;
        ArrayList<Category> data;
        CharSequence[] dataString;

        public ArrayList<Category> getData() {
            return data;
        }

        public void setData(ArrayList<Category> data) {
            this.data = data;
        }

        public CharSequence[] getDataString() {
            return dataString;
        }

        public void setDataString(final CharSequence[] dataString) {
            this.dataString = dataString;
        }

        @Override
        public void setStatus(ResponseStatus responseStatus) {
            status = responseStatus;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

    }

}
