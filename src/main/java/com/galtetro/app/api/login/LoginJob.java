/*
 * Logs a user in with email and password, fetches their suggestion sources, and posts the
 * resulting Response on the default EventBus. onRun calls login and stamps the email onto the
 * reply. When stat is not ERROR, it makes a second call with the returned session to get
 * suggestions. It then clears locally stored Audio and AudioDownload rows if the previous login in
 * UserPreferences differs. The Response is posted whether or not login succeeded, and onCancel
 * posts one with stat ERROR.
 */
package com.galtetro.app.api.login;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Login;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Suggestion;
import com.galtetro.app.model.UserPreferences;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class LoginJob extends Job {

	public static final int PRIORITY = 1;
	private String email;
	private String password;
	private Context mContext;

	/**
	 * Login subclass carrying the login reply plus the suggestion list fetched afterwards;
	 * suggestions stays null when stat is ERROR.
	 */
	public static class Response extends Login{

		private List<Suggestion> suggestions;

		private Stat stat;
		private String errorcode;
	
		public Response(long id, String name, String email, long session, Stat stat, String errorcode) {
			super(id, name, email, session, null);	
			this.stat = stat;
			this.errorcode = errorcode;
		}
		
		/**
		 * Error-only response with id and session 0 and all other Login values null.
		 */
		public Response(Stat s){
			super(0, null, null,0, null);
			stat = s;
		}


		public List<Suggestion> getSuggestions() {
			return suggestions;
		}

		public void setSuggestions(List<Suggestion> suggestions) {
			this.suggestions = suggestions;
		}

		public Stat getStat() {
			return stat;
		}

		public void setStat(Stat stat) {
			this.stat = stat;
		}

		public String getErrorcode() {
			return errorcode;
		}

		public void setErrorcode(String errorcode) {
			this.errorcode = errorcode;
		}
		
	}
	
	public LoginJob(Context context, String email, String pw) {
		super(new Params(PRIORITY));
		this.email = email;
		this.password = pw;
		this.mContext=context;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				"http://api.audio-platform.example/1-1").setLogLevel(RestAdapter.LogLevel.BASIC).build();
		Service service = restAdapter.create(Service.class);

		// The email field is overwritten with the email the user typed, so the posted Response
		// always carries it.
		Response response = service.login(email, password);
		response.setEmail(email);
		if (response.getStat() != Stat.ERROR ){
			// The suggestion request needs the session returned by login, so it can run only after
			// a non-ERROR login.
			ArrayList<Suggestion> suggestions = service.getSuggestionSources(response.getSession());
			response.setSuggestions(suggestions);
			
			
			// Si el último login guardado en las preferencias no coincide con el email
			// del nuevo usuario, se borran las tablas de audios y audios descargados
			UserPreferences preferences = new UserPreferences(mContext);
			// An empty previous login, as on a first sign-in, skips the wipe, and the same email
			// keeps the cached audio. Example: previous login A with new login B deletes both
			// tables.
			if (!TextUtils.isEmpty(preferences.getPreviousLogin()) && !preferences.getPreviousLogin().equals(email)){
				new Delete().from(AudioDownload.class).execute();
				new Delete().from(Audio.class).execute();
			}

		}
		EventBus.getDefault().post(response);

	}

	@Override
	protected void onCancel() {
		Response response = new Response(Stat.ERROR);
		EventBus.getDefault().post(response);

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// No retries: a throwable cancels the job and onCancel posts an ERROR response.
		return false;
	}

	interface Service {
		@FormUrlEncoded
		@POST("/?function=loginApp&format=json")
		public Response login(@Field("email") String email,
							  @Field("pwd") String pass);

		@GET("/?function=getSuggestionSources&format=json")
		public ArrayList<Suggestion> getSuggestionSources(@Query("session")long session);
	}
}
