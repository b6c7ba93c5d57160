/*
 * Implemented by items that expose an associated Audio.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.model.Audio;

public interface Audiable {
    Audio getAudio();
}
