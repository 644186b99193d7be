// Stand-in for WiEngine's NinePatchSprite: a texture whose patch stretches to the content size.
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYRect;

public class NinePatchSprite extends Node {
	public static NinePatchSprite make(Texture2D texture, WYRect patch) {
		NinePatchSprite s = new NinePatchSprite();
		s.setContentSize(texture.getWidth(), texture.getHeight());
		return s;
	}
}
