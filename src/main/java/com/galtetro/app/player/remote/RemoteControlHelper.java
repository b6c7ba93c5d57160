/*
 * Hands the platform RemoteControlClient inside a RemoteControlClientCompat to the AudioManager;
 * registering and unregistering through the same wrapper adds and later removes the same client
 * object.
 */
package com.galtetro.app.player.remote;

import android.media.AudioManager;

/**
 * Registers a {@link RemoteControlClientCompat} with the system audio manager.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }
}
