// Stand-in for WiEngine's Sprite: sized by its texture or frame until auto-fit keeps a set size.
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYRect;

public class Sprite extends Node {
	private boolean mAutoFit;

	public static Sprite make(Texture2D texture) {
		Sprite s = new Sprite();
		s.setTexture(texture);
		return s;
	}

	public static Sprite make(Texture2D texture, WYRect rect) {
		Sprite s = new Sprite();
		s.setTextureRect(rect);
		return s;
	}

	/** With auto-fit the texture is stretched to the content size, which then stays. */
	public void setAutoFit(boolean autoFit) {
		mAutoFit = autoFit;
	}

	public void setTexture(Texture2D texture) {
		if (!mAutoFit)
			setContentSize(texture.getWidth(), texture.getHeight());
	}

	/** Shows this part of the texture, e.g. an animation frame. */
	public void setTextureRect(WYRect rect) {
		if (!mAutoFit)
			setContentSize(rect.width, rect.height);
	}
}
