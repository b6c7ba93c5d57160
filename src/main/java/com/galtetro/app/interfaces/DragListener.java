/*
 * Callback pair for when a drag starts and when it stops.
 */
package com.galtetro.app.interfaces;

public interface DragListener {
    void onDragStarted();

    void onDragStopped();
}
