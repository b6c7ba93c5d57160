// Stand-in for Play Services ads' PublisherAdRequest (not served), written from the app's caller
// (PlaylistFragment): a request built by its Builder; the app sets no targeting on it.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
