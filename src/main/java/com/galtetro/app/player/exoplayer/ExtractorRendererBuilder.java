/*
 * Gives DemoPlayer its source: prepare calls buildRenderers on each load, which sets the Uri as
 * data source with a header map holding only the User-Agent, and getUri returns the same Uri.
 */
package com.galtetro.app.player.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder that loads the Uri sending the app's own User-Agent.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws Exception {
        // A new map on each call, so headers never carry over between prepares.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        player.setDataSource(context, uri, headers);
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
