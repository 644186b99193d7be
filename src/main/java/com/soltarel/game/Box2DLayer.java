package com.soltarel.game;

import com.wiyun.engine.nodes.Layer;

/**
 * The engine layer the game scenes' MyLayer classes extend. The game uses no physics, so a frame
 * has no world to step.
 */
public class Box2DLayer extends Layer {
	public void update(float delta) {
	}
}
