// Stand-in for the Guomob ad SDK (cn.guomob.android): a banner view that shows nothing.
package cn.guomob.android;

import android.content.Context;
import android.view.View;

public class GuomobAdView extends View {
	public GuomobAdView(Context context, String appId) {
		super(context);
	}
}
