package com.soltarel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play on the home scene slides its two halves out, then the mode scene comes. */
@RunWith(RobolectricTestRunner.class)
public class HomeSceneTest {
	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Test
	public void playSlidesTheHomeSceneOutThenShowsTheModeScene() {
		GameActivity game = AppHost.launch();
		SceneHome home = (SceneHome) Director.getInstance().getRunningScene();
		TestSupport.tap(game, 160, 240);
		TestSupport.idle(150);
		assertSame(home, Director.getInstance().getRunningScene());
		// half-way: each half has moved about 80 of its 160 outwards
		assertEquals(0f, home.mBgLeft.getPositionX(), 20f);
		assertEquals(320f, home.mBgRight.getPositionX(), 20f);
		TestSupport.idle(350);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);
	}
}
