/*
 * Changes the URL table the server hands out before the app starts, then checks what CMainApp
 * stores. Served keys replace their defaults, and keys the server leaves out keep theirs, as MQTT
 * does once removed.
 */
package com.obmerel.facade;

import static org.junit.Assert.assertEquals;

import com.welviro.coolblock1.TestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RemoteServer;

/** The URL table CMainApp fetches while it starts. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigUrlTest {
	@BeforeClass
	public static void serveOtherUrls() {
		RemoteServer server = TestSupport.startServer();
		server.mUrls.put("K_RCU_SOCIAL", "http://social2.adhost.example:8090/");
		server.mUrls.put("K_RCU_ADS", "http://mobile2.adhost.example/app_ads");
		server.mUrls.remove("K_RCU_MQTT");
	}

	@AfterClass
	public static void resetServer() {
		// Restores the served table so later classes start from the defaults.
		TestSupport.startServer().reset();
	}

	@Test
	public void servedUrlsAreStoredAndMissingOnesKeepTheirDefault() {
		// The fetch runs while the app starts, so the test waits for the new value before reading
		// the others.
		TestSupport.waitFor(() -> CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL).equals("http://social2.adhost.example:8090/"));
		assertEquals("http://mobile2.adhost.example/app_ads", CMainApp.getRemoteConfigUrl(CMainApp.RCU_ADS));
		assertEquals("http://mobile.adhost.example/app_recommand", CMainApp.getRemoteConfigUrl(CMainApp.RCU_RECOMMAND));
		assertEquals("mqtt.adhost.example", CMainApp.getRemoteConfigUrl(CMainApp.RCU_MQTT));
	}
}
