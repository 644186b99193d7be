// Stand-in for the QuMi ad SDK (com.newqm.sdkoffer): a banner view that shows nothing.
package com.newqm.sdkoffer;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
