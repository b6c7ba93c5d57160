/*
 * Keeps a few app-level settings in one private SharedPreferences file: a stored version number, a
 * new-user flag, and whether and when a rating dialog was shown. Each getter reads straight from
 * the file with its own default. On a fresh install the getters return version 0, not a new user,
 * show the dialog, and timestamp 0.
 */
package com.galtetro.app.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over the private "galteTroApp" preferences file. Every setter writes to disk with commit
 * before it returns.
 */
public class AppPreferences {

    public static final String PREFS_NAME = "galteTroApp";
    public static final String VERSION_PREF = "version";
    public static final String NEW_USER_PREF = "new_user";
    public static final String PREF_SHOW_RATE_DIALOG = "show_rate_dialog";
    public static final String RATE_DIALOG_TIMESTAMP = "rate_dialog_timestamp";

    private SharedPreferences mSharedPrefs;
    /**
     * One editor is created in the constructor and reused by every setter, so puts from different
     * setters go through the same editor until the next commit.
     */
    private SharedPreferences.Editor mEditor;

    public AppPreferences(Context context){
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();
    }

    public void clear(){
        // Removes every key in this file, so each getter falls back to its default again.
        mEditor.clear().commit();
    }

    public void setVersion(int version){
        mEditor.putInt(VERSION_PREF, version);
        mEditor.commit();
    }

    public int getVersion(){
        return mSharedPrefs.getInt(VERSION_PREF, 0);
    }

    public void setNewUser(boolean isNew){
        mEditor.putBoolean(NEW_USER_PREF, isNew);
        mEditor.commit();
    }

    public boolean isNewUser(){
        return mSharedPrefs.getBoolean(NEW_USER_PREF, false);
    }

    public void setShowRateDialog(boolean show){
        mEditor.putBoolean(PREF_SHOW_RATE_DIALOG, show);
        mEditor.commit();
    }

    public boolean getPrefShowRateDialog(){
        return mSharedPrefs.getBoolean(PREF_SHOW_RATE_DIALOG, true);
    }

    public void setRateDialogTimestamp(long timestampMillis){
        mEditor.putLong(RATE_DIALOG_TIMESTAMP, timestampMillis);
        mEditor.commit();
    }

    public long getRateDialogTimestamp(){
        return mSharedPrefs.getLong(RATE_DIALOG_TIMESTAMP, 0);
    }
}
