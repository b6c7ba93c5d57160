// Stand-in for the Cast Companion Library's VideoCastConsumerImpl (not served), written from the app's
// subclasses (GaltetroCastConsumer, MainActivity.GaltetroCastConsumer, AudioMediaRouteControllerDialog):
// a callback base class whose callbacks do nothing until overridden; BaseCastManager and AudioCastManager call them.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }
}
