package com.obmerel.stats;

import com.obmerel.core.common.CPluginManager;
import com.obmerel.core.idl.IStats;

/**
 * The stats plugin: makes the signed store CStats3, which reads its context from here.
 */
public class CPlugin {
	public static CPluginManager getPluginManager() {
		return CPluginManager.getInstance();
	}
	public static IStats createStats() {
		return new CStats3();
	}
}
