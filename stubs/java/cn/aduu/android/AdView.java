// Stand-in for the Aduu ad SDK (cn.aduu.android): a banner view that shows nothing.
package cn.aduu.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
	public void setBannerSize(AdViewSize size) {
	}
	public void setCloseable(boolean closeable) {
	}
}
