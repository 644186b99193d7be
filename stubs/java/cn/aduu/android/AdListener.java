// Stand-in for the Aduu ad SDK (cn.aduu.android): the interstitial listener.
package cn.aduu.android;

public interface AdListener {
	void onReceiveSuccess();
	void onReceiveFail(int error);
	void onPresentScreen();
	void onDismissScreen();
	void onAdSwitch();
}
