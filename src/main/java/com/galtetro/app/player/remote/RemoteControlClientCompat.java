package com.galtetro.app.player.remote;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the platform {@link RemoteControlClient} that shows the playing track on the lock screen
 * and other remote controls.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * Edits the metadata shown by the remote controls; nothing changes until
     * {@link MetadataEditorCompat#apply()}.
     *
     * @param startEmpty true to drop the metadata set before
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * @param state one of the RemoteControlClient.PLAYSTATE_* values
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* values or'ed together
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public RemoteControlClient getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }

    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        /**
         * @param key a MediaMetadataRetriever.METADATA_KEY_* text key
         */
        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        /**
         * @param key RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK
         */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
