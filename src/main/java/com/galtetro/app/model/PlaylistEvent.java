package com.galtetro.app.model;

/**
 * Posted on the EventBus when the play list has been loaded or has been left empty.
 */
public enum PlaylistEvent {
    PLAYLIST_EMPTY, PLAYLIST_LOADED
}
