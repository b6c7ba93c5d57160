/*
 * Fetches an M3U playlist over HTTP with an asynchronous OkHttp call and reports the first line
 * that begins with "http" to a Callback. parse returns at once, and the callback runs later on an
 * OkHttp background thread, so callers must switch threads before touching views. A network error
 * or a non-success response produces onParserFailure. A successful body with no such line produces
 * no callback at all. isM3u only checks the URL's extension.
 */
package com.galtetro.app.util;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.BufferedSource;

public class M3uParser {

    /**
     * One client per parser instance, reused by every parse call.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    public void parse(String fileUrl, final Callback callback) {
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        mClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override public void onFailure(Request request, IOException e) {
                if(callback != null) callback.onParserFailure();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                if (response.isSuccessful()) {
                    BufferedSource source = response.body().source();
                    String line;
                    // The first line pointing to a stream is the one reported
                    while((line = source.readUtf8Line()) != null){
                        // A plain prefix check, so both http and https lines match and playlist
                        // lines starting with '#' are skipped; with a null callback the whole body
                        // is read and nothing is reported.
                        if(line.startsWith("http") && callback != null) {
                            callback.onM3uParse(line);
                            break;
                        }
                    }
                } else {
                    if (callback != null) callback.onParserFailure();
                }
                } finally {
                    // Releases the body whether a line was found, the read threw or the response
                    // was unsuccessful.
                    response.body().close();
                }
            }
        });
    }

    public static boolean isM3u(String url) {
        // Case-sensitive, so "list.M3U" returns false; a null url throws.
        return url.endsWith(".m3u") || url.endsWith(".m3u8");
    }

    public interface Callback {
        void onM3uParse(String url);
        void onParserFailure();
    }
}
