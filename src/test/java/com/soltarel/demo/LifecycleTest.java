/*
 * Tests how the game activity reacts to pause and resume, and how Back on the home scene ends it.
 * hearMusic records every MediaPlayer created, so musicPlaying can tell whether any of them is
 * running. launch goes through the loading page into the game and waits for the home intro. The
 * Back tests rely on a first-Back toast that a scene change resets, on the game's static handler
 * losing its pending ad refresh on destroy, and on the launcher ending the process when the game
 * returns its result.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import com.soltarel.game.SceneHome;
import com.soltarel.game.SceneMode;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The game going to the background and back; leaving it with Back twice on home. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	/**
	 * Every MediaPlayer the app creates, collected by the create listener set in hearMusic.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private CMainActivity mMain;

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Before
	public void hearMusic() {
		// Gives every data source a default media info, so Robolectric's shadow players accept any
		// music file the game loads.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
	}

	private ActivityController<GameActivity> launch() {
		mMain = AppHost.startLauncher();
		// 2100 ms lets the loading page start the game; the later 3000 ms lets the home scene's
		// intro finish.
		TestSupport.idle(2100);
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup();
		TestSupport.idle(3000);
		return c;
	}

	private boolean musicPlaying() {
		// True when any recorded player is in the STARTED state.
		return mPlayers.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void pauseStopsTheMusicAndTheEngineAndResumeRestartsBoth() {
		ActivityController<GameActivity> c = launch();
		assertTrue(musicPlaying());
		TestSupport.tap(c.get(), 160, 240); // Play: the home scene slides out for 0.5 s
		c.pause();
		// Pausing stops the music, and the engine stops with it, so 2 s later the 0.5 s slide has
		// still not moved off the home scene.
		assertFalse(musicPlaying());
		TestSupport.idle(2000);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneHome);
		// Resume restarts the music, and the paused slide then completes within 600 ms.
		c.resume();
		assertTrue(musicPlaying());
		TestSupport.idle(600);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);
	}

	@Test
	public void backTwiceOnHomeEndsTheGameAndTheProcess() throws Exception {
		ActivityController<GameActivity> c = launch();
		GameActivity game = c.get();
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		// The first Back only shows the exit toast and leaves the game running.
		assertEquals(game.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(game.isFinishing());
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
		// the ad refresh that reschedules itself ends with the game
		Field handler = GameActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		// mHandler is static, so it is read with a null instance; message 1003 is the pending ad
		// refresh.
		Handler h = (Handler) handler.get(null);
		assertTrue(h.hasMessages(1003));
		c.pause().stop().destroy();
		assertFalse(h.hasMessages(1003));
		// the launcher hears the game's end and ends the process
		shadowOf(mMain).receiveResult(new Intent(mMain, GameActivity.class), 0, null);
		TestSupport.idle(10);
		assertTrue(mMain.isFinishing());
		// The launcher both finishes and kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aSceneChangeForgetsTheFirstBack() {
		GameActivity game = launch().get();
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		// Play leaves the home scene, so the first Back pressed before it is no longer pending.
		TestSupport.tap(game, 160, 240);
		TestSupport.idle(600);
		TestSupport.key(game, KeyEvent.KEYCODE_BACK); // the mode scene slides back home
		TestSupport.idle(600);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneHome);
		ShadowToast.reset();
		// Back on home now shows the toast again instead of finishing, because the earlier press
		// was forgotten.
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		assertEquals(game.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(game.isFinishing());
	}
}
