// Stand-in for WiEngine's RotateBy: turns the node by an angle in degrees.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class RotateBy extends IntervalAction {
	private final float mAngle;
	private float mStart;

	protected RotateBy(float duration, float angle) {
		super(duration);
		mAngle = angle;
	}

	public static RotateBy make(float duration, float angle) {
		return new RotateBy(duration, angle);
	}

	@Override
	public void start(Node target) {
		mStart = target.getRotation();
		super.start(target);
	}

	@Override
	public void update(float t) {
		mTarget.setRotation(mStart + mAngle * t);
	}
}
