package com.obmerel.core.common;

import com.obmerel.core.idl.IOffer;
import com.obmerel.core.idl.IStats;

/**
 * The coin wallet, kept in the stats store so it lasts across starts.
 */
public class COffer implements IOffer {
	/** Coins the wallet holds when full; coin props are refused from here on. */
	public static final int MAX_POINTS = 99999;
	/** Stats key of the balance. */
	public static final String K_OFFER_POINTS = "K_OFFER_POINTS";
	private final IStats mStats;

	public COffer(IStats stats) {
		mStats = stats;
	}
	public int queryPoints() {
		return mStats.getValueInt(K_OFFER_POINTS, 0);
	}
	public synchronized void updatePoints(int delta) {
		mStats.setValueInt(K_OFFER_POINTS, queryPoints() + delta);
	}
	public boolean isFull() {
		return queryPoints() >= MAX_POINTS;
	}
}
