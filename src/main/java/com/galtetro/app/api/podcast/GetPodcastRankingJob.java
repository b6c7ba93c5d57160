/*
 * Fetches one page of podcasts for the ranking view, optionally narrowed to a category or
 * subcategory, caches it in the PodcastRanking table and passes it to listeners. runTask decides
 * which query parameter carries the filter id and calls the server through the Retrofit Service.
 * It clears the table on page 1 before saving, and marks the Response as SUCCESS itself before
 * notifying. Errors from the call go to handleError and are not retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.PodcastRanking;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetPodcastRankingJob extends GaltetroJob<GetPodcastRankingJob.Response> {

	private int mPage;
	private Category mCategoryFilter;
	
	public GetPodcastRankingJob(Context context, final int page, Category categoryFilter) {
		super(context);
		mCategoryFilter = categoryFilter;
		mPage = page;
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
			List<Podcast> data;
			// A filter whose subcategory list is non-null is sent as idCategory; any other
			// non-null filter is sent as idSubcategory. For example, a Category with id 7 and a
			// subcategory list goes out as idCategory=7 with idSubcategory null, which Retrofit
			// leaves out of the URL. A null filter sends neither parameter.
			if(mCategoryFilter != null && mCategoryFilter.getSubCategories() != null){
				data = service.getPodcastsRanking(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPage, mCategoryFilter.getId(), null);
			}else{
				data = service.getPodcastsRanking(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPage, null, mCategoryFilter != null ? mCategoryFilter.getId() : null);
			}
			// Page 1 replaces the cached ranking; later pages append to it.
			if (mPage == 1) {
				PodcastRanking.clearTable();
			}
			PodcastRanking.saveAll(data);
			GetPodcastRankingJob.Response response = new GetPodcastRankingJob.Response();
			response.setStatus(ResponseStatus.SUCCESS);
			response.setPodcasts(data);  
			notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}

	interface Service {

		@GET("/?function=getPodcastsByWordsAndFilters&format=json")
		ArrayList<Podcast> getPodcastsRanking(@Query("session") final long session, @Query("page") final int latestItemPosition, @Query("idCategory") Long idCategory, @Query("idSubcategory") Long idSubcategory);

	}

	@SuppressWarnings("serial")
	public static class Response implements ServerResponse {

		ResponseStatus status;
		List<Podcast> podcasts;
		/**
		 * Not filled by this job.
		 */
		Stat stat;

		public List<Podcast> getPodcasts() {
			return podcasts;
		}

		public void setPodcasts(List<Podcast> podcasts) {
			this.podcasts = podcasts;
		}

		public Stat getStat() {
			return stat;
		}

		public void setStat(Stat stat) {
			this.stat = stat;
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
