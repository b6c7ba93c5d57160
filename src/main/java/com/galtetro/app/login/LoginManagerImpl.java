package com.galtetro.app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.facebook.Session;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.login.FacebookLoginJob;
import com.galtetro.app.api.login.LoginAnonymousJob;
import com.galtetro.app.api.login.LoginJob;
import com.galtetro.app.api.login.LostPasswordJob;
import com.galtetro.app.api.login.RegisterUserJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.job.DeleteOrphanAudiosJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.util.GaltetroUtils;

import java.util.ArrayList;

/**
 * Implementacion para el login
 *
 */
public class LoginManagerImpl implements ILoginManager {
	
	// instancia privada
	private static LoginManagerImpl sInstance = null;
	
	// contexto de la aplicacion
	private Context context;
	
	/**
	 * Session Id compartida.
	 */
	public static Long SESSION = 62347422702242l;
	
	/**
	 * This is a separate preferences file from UserPreferences. Here it holds only the Facebook
	 * session id.
	 */
	private static final String PREFS_NAME = "GaltetroProducerApp";

	private static final String FB_SESSION_ID_KEY = "fb_session_key";
	
	/**
	 * Constructor privado
	 */
	private LoginManagerImpl(Context context) {
		// Only the context from the first getInstance call is kept. clearTables and
		// refreshAnonymousSessionId use it, not the context of later calls.
		this.context = context;
	}
	
	/**
	 * Creacion de la instancia
	 * @param context
	 */
	private static void createInstance(Context context) {
		// Only the first call creates the instance; later calls return it unchanged.
		if (sInstance == null) {
			synchronized (LoginManagerImpl.class) {
				if (sInstance == null) {
					sInstance = new LoginManagerImpl(context);
				}
			}
		}
	}
	
	/**
	 * Obtenemos la instancia de LoginManager
	 */
	public static ILoginManager getInstance(Context context) {
		createInstance(context);
		return sInstance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void login(Context context, String email, String password) {
		LoginJob job = new LoginJob(context, email, password);
		GaltetroJobManager.getInstance(context).addJob(job);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSessionId(Context context) {
		UserPreferences prefs = new UserPreferences(context);
		return prefs.getSession();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFacebookSessionId(Context context, String sessionId) {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the value is stored when this
		// returns.
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(FB_SESSION_ID_KEY, sessionId);
		edit.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFacebookSessionId(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		return mPrefs.getString(FB_SESSION_ID_KEY, null);
	}

	/**
	 * Registra un usuario en galteTro con los datos recuperados desde Facebook
	 *
	 * @param context Contexto de la actividad
	 * @param token Token de sesion de Facebook
	 * @param email Email del usuario
	 */
	@Override
	public void registerFacebook(Context context, String token, String email) {
		setFacebookSessionId(context, token);
		FacebookLoginJob job = new FacebookLoginJob(token, email);
		GaltetroJobManager.getInstance(context).addJob(job);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logoutFacebook(Context context) {
		// Both the stored id and an active session are required. If either is missing, nothing is
		// cleared and the stored id stays.
		if (getFacebookSessionId(context) != null && Session.getActiveSession() != null) {
			setFacebookSessionId(context, null);
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lostPassword(Context context, String email) {
		LostPasswordJob job = new LostPasswordJob(email);
		GaltetroJobManager.getInstance(context).addJob(job);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerUser(Context context, String username, String email, String password) {
		RegisterUserJob job = new RegisterUserJob(username, email, password);
		GaltetroJobManager.getInstance(context).addJob(job);
	}

	@Override
	public boolean isUserLogged(Context context) {
		UserPreferences prefs = new UserPreferences(context);
		// Logged means a positive session id; 0 or below counts as logged out.
		return prefs.getSession() > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout(final Context context) {
		//Cerramos la sesion de facebook
		logoutFacebook(context);

		//Guardamos el email para recordarlo en el login y eliminamos todos los datos.
		UserPreferences prefs = new UserPreferences(context);
		// Email and the anonymous flag are read before clear() wipes them.
		String previousLogin = prefs.getEmail();
		boolean isAnonimous = prefs.isAnonymous();
		prefs.clear();
		// Only the previous email survives logout, so the login screen can offer it.
		prefs.setPreviousLogin(previousLogin);

		//Cancelamos las descargas
		AudioManager.cancelAllDownloads(context);

		PlayList.getInstance(context).clearPlayListMemory();
	
		//Si lo estamos reproduciendo en streaming paramos
		if (PlayerManager.getInstance(context).isPlayingRadio()) {
			// Stopping a radio needs the current track cast to Radio.
			PlayerManager.getInstance(context).stop((Radio)PlayerManager.getInstance(context).getCurrentTrack());
		} else {
			PlayerManager.getInstance(context).stop();
		}
		
		// paramos el servicio del player
		PlayerService.stopService(context);

		// Anonymous users keep their local tables.
		if (!isAnonimous) {
			// new Handler() binds to the calling thread's Looper, so logout must run on a thread
			// that has one. Tables are cleared one second later on that thread.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					clearTables();
				}
			}, 1000);
		}
	}
	
	/**
	 * Borramos todas las tablas salvo Audio y AudioDownload; los audios huerfanos se borran despues con un job.
	 */
	public void clearTables(){
		// AA_MODELS is parsed the same way as in DeleteOrphanAudiosJob.
		String AA_MODELS = GaltetroUtils.getMetaData(context, "AA_MODELS");
		if (AA_MODELS != null) {
			String[] classes = null;
			if (AA_MODELS.contains(",")){
				classes = AA_MODELS.split(",");
			} else {
				classes = new String[]{AA_MODELS};
			}
			// Clases cuyo borrado falla por restricciones y se reintentan al final
			ArrayList<String> tryToDeleteAfter = new ArrayList<>();
			for (String item : classes){
				item = item.replace(" ", "");
				// Audio and AudioDownload rows are kept here; unreferenced audios are removed by
				// the job queued at the end.
				if (TextUtils.equals(item, AudioDownload.class.getName()) || TextUtils.equals(item, Audio.class.getName())){
					//Nos saltamos las clases AudioDownload y Audio
					continue;
				}
				try{
					Class mClass = Class.forName(item);
					Class<? extends Model> model = mClass.asSubclass(Model.class);
					if (model!= null){
						new Delete().from(model).execute();
					}
				} catch (ClassNotFoundException | ClassCastException e){
					e.printStackTrace();
				} catch (SQLiteConstraintException e){
					// Tables that fail on a constraint are retried once, after all other tables
					// have been emptied. A second failure is only logged.
					tryToDeleteAfter.add(item);
				}
			}
			for(String s : tryToDeleteAfter){
				try {
					Class mClass = Class.forName(s.replace(" ", ""));
					Class<? extends Model> model = mClass.asSubclass(Model.class);
					if (model != null) {
						new Delete().from(model).execute();
					}
				} catch (ClassNotFoundException | ClassCastException | SQLiteConstraintException e){
					e.printStackTrace();
				}
			}
		}

		//Borramos todos los audios que no tienen relacion con ninguna tabla
		DeleteOrphanAudiosJob orphanJob = new DeleteOrphanAudiosJob(context);
		// Queued after the tables are emptied, so only audios still referenced by rows that remain
		// survive.
		GaltetroJobManager.getInstance(context).addJob(orphanJob);
	}

	@Override
	public void refreshAnonymousSessionId() {
		// Uses the context stored on the first getInstance call.
		LoginAnonymousJob job = new LoginAnonymousJob(context);
		GaltetroJobManager.getInstance(context).addJob(job);
	}

}
