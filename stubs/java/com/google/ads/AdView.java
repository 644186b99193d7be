// Stand-in for the legacy AdMob SDK (com.google.ads): a banner view that shows nothing;
// every load is answered "no fill" on the main looper.
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener mListener;

	public AdView(Context context, AdSize size, String adUnitId) {
		super(context);
	}
	public void setAdListener(AdListener listener) {
		mListener = listener;
	}
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}
}
