// Stand-in for WiEngine's Action: changes its node step by step and tells its callback when it
// starts, updates and ends.
package com.wiyun.engine.actions;

import com.wiyun.engine.BaseObject;
import com.wiyun.engine.nodes.Node;

public abstract class Action extends BaseObject {
	protected Node mTarget;
	protected Callback mCallback;
	private boolean mEnded;

	public interface Callback {
		void onStart(int actionId);

		void onStop(int actionId);

		void onUpdate(int actionId, float t);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/** Runs the action on target from its beginning. */
	public void start(Node target) {
		mTarget = target;
		mEnded = false;
		if (mCallback != null)
			mCallback.onStart(hashCode());
	}

	/** Advances by dt seconds; the step that ends the action calls onStop. */
	public void step(float dt) {
		advance(dt);
		if (!mEnded && isDone()) {
			mEnded = true;
			if (mCallback != null)
				mCallback.onStop(hashCode());
		}
	}

	protected abstract void advance(float dt);

	public abstract boolean isDone();
}
