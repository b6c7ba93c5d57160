/*
 * Mutable holder pairing an audio id with a player state and a buffer percentage; it has the same
 * shape as RadioStatus plus the buffer field.
 */
package com.galtetro.app.player;

public class PlayerStatus {
	
	private long mAudioId;
	private PlayerState mState;
	private int mBufferPercent;
	
	/**
	 * Without an explicit value, the buffer percentage starts at 0.
	 */
	public PlayerStatus(long audioId, PlayerState state) {
		this(audioId, state, 0);
	}
	public PlayerStatus(long audioId, PlayerState state, int bufferPercent) {
		mAudioId = audioId;
		mState = state;
		mBufferPercent = bufferPercent;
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
	public int getBufferPercent() {
		return mBufferPercent;
	}
	public void setBufferPercent(int bufferPercent) {
		mBufferPercent = bufferPercent;
	}
	
}
