// Stand-in for the Aduu ad SDK (cn.aduu.android): an interstitial that is never ready.
package cn.aduu.android;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context, InterstitialSize size) {
	}
	public void setInterstitialAdListener(AdListener listener) {
	}
	public void loadInterstitialAd() {
	}
	public boolean isInterstitialAdReady() {
		return false;
	}
	public void showInterstitialAd() {
	}
}
