// Stand-in for WiEngine's ScaleTo: scales the node from one scale to another.
package com.wiyun.engine.actions;

public class ScaleTo extends IntervalAction {
	private final float mFrom, mTo;

	protected ScaleTo(float duration, float from, float to) {
		super(duration);
		mFrom = from;
		mTo = to;
	}

	public static ScaleTo make(float duration, float from, float to) {
		return new ScaleTo(duration, from, to);
	}

	@Override
	public void update(float t) {
		mTarget.setScale(mFrom + (mTo - mFrom) * t);
	}

	@Override
	public IntervalAction reverse() {
		return make(mDuration, mTo, mFrom);
	}
}
