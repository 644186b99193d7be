// Stand-in for the spot-ad SDK's missing class (com.cymero.spotad): its settings, kept in a SharedPreferences file.
package com.cymero.spotad;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("spotad_prefs", Context.MODE_PRIVATE);
	}
	static int getInt(Context context, String key, int defaultVal) {
		return prefs(context).getInt(key, defaultVal);
	}
	static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}
	static void put(Context context, String key, int val) {
		prefs(context).edit().putInt(key, val).apply();
	}
	static void put(Context context, String key, boolean val) {
		prefs(context).edit().putBoolean(key, val).apply();
	}
}
