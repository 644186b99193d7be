// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): a tracker that sends nothing;
// it keeps the activities it is tracking (started and not stopped since), so that its calls can be seen.
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static final EasyTracker mInstance = new EasyTracker();
	private final List<Activity> mActivities = new ArrayList<Activity>();

	public static EasyTracker getInstance() {
		return mInstance;
	}
	public void activityStart(Activity activity) {
		mActivities.add(activity);
	}
	public void activityStop(Activity activity) {
		mActivities.remove(activity);
	}
	public List<Activity> getTrackedActivities() {
		return new ArrayList<Activity>(mActivities);
	}
}
