// Stand-in for WiEngine's Animate: shows a sprite's animation frames in turn.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.Sprite;

public class Animate extends IntervalAction {
	private final Animation mAnimation;

	protected Animate(Animation animation) {
		super(animation.getDuration());
		mAnimation = animation;
	}

	/** The game never asks for the original frame back. */
	public static Animate make(Animation animation, boolean restoreOriginalFrame) {
		return new Animate(animation);
	}

	@Override
	public void update(float t) {
		((Sprite) mTarget).setTextureRect(mAnimation.frameAt(t * mDuration));
	}
}
