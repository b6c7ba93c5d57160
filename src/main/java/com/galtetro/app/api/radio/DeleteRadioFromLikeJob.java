/*
 * Removes a radio from the server-side favourites and, only when the reply's stat is OK, undoes it
 * locally. runTask posts the session from UserPreferences and the radio id, then attaches the
 * requested Radio to the reply. On OK it lowers the stored recommend count, deletes the RadioLike
 * entry and notifies SUCCESS; any other stat notifies ERROR. RetrofitError and cancellation both
 * go through handleError, and the job is never rerun.
 */
package com.galtetro.app.api.radio;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioLike;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Delete a radio from favourites
 */
public class DeleteRadioFromLikeJob extends GaltetroJob<DeleteRadioFromLikeJob.Response> {

    private Radio mRadio;
    /**
     * Hides the base class's context; runTask uses this one to build UserPreferences.
     */
    private Context mContext;

    public DeleteRadioFromLikeJob(Context context, Radio radio) {
        super(context);
        mContext = context;
        mRadio = radio;
    }

    /**
     * Function and format are fixed in the query string; session and idRadio are form fields.
     */
    public interface Service {
        @FormUrlEncoded
        @POST("/?function=deleteFavouriteRadio&format=json")
        Response deleteFromLike(@Field("session") long session, @Field("idRadio") long idRadio);
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            DeleteRadioFromLikeJob.Service service = mAdapter.create(DeleteRadioFromLikeJob.Service.class);

            UserPreferences preferences = new UserPreferences(mContext);
            Response response = service.deleteFromLike(preferences.getSession(), mRadio.getId());
            // Attaches the requested Radio so listeners can tell which one was removed.
            response.setRadio(mRadio);

            // A null stat takes the else branch, so nothing local changes unless the server says
            // OK.
            if (response.stat == Stat.OK) {
                updateRadio();
                response.status = ResponseStatus.SUCCESS;

                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            } else {
                // The status field is not assigned on this path, and setStatus has an empty body,
                // so it keeps its default of null.
                notifyListeners(ResponseStatus.ERROR, response, Response.class);
            }
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    /**
     * Reloads the row by _id and decrements its stored count by one: a stored 5 becomes 4.
     */
    public void updateRadio() {
        Radio radio = new Select().from(Radio.class).where("_id = ?", mRadio.getId()).executeSingle();
        radio.setNumrecommends(radio.getNumrecommends() - 1);
        radio.save();

        // Delete from like database
        RadioLike.delete(mRadio);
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

        ResponseStatus status;
        Stat stat;
        Radio radio;

        /**
         * Empty body: the job writes the status field directly on success.
         */
        @Override
        public void setStatus(ResponseStatus status) {

        }

        public Radio getRadio() {
            return radio;
        }

        public void setRadio(Radio radio) {
            this.radio = radio;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }
    }
}
