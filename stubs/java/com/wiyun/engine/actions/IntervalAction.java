// Stand-in for WiEngine's IntervalAction: an action over a duration, given its progress 0..1 each
// step.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public abstract class IntervalAction extends Action {
	protected final float mDuration;
	protected float mElapsed;

	protected IntervalAction(float duration) {
		mDuration = duration;
	}

	public float getDuration() {
		return mDuration;
	}

	@Override
	public void start(Node target) {
		mElapsed = 0;
		super.start(target);
	}

	@Override
	protected void advance(float dt) {
		mElapsed += dt;
		float t = mDuration > 0 ? Math.min(1, mElapsed / mDuration) : 1;
		update(t);
		if (mCallback != null)
			mCallback.onUpdate(hashCode(), t);
	}

	@Override
	public boolean isDone() {
		return mElapsed >= mDuration;
	}

	/** Sets the node as it is at progress t. */
	public void update(float t) {
	}

	/** The same change run backwards. */
	public IntervalAction reverse() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no reverse");
	}
}
