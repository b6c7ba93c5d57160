/*
 * Wraps MaterialDialog.Builder to build and immediately show four dialogs. The first is a
 * Wi-Fi-only listening prompt with yes, no and a settings button, whose clicks go to the caller's
 * ButtonCallback. The other three are single-OK error dialogs that share one title. Each method
 * returns the dialog already on screen, so the caller can dismiss it later.
 */
package com.galtetro.app.util;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;

public class DialogUtils {

    public static MaterialDialog showListenOnlyWifi(Context c, MaterialDialog.ButtonCallback callback)
    {
        return new MaterialDialog.Builder(c)
                .title(R.string.dialog_listen_only_wifi_title)
                .content(R.string.dialog_listen_only_wifi_body)
                .positiveText(R.string.dialog_button_yes)
                .neutralText(R.string.dialog_listen_only_wifi_go_settings)
                .negativeText(R.string.dialog_button_no)
                .callback(callback)
                .show();
    }

    public static MaterialDialog showPlayingError(Context c){
        return new MaterialDialog.Builder(c)
                .title(R.string.dialog_playing_error_title)
                .content(R.string.audio_link_down)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Differs from showPlayingError only in its body text.
     */
    public static MaterialDialog showConnectionError(Context c){
        return new MaterialDialog.Builder(c)
                .title(R.string.dialog_playing_error_title)
                .content(R.string.dialog_playing_connection_error_body)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * error is a string resource id used as the body text.
     */
    public static MaterialDialog showErrorDialog(Context c, int error){
        return new MaterialDialog.Builder(c)
                .title(R.string.dialog_playing_error_title)
                .content(error)
                .positiveText(android.R.string.ok)
                .show();
    }
}
