package com.soltarel.social;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * A Toast shown for any time: it is shown again before a long toast would end, and cancelled when
 * the time is over.
 */
public class DZToast {
	private static final int RESHOW_INTERVAL = 3000; // in ms, under Toast.LENGTH_LONG

	private Toast mToast = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private long mEndTick = 0;

	private Runnable mShowTask = new Runnable() {
		@Override
		public void run() {
			long left = mEndTick - SystemClock.uptimeMillis();
			if (left <= 0) {
				mToast.cancel();
				return;
			}
			mToast.show();
			mHandler.postDelayed(this, Math.min(left, RESHOW_INTERVAL));
		}
	};

	public DZToast(Activity act) {
		mToast = new Toast(act);
		mToast.setDuration(Toast.LENGTH_LONG);
	}

	public Toast getToast() {
		return mToast;
	}

	// duration in ms
	public void show(int duration) {
		mEndTick = SystemClock.uptimeMillis() + duration;
		mShowTask.run();
	}
}
