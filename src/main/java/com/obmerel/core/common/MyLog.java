/*
 * Wraps android.util.Log info and error calls behind one static switch; printing starts on, and
 * setPrintLog turns it off or on for every caller.
 */
package com.obmerel.core.common;

import android.util.Log;

/** android.util.Log while printing is on. */
public class MyLog {
	private static boolean mPrintLog = true;

	public static void setPrintLog(boolean printLog) {
		mPrintLog = printLog;
	}
	public static void i(String tag, String msg) {
		if (mPrintLog) Log.i(tag, msg);
	}
	public static void e(String tag, String msg) {
		if (mPrintLog) Log.e(tag, msg);
	}
}
