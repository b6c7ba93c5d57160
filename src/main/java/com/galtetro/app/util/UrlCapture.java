/*
 * Routes deep links into MainActivity. The getLaunchIntent methods each build an intent carrying
 * one extra, and capture, given the intent the activity received, acts on at most one pending
 * request per call. Requests come either from those extras or from link values stored on the
 * application object, and each branch consumes its source so that a later call does not repeat it.
 * Network work is queued as a job on GaltetroJobManager after the listener is told to show
 * progress. Searches and the MyGaltetroPagerFragment page are opened directly through the
 * listener. When nothing is pending, anonymous users who have not yet had the welcome message get
 * the welcome dialog.
 */
package com.galtetro.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.audios.GetLikedAudiosJob;
import com.galtetro.app.api.playlist.GetPlaylistByIdJob;
import com.galtetro.app.api.podcast.GetAudioInfoJob;
import com.galtetro.app.api.podcast.PodcastInfoFromUrlJob;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.search.SearchFragment;

public class UrlCapture {

    /**
     * The builders and capture must use the same key for a request to be recognised.
     */
    private static final String AUDIO_ID_EXTRA = "audio_id";
    private static final String PODCAST_ID_EXTRA = "podcast_id";
    private static final String PLAYLIST_ID_EXTRA = "playlist_id";
    private static final String SEARCH_EXTRA = "search_link";
    private static final String FAVOURITE_EXTRA = "favourite_link";

    public static Intent getLaunchIntentAudio(Context context, String audioId) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra(AUDIO_ID_EXTRA, audioId);
        // NEW_TASK lets callers without an activity context start the activity, and CLEAR_TOP
        // reuses an existing MainActivity by clearing the activities above it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launchIntent;
    }

    public static Intent getLaunchIntentPodcast(Context context, String podcastId) {
        Intent podcastIntent = new Intent(context, MainActivity.class);
        podcastIntent.putExtra(PODCAST_ID_EXTRA, podcastId);
        podcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return podcastIntent;
    }

    public static Intent getLaunchIntentPlaylist(Context context, String playlistId) {
        Intent podcastIntent = new Intent(context, MainActivity.class);
        podcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        podcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return podcastIntent;
    }

    public static Intent getLaunchIntentSearch(Context context, String search) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra(SEARCH_EXTRA, search);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launchIntent;
    }

    /**
     * This extra alone carries a Long user id, read back with getLongExtra.
     */
    public static Intent getLaunchIntentFavourite(Context context, Long userId) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra(FAVOURITE_EXTRA, userId);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launchIntent;
    }

    public static void capture(Intent intent, GaltetroApplication application, Context activityContext, Listener listener) {
        // Branch order sets priority: audio, then podcast, then playlist, each checking the intent
        // extra before the stored application link, then the search extra, the favourites extra,
        // the stored search link and finally show_download.
        if(intent.hasExtra(AUDIO_ID_EXTRA)) {
            showAudioInfoDialog(intent.getStringExtra(AUDIO_ID_EXTRA), application, activityContext, listener);
            // Removing the extra consumes the request, so calling capture again with the same
            // intent falls through to the next pending one.
            intent.removeExtra(AUDIO_ID_EXTRA);

        } else if (!TextUtils.isEmpty(application.getAudioFromLink())) {
            showAudioInfoDialog(application.getAudioFromLink(), application, activityContext, listener);
            application.setAudioFromLink(null);

        } else if(intent.hasExtra(PODCAST_ID_EXTRA)) {
            // Progress is shown before the job is queued, so the user sees activity while the
            // podcast details are fetched.
            listener.showProgress();
            GaltetroJobManager.getInstance(application)
                    .addJob(new PodcastInfoFromUrlJob(activityContext, intent.getStringExtra(PODCAST_ID_EXTRA)));
            intent.removeExtra(PODCAST_ID_EXTRA);

        } else if(!TextUtils.isEmpty(application.getPodcastFromLink())) {
            listener.showProgress();
            GaltetroJobManager.getInstance(application)
                    .addJob(new PodcastInfoFromUrlJob(activityContext, application.getPodcastFromLink()));
            application.setPodcastFromLink(null);

        } else if(intent.hasExtra(PLAYLIST_ID_EXTRA)) {
            listener.showProgress();
            GaltetroJobManager.getInstance(application)
                    .addJob(new GetPlaylistByIdJob(activityContext, intent.getStringExtra(PLAYLIST_ID_EXTRA)));
            intent.removeExtra(PLAYLIST_ID_EXTRA);

        } else if(!TextUtils.isEmpty(application.getPlaylistFromLink())) {
            listener.showProgress();
            GaltetroJobManager.getInstance(application)
                    .addJob(new GetPlaylistByIdJob(activityContext, application.getPlaylistFromLink()));
            application.setPlayListFromLink(null);

        } else if(intent.hasExtra(SEARCH_EXTRA)) {
            Bundle arguments = new Bundle();
            arguments.putString("search_query", intent.getStringExtra(SEARCH_EXTRA));
            // One is subtracted from the position Configuration reports for SearchFragment, so a
            // reported position of 3 loads index 2.
            listener.loadFragment(Configuration.getPositionForFragment(activityContext, SearchFragment.class) - 1, arguments);
            intent.removeExtra(SEARCH_EXTRA);

        } else if(intent.hasExtra(FAVOURITE_EXTRA)) {
            listener.showProgress();
            GaltetroJobManager.getInstance(application)
                    .addJob(new GetLikedAudiosJob(activityContext, intent.getLongExtra(FAVOURITE_EXTRA, -1L)));
            intent.removeExtra(FAVOURITE_EXTRA);

        } else if(!TextUtils.isEmpty(application.getSearchFromLink())) {
            Bundle arguments = new Bundle();
            arguments.putString("search_query", application.getSearchFromLink());
            listener.loadFragment(Configuration.getPositionForFragment(activityContext, SearchFragment.class) - 1, arguments);
            application.setSearchFromLink(null);

        }else if (intent.hasExtra("show_download")) {
            // The extra is removed before navigating so the page opens only once for this intent.
            intent.removeExtra("show_download");
            listener.loadFragment(MyGaltetroPagerFragment.class);

        } else {
            // Reached only when no request is pending; the dialog needs an anonymous user who has
            // not yet had the welcome message.
            UserPreferences preferences = new UserPreferences(application);
            if(preferences.isAnonymous() && !preferences.isWelcomeMessage()) {
                listener.showWelcomeDialog();
            }
        }
    }

    /**
     * Used by both audio branches. It shows progress, queues GetAudioInfoJob for the id or link
     * and clears the application's stored audio link either way.
     */
    private static void showAudioInfoDialog(String url, GaltetroApplication application, Context activityContext, Listener listener) {
        listener.showProgress();
        GaltetroJobManager.getInstance(application).addJob(new GetAudioInfoJob(activityContext, url));
        application.setAudioFromLink(null);
    }

    /**
     * Implemented by the hosting screen; capture calls it to navigate, to show progress and to
     * show the welcome dialog.
     */
    public interface Listener {
        void loadFragment(int position, Bundle arguments);

        void loadFragment(int position);

        void loadFragment(Class fragmentClass);

        void showProgress();

        void showWelcomeDialog();
    }

}
