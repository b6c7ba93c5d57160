/*
 * Moves settings and account data left by an older app install into the current storage. It runs
 * the database migration helper for playlist audios and then downloaded audios, and deletes the
 * "ivooxapp" database. It then copies four boolean settings from the default shared preferences
 * into UserPreferences. If the old named preferences mark a user as logged in, it also copies that
 * user's account fields and download folder. Any exception ends onRun before the completion flag
 * is written.
 */
package com.galtetro.app.job;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.DbMigrationHelper;

public class MigrationJob extends JobImpl {

    private Context mContext;
    private static final String OLD_PREFS_NAME = "GaltetroApp";
    public static final int PRIORITY = 10;

    public MigrationJob(Context context){
        super(PRIORITY);
        mContext = context;
    }

    @Override
    public void onRun() throws Throwable {

        DbMigrationHelper.getInstance(mContext).migratePlayListAudios();
        DbMigrationHelper.getInstance(mContext).migrateDownloadedAudios();

        mContext.deleteDatabase("ivooxapp");


        // The context must be a ContextWrapper or this cast throws; each of the four keys read
        // below defaults to false when absent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mContext).getBaseContext());
        boolean continousPlay = prefs.getBoolean("PlaylistsuggestionPref", false);
        boolean downloadWifi = prefs.getBoolean("WifiPref", false);
        boolean streamWifi = prefs.getBoolean("ListenWifi", false);
        boolean deleteAfter = prefs.getBoolean("AutomaticDeletePref", false);

        UserPreferences userPreferences = new UserPreferences(mContext);
        userPreferences.setContinuousPlay(mContext, continousPlay);
        userPreferences.setWifiDownload(downloadWifi);
        userPreferences.setListenWifi(streamWifi);
        userPreferences.setDeleteAfterListen(mContext, deleteAfter);

        prefs = mContext.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE);
        boolean isLogged = prefs.getBoolean("isLogged", false);
        if (isLogged){
            String mUserEmail = prefs.getString("email", null);
            String mUserSession = prefs.getString("sessionId", null);
            String mUserId = prefs.getString("userId", null);
            boolean isAnnonimous =  prefs.getBoolean("isAnonymous", false);
            boolean homeHelpShown = prefs.getBoolean("homeHelpShown", false);
            // If no folder was saved, the default is the public Podcasts directory plus "/galtetro".
            String downloadFolder = prefs.getString(
                    "pref_download_folder",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath() + "/galtetro");

            userPreferences.setEmail(mUserEmail);
            // parseLong needs numeric text, so a logged-in flag with a null or non-numeric
            // sessionId or userId throws here and the migration is not marked completed.
            userPreferences.setSession(Long.parseLong(mUserSession));
            userPreferences.setId(Long.parseLong(mUserId));
            userPreferences.setAnonymous(isAnnonimous);
            userPreferences.setWelcomeMessage(homeHelpShown);
            userPreferences.setDownloadFolder(downloadFolder);
        }

        // Written last, so the flag is true only when every step above has finished without an
        // exception.
        userPreferences.setMigrationCompleted(true);


    }

}
