/*
 * Maps a reply status to an enum. fromText turns "ok" into OK and every other text, null included,
 * into ERROR, so fromText never returns CONNECTION_ERROR.
 */
package com.galtetro.app.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public enum Stat {
    @SerializedName("ok")
    OK,
    @SerializedName("error")
    ERROR, CONNECTION_ERROR;

    public static Stat fromText(String status) {
        return ((TextUtils.equals(status, "ok")) ? OK : ((TextUtils.equals(status, "error")) ? ERROR : ERROR));
    }
}
