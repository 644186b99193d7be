// Stand-in for the Domob ad SDK (cn.domob.android.ads): the holder of its error codes.
package cn.domob.android.ads;

public class DomobAdManager {
	public enum ErrorCode { }
}
