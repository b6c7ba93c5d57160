/*
 * Implemented by items that expose an associated Radio.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.model.Radio;

public interface Radiable {
    Radio getRadio();
}
