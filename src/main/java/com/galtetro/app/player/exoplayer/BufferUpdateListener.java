/*
 * Callback interface through which a player reports buffering progress as an integer percent.
 */
package com.galtetro.app.player.exoplayer;

public interface BufferUpdateListener {

    void onBufferingUpdate(int percent);
}
