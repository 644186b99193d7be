// Stand-in for the spot-ad SDK's missing class (com.cymero.spotad): the check of a downloaded ad file;
// no ad file is ever downloaded, so none is usable.
package com.cymero.spotad;

import android.content.Context;

final class Util {
	static boolean isUsable(Context context, String fileUrl) {
		return false;
	}
}
