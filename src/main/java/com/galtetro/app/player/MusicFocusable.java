package com.galtetro.app.player;

/**
 * Interface para ser implementada por todas las
 * clases que quieran gestionar el gain/loss del audio focus
 */
public interface MusicFocusable {

    /**
     * Llamado cuando this player gana el audio focus
     */
    void onGainedAudioFocus();

    /**
     * Llamado cuando se pierde el audio focus.
     *
     * @param hasToDucked true de dejar de sonar es lo normal,
     *                    false se puede seguir sonando a un volumen mas bajo.
     */
    void onLostAudioFocus(boolean hasToDucked);
}
