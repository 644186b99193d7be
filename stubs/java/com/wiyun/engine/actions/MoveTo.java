// Stand-in for WiEngine's MoveTo: moves the node from (x1, y1) to (x2, y2).
package com.wiyun.engine.actions;

public class MoveTo extends IntervalAction {
	private final float mX1, mY1, mX2, mY2;

	protected MoveTo(float duration, float x1, float y1, float x2, float y2) {
		super(duration);
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
	}

	public static MoveTo make(float duration, float x1, float y1, float x2, float y2) {
		return new MoveTo(duration, x1, y1, x2, y2);
	}

	@Override
	public void update(float t) {
		mTarget.setPosition(mX1 + (mX2 - mX1) * t, mY1 + (mY2 - mY1) * t);
	}
}
