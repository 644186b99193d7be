// Stand-in for WiEngine's ResolutionIndependent: the game lays out in base-size units, so a dp
// value is already one.
package com.wiyun.engine.utils;

public class ResolutionIndependent {
	public static float resolveDp(float v) {
		return v;
	}
}
