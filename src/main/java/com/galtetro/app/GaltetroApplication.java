/*
 * Holds app-wide state: a server status that starts as UP, strings taken from incoming links for
 * an audio, podcast, playlist and search, and one lazily created cast manager kept in a static
 * field. getCastManager reads the server status through the application context, so after
 * setServerStatus stores a DOWN status, later calls return null. The cast manager built earlier is
 * kept in the meantime and handed out again once the status is no longer DOWN.
 */
package com.galtetro.app;

import android.content.Context;
import android.os.Build;

import com.activeandroid.app.Application;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.model.ServerStatus;
import com.galtetro.app.model.ServerStatusResponse;

public class GaltetroApplication extends Application {

    private static final String APPLICATION_ID = "YOUR_CAST_APP_ID";

    private static AudioCastManager sCastMgr = null;
    /**
     * Starts as UP so the cast manager is available before any status arrives; a null status
     * stored later is also treated as not down.
     */
    private ServerStatusResponse mServerStatus = new ServerStatusResponse(ServerStatus.UP, null);
    private String mAudioFromLink;
    private String mPodcastFromLink;
    private String mPlayListFromLink;
    private String mSearchFromLink;

    @Override
    public void onCreate() {
        super.onCreate();
        // Load the AsyncTask class early
        try {
            // Any failure is swallowed so application startup always continues.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {
        }
    }

    public ServerStatusResponse getServerStatus() {
        return mServerStatus;
    }

    public void setServerStatus(ServerStatusResponse serverStatus) {
        this.mServerStatus = serverStatus;
    }

    public void setAudioFromLink(String audioFromLink) {
        mAudioFromLink = audioFromLink;
    }

    public String getAudioFromLink() {
        return mAudioFromLink;
    }

    public void setPodcastFromLink(String podcastFromLink) {
        mPodcastFromLink = podcastFromLink;
    }

    public String getPodcastFromLink() {
        return mPodcastFromLink;
    }

    public void setPlayListFromLink(String playListFromLink) {
        mPlayListFromLink = playListFromLink;
    }

    public String getPlaylistFromLink() {
        return mPlayListFromLink;
    }

    public void setSearchFromLink(String query) {
        mSearchFromLink = query;
    }

    public String getSearchFromLink() {

        return mSearchFromLink;

    }

    /**
     * The context's application context must be an GaltetroApplication. Returns null when the server
     * is DOWN or SDK_INT is 8 or lower.
     */
    public static AudioCastManager getCastManager(Context context) {
        AudioCastManager castManager = null;
        boolean isServerDown = false;
        ServerStatusResponse status = ((GaltetroApplication) context.getApplicationContext()).getServerStatus();
        if (status != null && status.getStatus() == ServerStatus.DOWN) {
            isServerDown = true;
        }
        if (!isServerDown && Build.VERSION.SDK_INT > 8) {
            // Built once per process with the first caller's context; every later call reuses it
            // and only rebinds the context on the next step.
            if (sCastMgr == null) {
                sCastMgr = AudioCastManager.initialize(context, APPLICATION_ID, null, null);
                sCastMgr.enableFeatures(7);
            }
            // Runs on each successful call, so the shared manager always holds the context of the
            // most recent caller.
            sCastMgr.setContext(context);
            castManager = sCastMgr;
        }
        return castManager;
    }

}
