// Stand-in Cast device (none can be had here): the one receiver the media router stand-in finds on the network.
// It holds what a receiver would: the application launched on it, the media loaded, its position and player
// state, and its volume. BaseCastManager launches and stops the application; AudioCastManager drives the media.
package com.google.android.gms.cast;

public class CastDevice {
    private final String mFriendlyName;
    private String mApplicationId;
    private MediaInfo mMedia;
    // Milliseconds from the start of the media.
    private long mPosition;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private double mVolume = 1.0;

    public CastDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /** @return false when the application was running on the device already */
    public boolean launchApplication(String applicationId) {
        boolean launched = !applicationId.equals(mApplicationId);
        mApplicationId = applicationId;
        return launched;
    }

    /** Stops the application and drops its media. */
    public void stopApplication() {
        mApplicationId = null;
        load(null, 0);
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public void load(MediaInfo media, long position) {
        mMedia = media;
        mPosition = position;
    }

    public MediaInfo getMedia() {
        return mMedia;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPlayerState(int state, int idleReason) {
        mPlayerState = state;
        mIdleReason = idleReason;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    public double getVolume() {
        return mVolume;
    }

    public void setVolume(double volume) {
        mVolume = volume;
    }
}
