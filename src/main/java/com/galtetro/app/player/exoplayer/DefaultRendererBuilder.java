package com.galtetro.app.player.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Map;

/**
 * Builder that hands the Uri to the platform player as it is, with the given request headers
 * (none when null).
 */
public class DefaultRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;

    public DefaultRendererBuilder(Context context, Uri uri, Map<String, String> headers) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws Exception {
        player.setDataSource(context, uri, headers);
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
