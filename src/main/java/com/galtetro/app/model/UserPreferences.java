package com.galtetro.app.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;

/**
 * Class to manage handly user preferences
 */
public class UserPreferences {

    public static final String PREFS_NAME = "galteTro";

    public static final String PREF_IMAGE = "image";

    public static final String PREF_ID = "id";

    public static final String PREF_USERNAME = "username";

    public static final String PREF_SESSION = "session";

    public static final String PREF_EMAIL = "email";

    public static final String PREF_NUM_AUDIOS_LISTENED = "num_audios_listened";

    public static final String PREF_WIFI_DOWNLOAD = "wifi_download";

    public static final String PREF_LISTEN_WIFI = "listen_wifi";

    public static final String PREF_ANONYMOUS = "anonymous";

    public static final String PREF_WELCOME_MESSAGE = "welcome_message";

    public static final String PREF_PREVIOUS_LOGIN = "previous_login";

    public static final String PREF_SUBSCRIPTIONS_CALLED = "subscriptions_called";

    public static final String PREF_SHOW_RATE_DIALOG = "show_rate_dialog";

    public static final String PREF_MIGRATION = "migration_completed";

    public static final String PREF_DOWNLOAD_FOLDER = "download_folder";

    public static final String PREF_NEW_VERSION_TIME = "new_version_time";

    /**
     * Key used to store and restore download tree URI.
     */
    public static final String PREF_TREE_DOWNLOAD_URI = "PREF_TREE_DOWNLOAD_URI";

    /**
     * The subscription id is appended to form one key per subscription, e.g. "subs_download_42".
     */
    private static final String PREF_SUBS_DOWNLOAD = "subs_download_";

    /**
     * It has a leading slash because it is appended straight to the storage directory path.
     */
    public static final String DOWNLOAD_FOLDER_NAME = "/galtetro";

    // Shared preferences object for read
    private SharedPreferences mSharedPrefs;

    // Editor for shared preferences
    private SharedPreferences.Editor mEditor;

    /**
     * Constructor for the preferences handler
     *
     * @param context context that invoke the class as Activity
     */
    public UserPreferences(Context context) {
        // Instance accessors use this private "galteTro" file. The continuous-play and
        // delete-after-listen flags live in the default preferences instead, so clear() leaves
        // them untouched.
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // All setters share this one editor. Each calls commit(), which writes synchronously, so
        // the value is stored when the setter returns.
        mEditor = mSharedPrefs.edit();
    }

    /**
     * Clear saved settings
     */
    public void clear() {
        mEditor.clear().commit();
    }

    /**
     * Share user name
     *
     * @param username String
     */
    public void setUsername(String username) {
        mEditor.putString(PREF_USERNAME, username);
        mEditor.commit();
    }

    public String getUsername() {
        return mSharedPrefs.getString(PREF_USERNAME, null);
    }

    public void setEmail(String email) {
        mEditor.putString(PREF_EMAIL, email);
        mEditor.commit();
    }

    public String getEmail() {
        return mSharedPrefs.getString(PREF_EMAIL, null);
    }

    /**
     * @param session Session key to stored user
     */
    public void setSession(long session) {
        mEditor.putLong(PREF_SESSION, session);
        mEditor.commit();
    }

    public String getType() {
        return mSharedPrefs.getString(PREF_EMAIL, null);
    }

    public long getSession() {
        // This returns 0 when no session was ever stored.
        return mSharedPrefs.getLong(PREF_SESSION, 0);
    }

    public void setId(long id) {
        mEditor.putLong(PREF_ID, id);
        mEditor.commit();
    }

    public long getId() {
        return mSharedPrefs.getLong(PREF_ID, 0);
    }

    public void setImage(String image) {
        mEditor.putString(PREF_IMAGE, image);
        mEditor.commit();
    }

    public String getImage() {
        return mSharedPrefs.getString(PREF_IMAGE, null);
    }

    /**
     * @param numAudios Number fo audio listened
     */
    public void setPrefNumAudiosListened(int numAudios) {
        mEditor.putInt(PREF_NUM_AUDIOS_LISTENED, numAudios);
        mEditor.commit();
    }

    public int getNumAudiosListened() {
        return mSharedPrefs.getInt(PREF_NUM_AUDIOS_LISTENED, 0);
    }

    /**
     *
     * @return Boolean value, true download audios through wi-fi else download audios through mobile connection
     */
    public boolean getWifiDownload() {
        return mSharedPrefs.getBoolean(PREF_WIFI_DOWNLOAD, false);
    }

    /**
     * Set rule to download audios
     * @param wifiDownload Boolean value, true download audios through wi-fi connection false download audios
     * through mobile connection
     */
    public void setWifiDownload(boolean wifiDownload) {
        mEditor.putBoolean(PREF_WIFI_DOWNLOAD, wifiDownload);
        mEditor.commit();
    }

    /**
     *
     * @return Boolean value, true listen audios through wi-fi else listen audios through mobile connection
     */
    public boolean isListenWifi() {
        return mSharedPrefs.getBoolean(PREF_LISTEN_WIFI, false);
    }

