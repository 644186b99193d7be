// Stand-in for the InMobi SDK (com.inmobi.androidsdk): the banner listener.
package com.inmobi.androidsdk;

public interface IMAdListener {
	void onAdRequestCompleted(IMAdView view);
	void onAdRequestFailed(IMAdView view, IMAdRequest.ErrorCode error);
	void onShowAdScreen(IMAdView view);
	void onDismissAdScreen(IMAdView view);
	void onLeaveApplication(IMAdView view);
}
