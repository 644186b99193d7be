package com.obmerel.core.common;

/** A playing stream of a SoundPool. */
public class AudioStream {
	private final int mId;

	AudioStream(int id) {
		mId = id;
	}
	public int getId() {
		return mId;
	}
}
