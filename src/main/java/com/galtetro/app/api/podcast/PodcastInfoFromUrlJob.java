/*
 * Looks up a podcast by a string id, caches it locally and hands it to listeners. runTask makes
 * one blocking getPodcastInfo call, keeps only the first element of the returned list and saves
 * it. An empty or absent list results in a SUCCESS notification with a null response rather than
 * an error. A RetrofitError goes to handleError, and the job is not retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class PodcastInfoFromUrlJob extends GaltetroJob<PodcastInfoFromUrlJob.Response> {
	
	/**
	 * Sent unchanged as the idPodcast query value.
	 */
	private String mPodcastId;

	public PodcastInfoFromUrlJob(Context context, String idPodcast) {
		super(context);
		mPodcastId = idPodcast;
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public Class getResponseType() {
		return Response.class;
	}

	@Override
	public void runTask() {
		// The Service is created outside the try, so only the request itself is covered by the
		// RetrofitError handler.
		final Service service = mAdapter.create(Service.class);
		try {
			final ArrayList<Podcast> data = service.getPodcastInfo(mPodcastId, LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
			if(data != null && data.size() > 0){
				// Extra list elements are ignored. A null first element is not saved but still
				// produces a Response whose data is null.
				final Podcast podcast = data.get(0);
				if(podcast != null){
					podcast.save();
				}
				final Response response = new Response();
				response.setData(podcast);
				notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
			}else{
				notifyListeners(ResponseStatus.SUCCESS, null, Response.class);
			}
			
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}
	

	interface Service {

		@GET("/?function=getPodcastInfo&format=json")
		ArrayList<Podcast> getPodcastInfo(@Query("idPodcast") String idPodcast, @Query("session") final long session);

	}

	@SuppressWarnings("serial")
	public static class Response implements ServerResponse {

		ResponseStatus status;
		/**
		 * Puede ser nulo
		 */
		Podcast data;
		
		public Podcast getData() {
			return data;
		}

		public void setData(Podcast data) {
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

	@Override
	protected void onCancel() {
		handleError(Response.class);
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return false;
	}

}
