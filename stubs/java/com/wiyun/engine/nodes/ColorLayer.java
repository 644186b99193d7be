// Stand-in for WiEngine's ColorLayer: a layer filled with one colour.
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYColor4B;

public class ColorLayer extends Layer {
	public static ColorLayer make(WYColor4B color) {
		ColorLayer l = new ColorLayer();
		l.setColor(WYColor3B.make(color.r, color.g, color.b));
		l.setAlpha(color.a);
		return l;
	}
}
