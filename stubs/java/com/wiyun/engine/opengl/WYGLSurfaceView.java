// Stand-in for WiEngine's GL surface view: a plain View that draws nothing. It gives the Director
// its context, touches and keys, and takes the focus so that keys reach it.
package com.wiyun.engine.opengl;

import android.content.Context;
import android.view.View;

import com.wiyun.engine.nodes.Director;

public class WYGLSurfaceView extends View {
	public WYGLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		Director.getInstance().setSurfaceView(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}
}
