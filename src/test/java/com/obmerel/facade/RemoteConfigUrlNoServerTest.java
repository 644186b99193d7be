package com.obmerel.facade;

import static org.junit.Assert.assertEquals;

import com.obmerel.core.idl.IHttpService;
import com.welviro.coolblock1.TestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RemoteServer;

/** The URL table CMainApp fetches while it starts, when the server cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigUrlNoServerTest {
	@BeforeClass
	public static void stopServer() {
		RemoteServer.stop();
	}

	@AfterClass
	public static void restartServer() {
		TestSupport.startServer();
	}

	@Test
	public void defaultsStayWhenTheServerFails() {
		// By the time a later request to the same URL has failed, the start-up one has failed too.
		final boolean[] failed = {false};
		CMainApp.mHttpService.createHttpRequest().requestUrl("http://rcus.adhost.example/config_rcus", "", 0,
				new IHttpService.IHttpRequestEvent() {
					public void onHttpRequestSucc(String response) {
					}
					public void onHttpRequestFail(int errorCode) {
						failed[0] = true;
					}
				});
		TestSupport.waitFor(() -> failed[0]);
		assertEquals("http://social.adhost.example:8090/", CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL));
		assertEquals("http://mobile.adhost.example/app_ads", CMainApp.getRemoteConfigUrl(CMainApp.RCU_ADS));
	}
}
