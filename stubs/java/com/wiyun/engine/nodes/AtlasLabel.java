// Stand-in for WiEngine's AtlasLabel: text drawn from a texture by a CharMap, as wide as its
// characters' rects.
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYRect;

public class AtlasLabel extends Node {
	private CharMap mMap;

	public static AtlasLabel make(String text, Texture2D texture, CharMap map) {
		AtlasLabel l = new AtlasLabel();
		l.mMap = map;
		l.setText(text);
		return l;
	}

	/** Characters the map lacks take no room. */
	public void setText(String text) {
		float w = 0, h = 0;
		for (char c : text.toCharArray()) {
			WYRect r = mMap.mRects.get(c);
			if (r != null) {
				w += r.width;
				h = Math.max(h, r.height);
			}
		}
		setContentSize(w, h);
	}
}
