/*
 * Fetches the signed-in user's favourite categories from the getMyCategories endpoint and mirrors
 * them into local storage before handing them to listeners. runTask reads the session id and makes
 * a synchronous Retrofit call. It then either saves the returned list or clears the category table
 * when the list is null or empty, so the stored copy follows the server's reply. A RetrofitError
 * goes to the inherited handleError instead of a success notification.
 */
package com.galtetro.app.api.explore;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Gets user favourites categories from server
 */
@SuppressWarnings("unchecked")
public class FavouritesCategoriesJob extends GaltetroJob<FavouritesCategoriesJob.Response> {

    public FavouritesCategoriesJob(Context context) {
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
        try{
            Service service = mAdapter.create(Service.class);
            ArrayList<Category> myCategories = service.getFavouritesCategories(
                    String.valueOf(LoginManagerImpl.getInstance(mContext).getSessionId(mContext)));
            Response response = new Response();
            // A null or empty reply clears the table rather than keeping older favourites. The
            // response still carries that null or empty list.
            if(myCategories != null && myCategories.size() > 0){
                Category.saveCategories(myCategories, true);
            }else Category.clearTable();
            response.setData(myCategories);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        }catch (RetrofitError error){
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
     * Retrofit builds the implementation from these annotations and converts the JSON body
     * straight into a list of Category.
     */
    interface Service{
        @GET("/?function=getMyCategories&format=json")
        ArrayList<Category> getFavouritesCategories(@Query("session") String session);
    }

    public static class Response implements ServerResponse{
        ArrayList<Category> data;
        ResponseStatus status;

        /** Getters and setters */
        public ArrayList<Category> getData() {
            return data;
        }

        public void setData(ArrayList<Category> data) {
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

}
