package com.obmerel.core.idl;

/**
 * The player's coin wallet.
 */
public interface IOffer {
	public static final String IID = "com.obmerel.core.idl.IOffer";

	public int queryPoints();
	/** Adds a signed amount to the wallet. */
	public void updatePoints(int delta);
	/** True once the wallet holds its cap. */
	public boolean isFull();
}
