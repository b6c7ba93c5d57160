/*
 * Contract for the screen that hosts the sliding-up player panel: expanding, collapsing or hiding
 * it, and starting an audio by id or a radio.
 */
package com.galtetro.app.player;

import com.galtetro.app.model.Radio;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public interface PlayerContainer {
    void collapsePlayer();

    void hidePlayer();

    boolean isPanelExpanded();

    void showPlayer();

    SlidingUpPanelLayout getSlidingUpPanelLayout();

    void playAudio(long audioId);

    void playRadio(Radio radio);

    void togglePlayer();
}
