package com.obmerel.facade;

import java.util.ArrayList;

/**
 * Config of the second banner slot (the ads config's adview_ex nodes), kept like AdLayout's.
 * A null list turns the slot off.
 */
public class AdLayoutEx {
	private static final ArrayList<AD_NODE> mAdNodes = new ArrayList<AD_NODE>();

	public static synchronized void resetConfig(final ArrayList<AD_NODE> adNodes) {
		mAdNodes.clear();
		if (null != adNodes) {
			mAdNodes.addAll(adNodes);
		}
	}
	public static synchronized void uninit() {
		mAdNodes.clear();
	}
}
