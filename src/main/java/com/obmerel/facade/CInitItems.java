package com.obmerel.facade;

/**
 * Start-up requests of the app.
 */
public class CInitItems {
	/** Requests the recommended-apps list; nothing in the app reads the reply. */
	public static void updateRecommandList() {
		CMainApp.mHttpService.createHttpRequest().requestUrl(CMainApp.getRemoteConfigUrl(CMainApp.RCU_RECOMMAND), "", 0, null);
	}
}
