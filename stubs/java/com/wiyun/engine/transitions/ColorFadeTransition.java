// Stand-in for WiEngine's ColorFadeTransition: a fade through a colour, which is not drawn.
package com.wiyun.engine.transitions;

import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.types.WYColor3B;

public class ColorFadeTransition extends TransitionScene {
	protected ColorFadeTransition(Scene in) {
		super(in);
	}

	public static ColorFadeTransition make(float duration, Scene in, WYColor3B color) {
		return new ColorFadeTransition(in);
	}
}
