// Stand-in for WiEngine's MoveBy: moves the node by (dx, dy).
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class MoveBy extends IntervalAction {
	private final float mDx, mDy;
	private float mStartX, mStartY;

	protected MoveBy(float duration, float dx, float dy) {
		super(duration);
		mDx = dx;
		mDy = dy;
	}

	public static MoveBy make(float duration, float dx, float dy) {
		return new MoveBy(duration, dx, dy);
	}

	@Override
	public void start(Node target) {
		mStartX = target.getPositionX();
		mStartY = target.getPositionY();
		super.start(target);
	}

	@Override
	public void update(float t) {
		mTarget.setPosition(mStartX + mDx * t, mStartY + mDy * t);
	}

	@Override
	public IntervalAction reverse() {
		return make(mDuration, -mDx, -mDy);
	}
}
