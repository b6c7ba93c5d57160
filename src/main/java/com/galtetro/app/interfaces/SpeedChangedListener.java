/*
 * Callback receiving a player Action when the speed changes.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.player.Action;

public interface SpeedChangedListener {
    void onSpeedChange(Action action);
}
