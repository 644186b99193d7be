// Stand-in for the Guomob ad SDK (cn.guomob.android): an interstitial that never shows.
package cn.guomob.android;

import android.content.Context;

public class GuomobInScreenAd {
	public GuomobInScreenAd(Context context, String appId) {
	}
	public void InScreenAd() {
	}
}
