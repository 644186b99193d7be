// Stand-in for the spot-ad SDK's missing class (com.cymero.spotad): a spot ad manager whose ads never arrive.
package com.cymero.spotad;

import android.content.Context;

public class SpotManager {
	private static SpotManager mInstance = null;

	public static synchronized SpotManager getInstance(Context context, String appId) {
		if (mInstance == null) mInstance = new SpotManager();
		return mInstance;
	}
	public void loadSpotAds() {
	}
	public void showSpotAds() {
	}
}
