/*
 * Callback for a podcast subscribe click, with its subscribed flag.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.model.Podcast;

public interface OnSubscribeListener {
    void onClick(Podcast podcast, boolean subscribed);
}
