// Stand-in for Play Services cast's MediaInfo (not served), written from the app's callers
// (GaltetroCastConsumer, AudioMediaRouteControllerDialog): holds what its Builder is given.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * The Builder hands out its one instance, and build checks nothing, unlike the SDK, whose build
 * throws IllegalArgumentException when the content type is empty or the stream type is invalid.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_INVALID = -1;
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    private String mContentType;
    private int mStreamType = STREAM_TYPE_INVALID;
    private MediaMetadata mMetadata;
    // Milliseconds; 0 while not known.
    private long mStreamDuration;
    private JSONObject mCustomData;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public static class Builder {
        private final MediaInfo mMediaInfo;

        public Builder(String contentId) {
            mMediaInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mMediaInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mMediaInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMediaInfo.mMetadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mMediaInfo.mStreamDuration = duration;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mMediaInfo.mCustomData = customData;
            return this;
        }

        public MediaInfo build() {
            return mMediaInfo;
        }
    }
}
