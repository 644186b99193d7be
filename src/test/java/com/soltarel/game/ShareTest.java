/*
 * Taps the home screen's share button and checks that the chooser it starts wraps a send intent
 * for a JPEG in external storage, with its subject and text from the app's strings. The first
 * share copies the dz_ad.jpg asset to that file, and a later share leaves a file that is already
 * there untouched.
 */
package com.soltarel.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obmerel.core.common.CUtility;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's share button. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Taps the share button, gives the UI 50 ms, then unwraps the inner intent from the chooser
	 * the activity started.
	 */
	private static Intent share(GameActivity game) {
		TestSupport.tap(game, 270, 336);
		TestSupport.idle(50);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareCopiesTheImageOutAndOpensTheChooser() throws Exception {
		GameActivity game = AppHost.launch();
		File file = new File(CUtility.getExternalStoragePath() + "acmegames/russia/CoolBlocks.jpg");
		Intent send = share(game);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(game.getString(R.string.msg_title_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(game.getString(R.string.msg_share), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		try (InputStream in = game.getAssets().open("dz_ad.jpg")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}

		// a file already there is shared as it is
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// The file was overwritten with three bytes beforehand, so finding those same bytes
		// afterwards shows the copy is skipped when the file exists.
		share(game);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
	}
}
