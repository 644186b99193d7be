// Stand-in for the Aduu ad SDK (cn.aduu.android): its set-up call, which does nothing.
package cn.aduu.android;

import android.content.Context;

public class AdManager {
	public static void init(Context context, String appId, String appSecret, int interval, int a, int b, int c) {
	}
}
