// Stand-in for WiEngine's native-object base: memory is the garbage collector's, so autoRelease
// only hands the object back.
package com.wiyun.engine;

public class BaseObject {
	public BaseObject autoRelease() {
		return this;
	}
}
