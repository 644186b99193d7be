// Stand-in for WiEngine's FadeTo: alpha from one value to another.
package com.wiyun.engine.actions;

public class FadeTo extends IntervalAction {
	private final int mFrom, mTo;

	protected FadeTo(float duration, int from, int to) {
		super(duration);
		mFrom = from;
		mTo = to;
	}

	public static FadeTo make(float duration, int from, int to) {
		return new FadeTo(duration, from, to);
	}

	@Override
	public void update(float t) {
		mTarget.setAlpha((int) (mFrom + (mTo - mFrom) * t));
	}

	@Override
	public IntervalAction reverse() {
		return make(mDuration, mTo, mFrom);
	}
}
