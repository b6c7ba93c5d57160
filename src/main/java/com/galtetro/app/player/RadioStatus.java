/*
 * Mutable pair of a radio id and a state, posted on EventBus by RadioPlayer.changeState on every
 * change; id 0 means no radio was current.
 */
package com.galtetro.app.player;

public class RadioStatus {
	
	private long mAudioId;
	private PlayerState mState;
	
	public RadioStatus(long audioId, PlayerState state) {

		mAudioId = audioId;
		mState = state;
	}
	
	public long getAudioId() {
		return mAudioId;
	}
	public void setAudioId(long audioId) {
		mAudioId = audioId;
	}
	public PlayerState getState() {
		return mState;
	}
	public void setState(PlayerState state) {
		mState = state;
	}
	
}
