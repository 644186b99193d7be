// Stand-in for WiEngine's Sequence: runs its actions one after another; each one's callback hears
// its own end.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class Sequence extends IntervalAction {
	private final IntervalAction[] mActions;
	private int mIndex;

	protected Sequence(IntervalAction[] actions) {
		super(total(actions));
		mActions = actions;
	}

	public static Sequence make(IntervalAction... actions) {
		return new Sequence(actions);
	}

	private static float total(IntervalAction[] actions) {
		float d = 0;
		for (IntervalAction a : actions)
			d += a.mDuration;
		return d;
	}

	@Override
	public void start(Node target) {
		mIndex = 0;
		mActions[0].start(target);
		super.start(target);
	}

	@Override
	protected void advance(float dt) {
		mElapsed += dt;
		while (mIndex < mActions.length) {
			IntervalAction a = mActions[mIndex];
			a.step(dt);
			if (!a.isDone())
				return;
			// the time past this action's end goes to the next one
			dt = Math.max(0, a.mElapsed - a.mDuration);
			if (++mIndex < mActions.length)
				mActions[mIndex].start(mTarget);
		}
	}

	@Override
	public boolean isDone() {
		return mIndex >= mActions.length;
	}
}
