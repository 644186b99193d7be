/*
 * Drives the mode scene end to end: launch, tap Play on the home scene and wait out the slide so
 * the mode scene runs, then check its horn toast, its coin label, the centre button's turning and
 * Back. The horn text set on the server before launch is what the toast must show.
 */
package com.soltarel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModeSceneTest {
	@Test
	public void modeSceneShowsCoinsAndHornTogglesRotationAndGoesBack() {
		TestSupport.startServer().mHorn = "Hello from the horn";
		GameActivity game = AppHost.launch();
		TestSupport.tap(game, 160, 240);
		// 1500 ms covers the home scene's slide-out, after which the running scene can be cast to
		// SceneMode.
		TestSupport.idle(1500);
		SceneMode mode = (SceneMode) Director.getInstance().getRunningScene();

		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView horn = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals("Hello from the horn", horn.getText().toString());

		// The coin label refreshes on its own schedule, so 600 ms is allowed before the new count
		// of 7 is read.
		CMainApp.mOffer.updatePoints(7);
		TestSupport.idle(600);
		assertEquals("7", mode.mLabelCoin.getText());

		// the centre button turns until tapped, then stands still until tapped again
		float r = mode.mBtnMode.getRotation();
		TestSupport.idle(500);
		assertNotEquals(r, mode.mBtnMode.getRotation(), 0.01f);
		TestSupport.tap(game, 160, 240);
		// The angle is read right after the tap, so a full second with no change shows the button
		// has stopped.
		r = mode.mBtnMode.getRotation();
		TestSupport.idle(1000);
		assertEquals(r, mode.mBtnMode.getRotation(), 0.01f);
		TestSupport.tap(game, 160, 240);
		TestSupport.idle(500);
		assertNotEquals(r, mode.mBtnMode.getRotation(), 0.01f);

		// Back from the mode scene returns to the home scene rather than leaving the app.
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		TestSupport.idle(1000);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneHome);
	}
}
