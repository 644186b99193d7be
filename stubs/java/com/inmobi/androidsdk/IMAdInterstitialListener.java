// Stand-in for the InMobi SDK (com.inmobi.androidsdk): the interstitial listener.
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
	void onAdRequestLoaded(IMAdInterstitial ad);
	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode error);
	void onShowAdScreen(IMAdInterstitial ad);
	void onDismissAdScreen(IMAdInterstitial ad);
	void onLeaveApplication(IMAdInterstitial ad);
}
