package com.obmerel.core.common;

/** A sound loaded into RokonAudio's SoundPool. */
public class SoundFile {
	private final RokonAudio mAudio;
	private final int mSoundId;
	private AudioStream mAudioStream = null;

	SoundFile(RokonAudio audio, int soundId) {
		mAudio = audio;
		mSoundId = soundId;
	}
	/** Plays the sound once; the stream is kept so it can be stopped. */
	public void play() {
		int streamId = mAudio.getSoundPool().play(mSoundId, 1f, 1f, 1, 0, 1f);
		mAudioStream = streamId != 0 ? new AudioStream(streamId) : null;
	}
	/** The stream of the last play, or null if none started. */
	public AudioStream getAudioStream() {
		return mAudioStream;
	}
}
