/*
 * Fetches the home screen's suggested audio groups for the current session, stores every audio and
 * its group link locally, and prunes links the server no longer returns. runTask reads the session
 * from UserPreferences built on the stored context and calls getSugestions. On a non-null list it
 * writes everything inside one ActiveAndroid transaction, then notifies SUCCESS with the parsed
 * groups. A null list notifies ERROR, while Retrofit failures and cancellation go through
 * handleError.
 */
package com.galtetro.app.api.home;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetHomeSugestionsJob extends GaltetroJob<GetHomeSugestionsJob.Response>{

	/**
	 * Kept so runTask can read the session from UserPreferences.
	 */
	private Context context;
	
	public static class Response implements ServerResponse{

		 ArrayList<SugestionsResponse> sugestionResponse;
		
		ResponseStatus status; 
		
		public Response(){
			
		}



		@Override
		public void setStatus(ResponseStatus status) {
			this.status = status;
		}

		@Override
		public ResponseStatus getStatus() {
			return this.status;
		}

		public ArrayList<SugestionsResponse> getSugestionResponse() {
			return sugestionResponse;
		}

		public void setSugestionResponse(ArrayList<SugestionsResponse> sugestionResponse) {
			this.sugestionResponse = sugestionResponse;
		}
		
	}
	
	
	public GetHomeSugestionsJob(Context context) {
		super(context);
		this.context=context;
	}

	@Override
	public Class getResponseType() {
		return Response.class;
	}

	@Override
	public void runTask() {
		Response response;
		try {
			Service service = mAdapter.create(Service.class);
			UserPreferences user=new UserPreferences(context);
			
			
			ArrayList<SugestionsResponse> sugestionResponse = service.getSugestions(user.getSession());
			
			
			if (sugestionResponse != null) {
				response = new Response();
				ActiveAndroid.beginTransaction();
				try {
				    // Collects the ids of the AudioSuggestion rows saved in this run, and only
				    // these rows survive the cleanup delete. Example: if the saved ids are 4 and
				    // 7, the clause becomes "_id NOT IN(4,7)" and every other suggestion row is
				    // removed.
				    ArrayList<Long> ids = new ArrayList<Long>();
				    for(SugestionsResponse s : sugestionResponse) {
				        // A group whose audios field is null adds no rows, but it still appears in
				        // the list sent to listeners.
				        if (s.getAudios() != null) {
				            for(Audio item : s.getAudios()) {
				                // Each audio is stored first through saveAudio. An AudioSuggestion
				                // row is then built from it together with the group's name, id and
				                // audio count.
				                item.saveAudio();
				                AudioSuggestion a = new AudioSuggestion(item, s.getName(), s.getId(), s.getNumaudios());
				                a.save();
				                ids.add(a.getId());
				            }
				        }
				    }
				    // Remove suggestions that are no longer returned by the server
				    new Delete().from(AudioSuggestion.class).where("_id NOT IN(" + TextUtils.join(",", ids) + ")").execute();
				    
				    // The transaction is marked successful only after all saves and the delete
				    // finish. If any of them throws, the finally block ends it without this mark,
				    // and ActiveAndroid rolls back every write from this run.
				    ActiveAndroid.setTransactionSuccessful();
				} finally {
				    ActiveAndroid.endTransaction();
				}	
				response.setStatus(ResponseStatus.SUCCESS);
				response.setSugestionResponse(sugestionResponse);
				notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
			} else {
				notifyListeners(ResponseStatus.ERROR, null, Response.class);
			}
		}catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}		
	}
	
	
	/**
	 * Gson target for one suggestion group. Its id, name and numaudios are copied into each
	 * AudioSuggestion row, and audios holds the group's items.
	 */
	public class SugestionsResponse{
		
		int id;
		String name;
		ArrayList<Audio> audios;
		int numaudios;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public ArrayList<Audio> getAudios() {
			return audios;
		}
		public void setAudios(ArrayList<Audio> audios) {
			this.audios = audios;
		}
		public int getNumaudios() {
			return numaudios;
		}
		public void setNumaudios(int numaudios) {
			this.numaudios = numaudios;
		}
		
		
	}
	
	@Override
    protected void onCancel() {
		handleError(Response.class);
	}
	@Override
	protected boolean shouldReRunOnThrowable( Throwable throwable) {
		// No retries: a throwable cancels the job and onCancel reports the error.
		return false;
	}
	
	interface Service {
		@GET("/?function=getSuggestedAudios&format=json")
		public ArrayList<SugestionsResponse> getSugestions(@Query("session")long session);
	}
}
