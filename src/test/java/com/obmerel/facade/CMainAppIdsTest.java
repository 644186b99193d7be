package com.obmerel.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obmerel.stats.CPlugin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The identifiers the app sends with its requests. */
@RunWith(RobolectricTestRunner.class)
public class CMainAppIdsTest {
	@Test
	public void deviceIdIsMadeOnceAndKept() {
		String id = CMainApp.getIMEI();
		assertFalse(id.isEmpty());
		assertEquals(id, CMainApp.getIMEI());
		// stored, so the next start (a new store on the same preferences) reads the same id
		assertEquals(id, CPlugin.createStats().getValueStr("20121109170200", ""));
	}

	@Test
	public void packageIdIsTheMd5OfThePackageName() throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest("com.welviro.coolblock1".getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), CMainApp.getPackageId());
	}
}
