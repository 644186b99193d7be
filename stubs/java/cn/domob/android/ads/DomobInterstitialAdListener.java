// Stand-in for the Domob ad SDK (cn.domob.android.ads): the interstitial listener.
package cn.domob.android.ads;

public interface DomobInterstitialAdListener {
	void onInterstitialAdReady();
	void onInterstitialAdFailed(DomobAdManager.ErrorCode error);
	void onInterstitialAdPresent();
	void onInterstitialAdDismiss();
	void onInterstitialAdLeaveApplication();
	void onLandingPageOpen();
	void onLandingPageClose();
}
