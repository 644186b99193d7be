// Stand-in for WiEngine's Blink: hides and shows the node the given number of times, then leaves it
// as it was.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class Blink extends IntervalAction {
	private final int mTimes;
	private boolean mWasVisible;

	protected Blink(float duration, int times) {
		super(duration);
		mTimes = times;
	}

	public static Blink make(float duration, int times) {
		return new Blink(duration, times);
	}

	@Override
	public void start(Node target) {
		mWasVisible = target.isVisible();
		super.start(target);
	}

	@Override
	public void update(float t) {
		mTarget.setVisible(t >= 1 ? mWasVisible : (t * mTimes) % 1 >= 0.5f);
	}
}
