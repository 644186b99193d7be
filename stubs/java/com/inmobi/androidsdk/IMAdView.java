// Stand-in for the InMobi SDK (com.inmobi.androidsdk): a banner view that shows nothing;
// every load is answered "no fill" on the main looper.
package com.inmobi.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMAdView extends View {
	private IMAdListener mListener;

	public IMAdView(Context context, int adSize, String appId) {
		super(context);
	}
	public void setIMAdListener(IMAdListener listener) {
		mListener = listener;
	}
	public void loadNewAd(IMAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.NO_FILL);
			}
		});
	}
}
