// Stand-in for WiEngine's Shake: jolts the node up to range units each way, then puts it back.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

import java.util.Random;

public class Shake extends IntervalAction {
	private static final Random RANDOM = new Random();
	private final float mRange;
	private float mStartX, mStartY;

	protected Shake(float duration, float range) {
		super(duration);
		mRange = range;
	}

	public static Shake make(float duration, float range) {
		return new Shake(duration, range);
	}

	@Override
	public void start(Node target) {
		mStartX = target.getPositionX();
		mStartY = target.getPositionY();
		super.start(target);
	}

	@Override
	public void update(float t) {
		if (t >= 1)
			mTarget.setPosition(mStartX, mStartY);
		else
			mTarget.setPosition(mStartX + jolt(), mStartY + jolt());
	}

	private float jolt() {
		return (RANDOM.nextFloat() * 2 - 1) * mRange;
	}
}
