package com.obmerel.core.idl;

/**
 * Values and objects kept in memory for the life of the process, shared by every thread.
 */
public interface ISetting {
	public static final String IID = "com.obmerel.core.idl.ISetting";

	public int getValueInt(String key, int defaultVal);
	public void setValueInt(String key, int val);
	public boolean getValueBool(String key, boolean defaultVal);
	public void setValueBool(String key, boolean val);
	public String getValueStr(String key, String defaultVal);
	public void setValueStr(String key, String val);
	public Object getObject(String key, Object defaultVal);
	public void setObject(String key, Object val);
}
