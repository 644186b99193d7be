// Stand-in for the Domob ad SDK (cn.domob.android.ads): an interstitial that is never ready.
package cn.domob.android.ads;

import android.app.Activity;
import android.content.Context;

public class DomobInterstitialAd {
	public DomobInterstitialAd(Context context, String publisherId, String size) {
	}
	public void setInterstitialAdListener(DomobInterstitialAdListener listener) {
	}
	public void loadInterstitialAd() {
	}
	public boolean isInterstitialAdReady() {
		return false;
	}
	public void showInterstitialAd(Activity activity) {
	}
}
