/*
 * Loads the categories that have pending audios and shapes them for a single-choice picker. A
 * placeholder "any subcategory" entry is put first, and an array of titles is built alongside the
 * list. runTask makes one blocking call with the session id, builds both collections and hands
 * them to listeners in a Response. A RetrofitError is routed to handleError instead, and nothing
 * is cached locally.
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

public class GetPendingCategoriesJob extends GaltetroJob<GetPendingCategoriesJob.Response> {
	
	public GetPendingCategoriesJob(Context context) {
		super(context);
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
			final ArrayList<Category> data = service.getPendingCategories(LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            // The placeholder has only a title set, taken from the filter_subcategory_any string;
            // no id is assigned to it here.
            Category c = new Category();
            c.setTitle(mContext.getString(R.string.filter_subcategory_any));
            data.add(0, c);
            // The array is sized after the insert, and titles follow the list order, so
            // dataString[i] names data.get(i). For example, three server categories yield four
            // entries, with the placeholder at index 0.
            final CharSequence[] dataString = new CharSequence[data.size()];
            int i = 0;
            for (Category category : data) {
                dataString[i++] = category.getTitle();
            }
			GetPendingCategoriesJob.Response response = new GetPendingCategoriesJob.Response();
			response.setData(data);
            response.setDataString(dataString);
			notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}

	interface Service {

		@GET("/?function=getPendingCategories&format=json")
		ArrayList<Category> getPendingCategories(@Query("session") final long session);

	}

	@SuppressWarnings("serial")
	public static class Response implements ServerResponse {

		ResponseStatus status;
		ArrayList<Category> data;
        /**
         * Same length and order as data, including the placeholder at index 0.
         */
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
