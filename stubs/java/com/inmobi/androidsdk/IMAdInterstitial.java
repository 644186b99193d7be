// Stand-in for the InMobi SDK (com.inmobi.androidsdk): an interstitial that is never ready.
package com.inmobi.androidsdk;

import android.content.Context;

public class IMAdInterstitial {
	public enum State { INIT, READY }

	public IMAdInterstitial(Context context, String appId) {
	}
	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
	}
	public void loadNewAd() {
	}
	public State getState() {
		return State.INIT;
	}
	public void show() {
	}
}
