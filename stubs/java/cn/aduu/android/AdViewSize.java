// Stand-in for the Aduu ad SDK (cn.aduu.android): the banner size.
package cn.aduu.android;

public class AdViewSize {
	public static final AdViewSize SIZE_320X50 = new AdViewSize();
}
