/*
 * Starts the launcher with a stored account, checks that the loading page has not moved on at 1900
 * ms, and follows it to the game's home scene. The test also checks where the intro left the
 * background halves, then waits until the stored user is logged in again.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obmerel.core.common.CUtility;
import com.soltarel.game.SceneHome;
import com.soltarel.social.CSocial;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Node;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's loading page, then the game at its home scene, with the stored user logged in again. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@After
	public void resetServer() {
		// Clears the server after each test so the added account does not carry into the next one.
		TestSupport.startServer().reset();
	}

	@Test
	public void loadingPageLeadsToHomeAndTheStoredUserIsLoggedIn() {
		TestSupport.startServer().addAccount("ann@mail.example", CUtility.getMD5("secret"), "Ann");
		// Stores the credentials the launch then uses to log in again without any input.
		CSocial.getInstance().trackUser("ann@mail.example", CUtility.getMD5("secret"));
		CMainActivity main = AppHost.startLauncher();
		TestSupport.idle(1900);
		// At 1900 ms the loading page is still showing and the game has not been started.
		assertNull(shadowOf(main).getNextStartedActivity());
		GameActivity game = AppHost.followToGame(main);
		Node home = Director.getInstance().getRunningScene();
		assertTrue(home instanceof SceneHome);
		// the intro slid the two background halves together
		assertEquals(80f, home.getChildren().get(0).getPositionX(), 0.5f);
		assertEquals(240f, home.getChildren().get(1).getPositionX(), 0.5f);
		// The login finishes asynchronously, after the home scene is already showing.
		TestSupport.waitFor(() -> CSocial.getInstance().isLogin());
	}
}
