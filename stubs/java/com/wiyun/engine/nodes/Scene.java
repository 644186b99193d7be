// Stand-in for WiEngine's Scene: the screen-sized root the Director runs.
package com.wiyun.engine.nodes;

public class Scene extends Node {
	public Scene() {
		mRelativeAnchor = false;
		Director d = Director.getInstance();
		setContentSize(d.mBaseWidth, d.mBaseHeight);
	}
}
