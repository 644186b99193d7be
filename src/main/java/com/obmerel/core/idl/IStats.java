/*
 * Typed int, boolean and string values under string keys, each getter taking the caller's default;
 * COffer keeps the coin balance here and CSocial keeps the stored user.
 */
package com.obmerel.core.idl;

/**
 * Persistent store of the game's values, kept across starts.
 */
public interface IStats {
	public static final String IID = "com.obmerel.core.idl.IStats";

	public int getValueInt(String key, int defaultVal);
	public void setValueInt(String key, int val);
	public boolean getValueBool(String key, boolean defaultVal);
	public void setValueBool(String key, boolean val);
	public String getValueStr(String key, String defaultVal);
	public void setValueStr(String key, String val);
	public int getValueInt(String key, int defaultVal, boolean isDebug);
}
