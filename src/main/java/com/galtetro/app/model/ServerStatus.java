/*
 * Maps server status text to an enum: Gson reads UP and DOWN through the annotations, and fromText
 * matches case-sensitively, turning null or any other text into ERROR.
 */
package com.galtetro.app.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public enum ServerStatus {
    @SerializedName("UP")
    UP,
    @SerializedName("DOWN")
    DOWN,
    ERROR;

    //Checks the statuses that the server can return.
    public static ServerStatus fromText(String status) {
        return ((TextUtils.equals(status, "UP")) ? UP : ((TextUtils.equals(status, "DOWN")) ? DOWN : ERROR));
    }
}
