/*
 * Launches the game and checks that sound effects load and replay and that the looping music
 * follows the music and sound settings. It reads CSndManager's sound map by reflection and watches
 * the media players the shadow player reports as created. Before each test, the setup registers
 * the music asset with the shadow player, records each new player in order, and switches both
 * flags on, since they are statics shared by the tests. The last recorded player is taken to be
 * the music. A change in the click effect's AudioStream after a tap is taken as the sign that the
 * effect played.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.obmerel.core.common.AudioStream;
import com.obmerel.core.common.SoundFile;
import com.obmerel.facade.CMainApp;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.TestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** CSndManager's effects and music from the assets, and the sound and music settings. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
	/**
	 * The effect that the taps at 33,96 and 235,240 are expected to play.
	 */
	private static final String CLICK = "sounds/snd_choose_main_level.ogg";
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	/** Robolectric's player plays only media it knows: it knows the music asset, by its place in the package. */
	@Before
	public void knowTheMusicAndTurnSoundsOn() throws Exception {
		// Gives each asset file descriptor a key built from its start offset, so the DataSource
		// the app opens for the music matches the one registered below only when both start at the
		// same offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/music_bg.mp3")) {
			// MediaInfo gives a duration of 60000 ms and a preparation delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset at " + afd.getStartOffset()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// Keeps every player created during the test in creation order; music() relies on the
		// music player being the latest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		// the settings a new player has; CSndManager keeps them in statics, shared by this class's tests
		CSndManager.setMusicFlag(true);
		CSndManager.setSoundFlag(true);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, SoundFile> sounds() throws Exception {
		// Reads the private mSounds map of the instance make() returns; the tests read it again
		// after each step instead of keeping it.
		Field f = CSndManager.class.getDeclaredField("mSounds");
		f.setAccessible(true);
		return (Map<String, SoundFile>) f.get(CSndManager.make());
	}

	private MediaPlayer music() {
		// With no player created yet, get(-1) throws IndexOutOfBoundsException.
		return mPlayers.get(mPlayers.size() - 1);
	}

	@Test
	public void effectsLoadFromTheAssetsAndPlayAndTheMusicLoops() throws Exception {
		GameActivity game = AppHost.launch();
		// 21 effects are expected, none of them left null.
		assertEquals(21, sounds().size());
		assertFalse(sounds().containsValue(null));
		assertTrue(music().isPlaying());
		assertTrue(music().isLooping());

		AudioStream before = sounds().get(CLICK).getAudioStream();
		TestSupport.tap(game, 33, 96);
		assertNotNull(sounds().get(CLICK).getAudioStream());
		// A played effect gets a new AudioStream, so a different non-null stream after the tap
		// shows the click played.
		assertNotSame(before, sounds().get(CLICK).getAudioStream());
	}

	@Test
	public void musicAndSoundTurnedOffInTheSettingsStayOffAndAreKept() throws Exception {
		GameActivity game = AppHost.launch();
		TestSupport.tap(game, 33, 96);
		MediaPlayer music = music();
		assertTrue(music.isPlaying());

		TestSupport.tap(game, 85, 240);
		// Turning music off releases the player (State.END) rather than only pausing it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		TestSupport.tap(game, 160, 240);
		// The defaults of true make a missing settings key fail these checks, not pass them.
		assertFalse(CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true));
		assertFalse(CMainApp.mStats.getValueBool("K_SETTING_SOUND", true));

		// a click with the sound off plays nothing
		AudioStream last = sounds().get(CLICK).getAudioStream();
		TestSupport.tap(game, 235, 240);
		// The same stream object as before the tap shows nothing was played.
		assertSame(last, sounds().get(CLICK).getAudioStream());
		// the settings' music does not start again
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		TestSupport.tap(game, 33, 96);
		// The latest player is still the released one, so no new music player was made after Back
		// and the tap.
		assertSame(music, music());
	}
}
