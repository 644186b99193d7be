// Stand-in for Google Analytics v1 (com.google.android.apps.analytics): a tracker that sends nothing.
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
	public void trackPageView(String page) {
	}
}
