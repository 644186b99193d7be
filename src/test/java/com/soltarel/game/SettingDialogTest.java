package com.soltarel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings overlay of the home scene: music, sound and virtual-pad toggles kept across starts, the version. */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Before
	public void newProcess() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		forgetSoundManager();
	}

	/** A new process has no sound manager yet: the next start makes one from the stored settings. */
	private static void forgetSoundManager() throws Exception {
		Field f = CSndManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private boolean musicPlaying() {
		return mPlayers.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
	}

	/** Taps the gear; returns the overlay. */
	private static SettingDialog open(GameActivity game) {
		TestSupport.tap(game, 33, 96);
		for (Node n : Director.getInstance().getRunningScene().getChildren())
			if (n instanceof SettingDialog)
				return (SettingDialog) n;
		return null;
	}

	/** Whether the overlay shows the icon of that name. */
	private static boolean shows(SettingDialog dlg, String button) throws Exception {
		Field f = SettingDialog.class.getDeclaredField(button);
		f.setAccessible(true);
		return ((Node) f.get(dlg)).isVisible();
	}

	@Test
	public void togglesFlipAndAreStillSetAfterARestart() throws Exception {
		GameActivity game = AppHost.launch();
		SettingDialog dlg = open(game);
		assertTrue(shows(dlg, "mBtnMusicOn") && shows(dlg, "mBtnSoundOn") && shows(dlg, "mBtnVpadOff"));
		assertTrue(musicPlaying());
		TestSupport.tap(game, 85, 240);
		TestSupport.tap(game, 160, 240);
		TestSupport.tap(game, 235, 240);
		assertTrue(shows(dlg, "mBtnMusicOff") && shows(dlg, "mBtnSoundOff") && shows(dlg, "mBtnVpadOn"));
		assertFalse(musicPlaying());

		forgetSoundManager();
		game = AppHost.launch();
		assertFalse(musicPlaying());
		dlg = open(game);
		assertTrue(shows(dlg, "mBtnMusicOff") && shows(dlg, "mBtnSoundOff") && shows(dlg, "mBtnVpadOn"));
		assertFalse(musicPlaying());
		TestSupport.tap(game, 85, 240);
		assertTrue(shows(dlg, "mBtnMusicOn") && musicPlaying());
	}

	@Test
	public void theOverlayShowsTheVersionAndHoldsHomeUntilBack() throws Exception {
		GameActivity game = AppHost.launch();
		SceneHome home = (SceneHome) Director.getInstance().getRunningScene();
		SettingDialog dlg = open(game);
		List<String> texts = new ArrayList<String>();
		for (Node n : dlg.getChildren())
			if (n instanceof Label)
				texts.add(((Label) n).getText());
		assertTrue(texts.contains("Ver. 1"));
		// Play is not taken while the overlay is up (a spot of it clear of the overlay's buttons)
		TestSupport.tap(game, 100, 190);
		TestSupport.idle(1000);
		assertSame(home, Director.getInstance().getRunningScene());
		// Back closes the overlay (no exit tip) and stops its music; then Play is taken
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		assertFalse(home.getChildren().contains(dlg));
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(musicPlaying());
		TestSupport.tap(game, 100, 190);
		TestSupport.idle(600);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);
	}
}
