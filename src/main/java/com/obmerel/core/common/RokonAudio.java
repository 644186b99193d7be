package com.obmerel.core.common;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/** Short sounds from asset files, played through one SoundPool. */
public class RokonAudio {
	private static final String TAG = "RokonAudio";
	private final SoundPool mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

	/** Loads an asset (stored uncompressed); null if it cannot be opened. */
	public SoundFile createSoundFile(String assetPath) {
		try {
			AssetFileDescriptor afd = CPluginManager.getInstance().getMainContext().getAssets().openFd(assetPath);
			int soundId = mSoundPool.load(afd, 1);
			afd.close();
			return new SoundFile(this, soundId);
		} catch (IOException e) {
			MyLog.e(TAG, assetPath + ": " + e);
			return null;
		}
	}
	public SoundPool getSoundPool() {
		return mSoundPool;
	}
}
