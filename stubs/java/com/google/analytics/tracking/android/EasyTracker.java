// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): a tracker that sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker mInstance = new EasyTracker();

	public static EasyTracker getInstance() {
		return mInstance;
	}
	public void activityStart(Activity activity) {
	}
	public void activityStop(Activity activity) {
	}
}
