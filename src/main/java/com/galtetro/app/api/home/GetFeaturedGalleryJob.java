/*
 * Downloads the featured gallery list from the server, replaces the locally stored FeaturedGallery
 * rows with it, and reports the outcome to the job's listeners. runTask builds a Retrofit service
 * from the inherited adapter and makes one GET call with showAll set to true. When the list is
 * non-null, it clears the table, saves the new rows and notifies SUCCESS. A null body notifies
 * ERROR, and a RetrofitError or a cancellation goes through handleError.
 */
package com.galtetro.app.api.home;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.google.gson.GsonBuilder;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.FeaturedGallery;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetFeaturedGalleryJob extends GaltetroJob<GetFeaturedGalleryJob.Response>{

	/**
	 * Payload handed to listeners; featuredList is the same list instance that runTask saves to
	 * the database.
	 */
	public static class Response implements ServerResponse{

		ArrayList<FeaturedGallery> featuredList;
		
		ResponseStatus status; 
		
		public Response(){
			
		}

		public ArrayList<FeaturedGallery> getFeaturedList() {
			return featuredList;
		}

		public void setFeaturedList(ArrayList<FeaturedGallery> featuredList) {
			this.featuredList = featuredList;
		}

		@Override
		public void setStatus(ResponseStatus status) {
			this.status = status;
		}

		@Override
		public ResponseStatus getStatus() {
			return this.status;
		}
		
	} 	
	
	public GetFeaturedGalleryJob(Context context) {
		// A FeaturedGallery instance is registered as the Gson type adapter for its own class, so
		// Gson hands that class's conversion to it instead of mapping fields by reflection.
		super(context, new GsonBuilder().registerTypeAdapter(FeaturedGallery.class, new FeaturedGallery()));
	}

	@Override
	public Class getResponseType() {
		return Response.class;
	}

	@Override
	public void runTask() {
		Response response;
		try {
			response = new Response();
			Service service = mAdapter.create(Service.class);

			ArrayList<FeaturedGallery> featuredResponse = service.getFeaturedGallery(true);
			
			if (featuredResponse != null) {
				// Old rows are deleted only after a non-null list arrives, so a failed call keeps
				// the previous cache. Deleting before saveAll leaves the table holding just the
				// latest list.
				new Delete().from(FeaturedGallery.class).execute();
				
				response.setFeaturedList(featuredResponse);
				FeaturedGallery.saveAll(featuredResponse);
				notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
			} else {
				notifyListeners(ResponseStatus.ERROR, null, Response.class);
			}
		}catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}		
	}
	
	@Override
    protected void onCancel() {
		handleError(Response.class);
	}
	@Override
	protected boolean shouldReRunOnThrowable( Throwable throwable) {
		// Returning false stops the job queue from retrying after a throwable; the job is
		// cancelled instead, and onCancel reports the error.
		return false;
	}
	interface Service {
		@GET("/?function=getFeaturedGallery&format=json")
		public ArrayList<FeaturedGallery> getFeaturedGallery(@Query("showAll")boolean showAll);
	}
}
