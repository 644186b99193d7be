// Stand-in for WiEngine's RepeatForever: starts its action over each time it ends.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class RepeatForever extends Action {
	private final IntervalAction mAction;

	protected RepeatForever(IntervalAction action) {
		mAction = action;
	}

	public static RepeatForever make(IntervalAction action) {
		return new RepeatForever(action);
	}

	@Override
	public void start(Node target) {
		mAction.start(target);
		super.start(target);
	}

	@Override
	protected void advance(float dt) {
		mAction.step(dt);
		if (mAction.isDone())
			mAction.start(mTarget);
	}

	@Override
	public boolean isDone() {
		return false;
	}
}
