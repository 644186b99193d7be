// Stand-in for WiEngine's Layer: a screen-sized node placed by its bottom-left corner. Layers get
// touches and keys unless these are turned off; the events carry view pixels.
package com.wiyun.engine.nodes;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class Layer extends Node {
	public Layer() {
		mRelativeAnchor = false;
		mKeyEnabled = true;
		Director d = Director.getInstance();
		setContentSize(d.mBaseWidth, d.mBaseHeight);
	}

	/** No gestures are recognised; plain touches still arrive. */
	public void setGestureEnabled(boolean enabled) {
	}

	/** Nothing is drawn anyway. */
	public void setNoDraw(boolean noDraw) {
	}

	public boolean wyTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesEnded(MotionEvent event) {
		return false;
	}

	public boolean wyKeyDown(KeyEvent event) {
		return false;
	}
}
