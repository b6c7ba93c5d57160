/*
 * Fetches one page of pending audios from the server, optionally filtered by duration and
 * subcategory, and mirrors that page in the local AudioPending table before reporting it to
 * listeners. The constructor captures the page and filters. runTask makes the blocking call
 * through the Retrofit Service, then either replaces the cached table on page 1 or appends on
 * later pages. Pages must therefore be requested from 1 upward for the cache to match the server
 * list. A RetrofitError from the call reaches listeners through handleError instead of a result,
 * and a failed run is never retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetPendingAudiosJob extends GaltetroJob<GetPendingAudiosJob.Response> {
	
	private int mPage;
    private Category mSubcategory;
    /**
     * A null duration or subcategory sends no filter, because Retrofit leaves null query values
     * out of the URL.
     */
    private Integer mDuration;

	public GetPendingAudiosJob(Context context, final int page, Integer duration, Category subcategory) {
		super(context);
		mPage = page;
		mDuration = duration;
		mSubcategory = subcategory;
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
            Long idSubcategory = null;
            if(mSubcategory!=null) idSubcategory = mSubcategory.getId();
			final ArrayList<Audio> data = service.getPendingAudios2(LoginManagerImpl.getInstance(mContext).getSessionId(mContext),mPage, mDuration, idSubcategory);
			// Page 1 starts a fresh list, so the cached rows are wiped first. For page 2 and
			// beyond, the new rows are added to what earlier pages stored.
			if (mPage == 1) {
				AudioPending.clearTable();
			}
			AudioPending.saveAll(data);
			GetPendingAudiosJob.Response response = new GetPendingAudiosJob.Response();
			response.setData(data);
			notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}

	interface Service {

		@GET("/?function=getPendingAudios2&format=json")
		ArrayList<Audio> getPendingAudios2(@Query("session") final long session, @Query("page") final int latestItemPosition, @Query("duration") Integer duration, @Query("idSubcategory") Long idSubcategory);

	}

	@SuppressWarnings("serial")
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
		public void setStatus(ResponseStatus responseStatus) {
			status = responseStatus;
		}

		@Override
		public ResponseStatus getStatus() {
			return status;
		}

	}

}
