// Stand-in for WiEngine's Spawn: runs two actions side by side until both have ended.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class Spawn extends IntervalAction {
	private final IntervalAction mOne, mTwo;

	protected Spawn(IntervalAction one, IntervalAction two) {
		super(Math.max(one.mDuration, two.mDuration));
		mOne = one;
		mTwo = two;
	}

	public static Spawn make(IntervalAction one, IntervalAction two) {
		return new Spawn(one, two);
	}

	@Override
	public void start(Node target) {
		mOne.start(target);
		mTwo.start(target);
		super.start(target);
	}

	@Override
	protected void advance(float dt) {
		mElapsed += dt;
		if (!mOne.isDone())
			mOne.step(dt);
		if (!mTwo.isDone())
			mTwo.step(dt);
	}

	@Override
	public boolean isDone() {
		return mOne.isDone() && mTwo.isDone();
	}
}
