package com.welviro.coolblock1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import com.soltarel.demo.CMainActivity;
import com.soltarel.demo.GameActivity;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.RemoteServer;

/**
 * The host's part of a start (README's start command): starts the remote-server stand-in, starts
 * the launcher activity as a user does, follows the GameActivity it starts, and prints what the
 * home screen shows. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/**
	 * Starts the launcher activity, as the launcher icon does, on a device whose clock shows today
	 * and whose external storage is mounted.
	 */
	public static CMainActivity startLauncher() {
		RemoteServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (SystemClock.uptimeMillis() < System.currentTimeMillis())
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		return Robolectric.buildActivity(CMainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Lets the loading page run and starts the GameActivity it asks for; returns it at the home screen. */
	public static GameActivity followToGame(CMainActivity main) {
		TestSupport.idle(2100);
		Intent next = shadowOf(main).getNextStartedActivity();
		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		TestSupport.idle(3000);
		return game;
	}

	public static GameActivity launch() {
		return followToGame(startLauncher());
	}

	@Test
	public void start() throws Exception {
		launch();
		Node scene = Director.getInstance().getRunningScene();
		System.out.println("Screen: " + scene.getClass().getSimpleName());
		for (Class<?> c = scene.getClass(); c != Node.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				if (f.get(scene) instanceof Node) {
					Node n = (Node) f.get(scene);
					String text = "";
					for (Node l : n instanceof Label ? java.util.List.of(n) : n.getChildren())
						if (l instanceof Label)
							text += " \"" + ((Label) l).getText() + "\"";
					System.out.printf("  %-15s %-9s at (%3.0f, %3.0f)%s%n", f.getName(), n.getClass().getSimpleName(),
							n.getPositionX(), n.getPositionY(), text);
				}
			}
		}
	}
}
