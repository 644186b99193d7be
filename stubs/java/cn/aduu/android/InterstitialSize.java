// Stand-in for the Aduu ad SDK (cn.aduu.android): the interstitial size.
package cn.aduu.android;

public class InterstitialSize {
	public static final InterstitialSize SIZE_300X250 = new InterstitialSize();
}
