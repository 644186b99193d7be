package com.welviro.coolblock1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmerel.core.common.CUtility;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.RemoteServer;

/** Shared by the tests: the remote-server stand-in, the main looper's clock, and a player's input. */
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

	/** Lets ms of the app's time pass: the engine's frames, delayed messages and the game clock. */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The game's GL view, which takes the player's touches. */
	public static View glView(Activity game) {
		return ((ViewGroup) game.findViewById(R.id.ll_content)).getChildAt(0);
	}

	/** A finger down at (x1, y1) and up at (x2, y2), in the 320x480 game units with y up, taking ms. */
	public static void swipe(Activity game, float x1, float y1, float x2, float y2, long ms) {
		View v = glView(game);
		float sx = v.getWidth() / 320f, sy = v.getHeight() / 480f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * sx, (480 - y1) * sy, 0));
		idle(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2 * sx, (480 - y2) * sy, 0));
	}

	/** A tap at (x, y) in game units, then a frame. */
	public static void tap(Activity game, float x, float y) {
		swipe(game, x, y, x, y, 50);
		idle(50);
	}

	/** A key pressed and released. */
	public static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(20);
	}

	/** A fresh server with this account, stored as the app's user: the start logs it in again. */
	public static GameActivity launchLoggedIn(String email, String pass, String nick) {
		RemoteServer server = startServer();
		server.reset();
		server.addAccount(email, CUtility.getMD5(pass), nick);
		CSocial.getInstance().trackUser(email, CUtility.getMD5(pass));
		GameActivity game = AppHost.launch();
		waitFor(CSocial.getInstance()::isLogin);
		return game;
	}

	/** The newest showing dialog of this class, or null. */
	public static <T extends Dialog> T dialog(Class<T> c) {
		T found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (c.isInstance(d) && d.isShowing())
				found = c.cast(d);
		return found;
	}

	/** Dismisses what a test leaves open: the dialogs keep their "showing" flags in statics. */
	public static void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	/** The text of the app's latest toast (DZSocialCommon's own view), or null. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
	}
}
