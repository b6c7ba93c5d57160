/*
 * Turns an incoming link into an Intent for the matching screen, then finishes. onCreate checks
 * the login state first. A logged-in user's ACTION_VIEW link goes through processActionIntent,
 * which builds audio, podcast, playlist, search or favourite launch intents through UrlCapture. A
 * logged-out user's link goes through processActionIntentAnonymous, which stores the target on the
 * application object and opens the login screen in anonymous mode. Both parsers read only the
 * first path segment and pull ids out of it with extractId.
 */
package com.galtetro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.util.Log;
import com.galtetro.app.util.UrlCapture;

import java.util.List;

/**
 * Activity para la apertura de Urls desde Intents.
 *
 */
public class OpenUrlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session any intent action is parsed. With one, only ACTION_VIEW is parsed, and
        // for any other action the activity is not finished here.
        if(!LoginManagerImpl.getInstance(this).isUserLogged(this)){
            Intent i = processActionIntentAnonymous();
            if(i!=null) startActivity(i);
            finish();
        }else {
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Intent i = processActionIntent();
                if (i != null) startActivity(i);
                finish();
            }
        }
    }

    /**
     * Gestiona la url entrante.
     */
    public Intent processActionIntent() {
        // Only the first path segment is examined. An empty path yields null, so nothing is
        // started and onCreate just finishes.
        List<String> m = getIntent().getData().getPathSegments();
        if(m.size()>0){
            String url = m.get(0);
            Log.d("link: " + url );

            // The checks run in this order and the first match wins. The id is the text between
            // the marker and the last underscore. For "name_rf_123_1.html" that is "123". If no
            // underscore follows the id, the link is not handled.
            if(url.contains("_rf_")){ //audio
                String id = extractId(url, "_rf_");
                if (id == null) return null;
                return UrlCapture.getLaunchIntentAudio(this, id);
            } else if (url.contains("_sq_f1")){
                String id = extractId(url, "_sq_f1");
                if (id == null) return null;
                return UrlCapture.getLaunchIntentPodcast(this, id);
            } else if (url.contains("_bk_list_")){
                String id = extractId(url, "_bk_list_");
                if (id == null) return null;
                return UrlCapture.getLaunchIntentPlaylist(this,id);
            } else if (url.contains("_sb")){
                // The search tag is everything before the first underscore, with hyphens turned
                // into spaces, so "rock-music_sb_2.html" gives "rock music". Because "_sb" is
                // tested before "_ak", a segment containing both is treated as a search.
                String tag = url.substring(0, url.indexOf("_")).replace("-", " ");
                return UrlCapture.getLaunchIntentSearch(this, tag);
            } else if (url.contains("_ak")){
                String id = extractId(url, "_ak_");
                if (id == null) return null;
                id = id.replace("-", " ");
                // A value that Long.parseLong rejects is logged, and the method falls through to
                // return null.
                try {
                    return UrlCapture.getLaunchIntentFavourite(this, Long.parseLong(id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Gestiona la url entrante en caso de sesión anónima.
     */
    public Intent processActionIntentAnonymous() {
        // Uses the same matching order as processActionIntent. Here the id or tag is stored on
        // GaltetroApplication and the user is sent to the login screen with the anonymous-session
        // extra. Favourite ("_ak") links are not matched in this method and give null.
        List<String> m = getIntent().getData().getPathSegments();
        if(m.size()>0){
            String url = m.get(0);

            if(url.contains("_rf_")){ //audio
                String id = extractId(url, "_rf_");
                if (id == null) return null;
                ((GaltetroApplication)getApplicationContext()).setAudioFromLink(id);
                Intent intent = new Intent(this, LoginMainActivity.class);
                intent.putExtra(LoginMainActivity.EXTRA_ANONYMOUS_SESSION, true);
                return intent;
            } else if (url.contains("_sq_f1")){
                String id = extractId(url, "_sq_f1");
                if (id == null) return null;
                ((GaltetroApplication)getApplicationContext()).setPodcastFromLink(id);
                Intent intent = new Intent(this, LoginMainActivity.class);
                intent.putExtra(LoginMainActivity.EXTRA_ANONYMOUS_SESSION, true);
                return intent;
            } else if (url.contains("_bk_list_")){
                String id = extractId(url, "_bk_list_");
                if (id == null) return null;
                ((GaltetroApplication)getApplicationContext()).setPlayListFromLink(id);
                Intent intent = new Intent(this, LoginMainActivity.class);
                intent.putExtra(LoginMainActivity.EXTRA_ANONYMOUS_SESSION, true);
                return intent;
            } else if (url.contains("_sb")){
                String tag = url.substring(0, url.indexOf("_")).replace("-", " ");
                ((GaltetroApplication)getApplicationContext()).setSearchFromLink(tag);
                Intent intent = new Intent(this, LoginMainActivity.class);
                intent.putExtra(LoginMainActivity.EXTRA_ANONYMOUS_SESSION, true);
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns the text between the end of the first occurrence of marker and the last underscore,
     * and expects marker to occur in url. It returns null when the last underscore lies before
     * that point. For "a_rf_7.html" start is 5 but the last underscore is at 4, so the result is
     * null.
     */
    private static String extractId(String url, String marker) {
        int start = url.indexOf(marker) + marker.length();
        int end = url.lastIndexOf("_");
        return end >= start ? url.substring(start, end) : null;
    }
}
