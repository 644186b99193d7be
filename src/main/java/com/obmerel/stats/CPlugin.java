package com.obmerel.stats;

import com.obmerel.core.common.CPluginManager;
import com.obmerel.core.idl.IStats;

/**
 * The stats plugin: makes the signed store CStats3, which reads its context from here.
 */
public class CPlugin {
	private static CPluginManager mPluginManager = null;

	public static CPluginManager getPluginManager() {
		return mPluginManager;
	}
	public static IStats createStats(CPluginManager pluginManager) {
		mPluginManager = pluginManager;
		return new CStats3();
	}
}
