/*
 * Lifecycle, buffering, connectivity and error states that the players report.
 */
package com.galtetro.app.player;

public enum PlayerState {
	PLAYING,
	PAUSE,
	STOP,
	INITIALIZED,
	UNINITIALIZED,
	ERROR,
	PREPARED,
	COMPLETED,
	LISTEN_WIFI,
	DOWNLOAD_WIFI,
    BUFFERING,
    NO_CONNECTION,
    LINK_ERROR
}
