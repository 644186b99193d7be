package com.obmerel.core.common;

import com.obmerel.core.idl.ISetting;

import java.util.HashMap;

/**
 * In-memory values and objects for the life of the process; every method may be called from any
 * thread. A value read with another type than it was stored with reads as the default.
 */
public class CSetting implements ISetting {
	private final HashMap<String, Object> mValues = new HashMap<String, Object>();

	private synchronized <T> T get(String key, Class<T> type, T defaultVal) {
		Object val = mValues.get(key);
		return type.isInstance(val) ? type.cast(val) : defaultVal;
	}
	public int getValueInt(String key, int defaultVal) {
		return get(key, Integer.class, defaultVal);
	}
	public void setValueInt(String key, int val) {
		setObject(key, val);
	}
	public boolean getValueBool(String key, boolean defaultVal) {
		return get(key, Boolean.class, defaultVal);
	}
	public void setValueBool(String key, boolean val) {
		setObject(key, val);
	}
	public String getValueStr(String key, String defaultVal) {
		return get(key, String.class, defaultVal);
	}
	public void setValueStr(String key, String val) {
		setObject(key, val);
	}
	public synchronized Object getObject(String key, Object defaultVal) {
		return mValues.containsKey(key) ? mValues.get(key) : defaultVal;
	}
	public synchronized void setObject(String key, Object val) {
		mValues.put(key, val);
	}
}
