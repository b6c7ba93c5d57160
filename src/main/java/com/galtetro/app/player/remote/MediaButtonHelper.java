package com.galtetro.app.player.remote;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver (MusicIntentReceiver) the one that gets the media button presses.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
