package com.galtetro.app.player.remote;

/**
 * Simple interface that represents a music-focused object: something
 * that receives audio focus events from the system.
 */
public interface MusicFocusable {

    /** Signals that audio focus was gained */
    public void onGainedAudioFocus();

    /**
     * Signals that audio focus was lost.
     *
     * @param canDuck whether playback may continue at a lower volume
     */
    public void onLostAudioFocus(boolean canDuck);

}