    /**
     * Set rule to listen audios
     * @param listenWifi Boolean value, true listen audios only if exists wi-fi connection
     */
    public void setListenWifi(boolean listenWifi) {
        mEditor.putBoolean(PREF_LISTEN_WIFI, listenWifi);
        mEditor.commit();
    }

    /**
     * Save the last id of the episode that downloaded of the channel with subscriptionId
     *
     * @param subscriptionId Long value
     * @param lastId         Last downloaded audio ID
     * @param queueType      Type of the queue to download, 1 removes the saved value
     */
    public void setSubscriptionLastId(long subscriptionId, long lastId, int queueType) {
        // The value is stored as "queueType:lastId", e.g. queue 2 and id 5012 give "2:5012". Queue
        // type 1 removes the key instead, and the getter's default "1:0" then reads back the same
        // type.
        if (queueType == 1)
            mEditor.remove(PREF_SUBS_DOWNLOAD + subscriptionId);
        else
            mEditor.putString(PREF_SUBS_DOWNLOAD + subscriptionId, queueType + ":" + lastId);
        mEditor.commit();
    }

    public Pair<Integer, Long> getSubscriptionLastId(long subscriptionId) {
        // A missing key yields (1, 0). A stored value without both parts makes the parse below
        // throw.
        String saved = mSharedPrefs.getString(PREF_SUBS_DOWNLOAD + subscriptionId, "1:0");
        String[] selection = TextUtils.split(saved, ":");
        Pair<Integer, Long> subscription = new Pair<Integer, Long>(Integer.parseInt(selection[0]), Long.parseLong(selection[1]));
        return subscription;
    }

    public boolean isAnonymous() {
        return mSharedPrefs.getBoolean(PREF_ANONYMOUS, false);
    }

    public void setAnonymous(boolean isAnonymous) {
        mEditor.putBoolean(PREF_ANONYMOUS, isAnonymous);
        mEditor.commit();
    }

    public boolean isWelcomeMessage() {
        return mSharedPrefs.getBoolean(PREF_WELCOME_MESSAGE, false);
    }

    public void setWelcomeMessage(boolean isAnonymous) {
        mEditor.putBoolean(PREF_WELCOME_MESSAGE, isAnonymous);
        mEditor.commit();
    }

    public String getPreviousLogin(){
        // This returns an empty string, not null, when never set.
        return mSharedPrefs.getString(PREF_PREVIOUS_LOGIN, "");
    }

    public void setPreviousLogin(String type){
        mEditor.putString(PREF_PREVIOUS_LOGIN, type);
        mEditor.commit();
    }

    public static boolean isContinuousPlay(Context context) {
        // The context must be a ContextWrapper or the cast throws. The flag is read from the
        // default shared preferences, not PREFS_NAME.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) context).getBaseContext());
        return sharedPrefs.getBoolean("ContinuousPlaybackPref", false);
    }

    public void setContinuousPlay(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) context).getBaseContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("ContinuousPlaybackPref", value);
        editor.commit();
    }

    public static boolean isDeleteAfterListen(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) context).getBaseContext());
        return sharedPrefs.getBoolean("DeleteAudioPref", false);
    }

    public void setDeleteAfterListen(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) context).getBaseContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("DeleteAudioPref", value);
        editor.commit();
    }

    public boolean isSubscriptionsCalled() {
        return mSharedPrefs.getBoolean(PREF_SUBSCRIPTIONS_CALLED, false);
    }

    public void setSubscriptionsCalled(boolean called) {
        mEditor.putBoolean(PREF_SUBSCRIPTIONS_CALLED, called);
        mEditor.commit();
    }

    public void setMigrationCompleted(boolean called) {
        mEditor.putBoolean(PREF_MIGRATION, called);
        mEditor.commit();
    }

    public boolean isMigrationCompleted() {
        return mSharedPrefs.getBoolean(PREF_MIGRATION, false);
    }

    public String getDownloadFolder(){
        // When unset, this falls back to external storage plus "/galtetro". The fallback is computed
        // on each call and never written back.
        String value = mSharedPrefs.getString(PREF_DOWNLOAD_FOLDER,
                Environment.getExternalStorageDirectory()
                                + DOWNLOAD_FOLDER_NAME);
        return value;
    }

    public void setDownloadFolder(String downloadFolder){
        File file = new File(downloadFolder);
        try {
            // The canonical form resolves "." and ".." segments. If that fails, the path is stored
            // as given.
            downloadFolder = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mEditor.putString(PREF_DOWNLOAD_FOLDER, downloadFolder);
        mEditor.commit();
    }

    public void setTreeDownloadUri(Uri treeUri) {
        // treeUri must not be null.
        mEditor.putString(PREF_TREE_DOWNLOAD_URI, treeUri.toString());
        mEditor.commit();
    }

    public Uri getTreeDownloadUri() {
        String uri = mSharedPrefs.getString(PREF_TREE_DOWNLOAD_URI, null);
        // This returns null when no tree URI was stored.
        return uri != null ? Uri.parse(uri) : null;
    }

    public long getNewVersionTime(){
        return mSharedPrefs.getLong(PREF_NEW_VERSION_TIME, 0);
    }

    public void setNewVersionTime(long newVersionTime){
        mEditor.putLong(PREF_NEW_VERSION_TIME, newVersionTime);
        mEditor.commit();
    }

}
