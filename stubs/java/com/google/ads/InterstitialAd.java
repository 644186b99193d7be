// Stand-in for the legacy AdMob SDK (com.google.ads): an interstitial that is never ready.
package com.google.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context, String adUnitId) {
	}
	public void setAdListener(AdListener listener) {
	}
	public void loadAd(AdRequest request) {
	}
	public boolean isReady() {
		return false;
	}
	public void show() {
	}
}
