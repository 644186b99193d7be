// Stand-in for WiEngine's CharMap: where each character sits in an atlas texture.
package com.wiyun.engine.nodes;

import com.wiyun.engine.BaseObject;
import com.wiyun.engine.types.WYRect;

import java.util.HashMap;

public class CharMap extends BaseObject {
	final HashMap<Character, WYRect> mRects = new HashMap<Character, WYRect>();

	public static CharMap make() {
		return new CharMap();
	}

	public void mapChar(WYRect rect, char c) {
		mRects.put(c, rect);
	}
}
