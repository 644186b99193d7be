// Stand-in for WiEngine's TransitionScene: holds the incoming scene, which the Director runs in its
// place.
package com.wiyun.engine.transitions;

import com.wiyun.engine.nodes.Scene;

public class TransitionScene extends Scene {
	protected TransitionScene(Scene in) {
		addChild(in);
	}
}
