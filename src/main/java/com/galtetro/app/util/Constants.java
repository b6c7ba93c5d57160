/*
 * Holds shared string tags, service endpoints, an analytics key and numeric settings as static
 * final fields; API_VERSION is read from the running device's SDK level when the class is
 * initialized.
 */
package com.galtetro.app.util;

import android.os.Build;

public class Constants {

    public static final String NEVER_AUDIO = "NEVER";
    public static final String REMINDME_AUDIO = "REMINDME";
    public static final String RATE_AUDIO = "RATE";

    public static final String END_POINT = "http://api.audioapp.example/1-1";

    public static final String SHARE_URL = "http://www.audioapp.example/";

    public static final String FLURRY_AGENT_API_KEY = "YOUR_FLURRY_API_KEY";

    public static final int API_VERSION = Build.VERSION.SDK_INT;

    public static final int LISTEND_DIALOG_TRIGGER = 20;
}
