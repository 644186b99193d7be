// Stand-in for WiEngine's Button: as big as its normal-state node. A touch that starts on it
// selects it until the finger lifts; the down selector runs on the press, the up selector on the
// release, and the click selector on a release over the button.
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.utils.TargetSelector;

public class Button extends Node {
	private TargetSelector mDown, mUp, mClick;
	private boolean mSelected;

	protected Button(Node normal, Node selected, Node disabled, Node focused, TargetSelector down, TargetSelector up) {
		setContentSize(normal.getWidth(), normal.getHeight());
		mDown = down;
		mUp = up;
	}

	protected Button(Node normal, Node selected, Node disabled, Node focused, TargetSelector click) {
		setContentSize(normal.getWidth(), normal.getHeight());
		mClick = click;
	}

	protected Button(int pointer) {
	}

	public boolean isSelected() {
		return mSelected;
	}

	/** Within the scaled bounds; a button scaled to 0 has none. */
	boolean contains(WYPoint p) {
		float[] a = toScene(0, 0), b = toScene(mWidth, mHeight);
		return p.x >= Math.min(a[0], b[0]) && p.x < Math.max(a[0], b[0])
				&& p.y >= Math.min(a[1], b[1]) && p.y < Math.max(a[1], b[1]);
	}

	void press() {
		mSelected = true;
		if (mDown != null)
			mDown.invoke();
	}

	void release(boolean over) {
		mSelected = false;
		if (mUp != null)
			mUp.invoke();
		if (over && mClick != null)
			mClick.invoke();
	}
}
