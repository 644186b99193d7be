/*
 * Plays one asset track through a single static MediaPlayer, replacing whatever played before;
 * play and stop share the class lock, so they never interleave.
 */
package com.obmerel.core.common;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/** Background music from an asset file; one track at a time. */
public class RokonMusic {
	private static final String TAG = "RokonMusic";
	private static MediaPlayer mPlayer = null;

	public static synchronized void play(String assetPath, boolean loop) {
		stop();
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = CPluginManager.getInstance().getMainContext().getAssets().openFd(assetPath);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setLooping(loop);
			mp.prepare();
			mp.start();
			// The player is stored only after start succeeds; on any failure the new player is
			// released and nothing plays, since stop already cleared the old one.
			mPlayer = mp;
		} catch (Exception e) {
			MyLog.e(TAG, assetPath + ": " + e);
			mp.release();
		}
	}
	public static synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
