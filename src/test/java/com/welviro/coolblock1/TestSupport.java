package com.welviro.coolblock1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.RemoteServer;

/** Shared by the tests: the remote-server stand-in and waiting for the app's answers. */
public final class TestSupport {
	private static final long TIMEOUT_MS = 10000;

	/**
	 * Starts the server stand-in if it is not running. Call it from @BeforeClass: the app sends its
	 * first request while Robolectric creates it, before @Before.
	 */
	public static RemoteServer startServer() {
		return RemoteServer.start();
	}

	/** Runs the main looper's due tasks until cond holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.nanoTime() + TIMEOUT_MS * 1000000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.nanoTime() > end) fail("condition not met within " + TIMEOUT_MS + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
