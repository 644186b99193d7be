// Stand-in for the QuMi ad SDK (com.newqm.sdkoffer): its connect call, which does nothing.
package com.newqm.sdkoffer;

import android.content.Context;

public class QuMiConnect {
	public static void ConnectQuMi(Context context, String appId, String appSecret) {
	}
}
