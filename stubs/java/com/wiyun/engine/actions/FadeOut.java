// Stand-in for WiEngine's FadeOut: alpha from 255 to 0, for the children too if asked.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class FadeOut extends IntervalAction {
	private final boolean mWithChildren;

	protected FadeOut(float duration, boolean withChildren) {
		super(duration);
		mWithChildren = withChildren;
	}

	public static FadeOut make(float duration, boolean withChildren) {
		return new FadeOut(duration, withChildren);
	}

	@Override
	public void update(float t) {
		fade(mTarget, (int) (255 * (1 - t)));
	}

	private void fade(Node node, int alpha) {
		node.setAlpha(alpha);
		if (mWithChildren)
			for (Node child : node.getChildren())
				fade(child, alpha);
	}
}
