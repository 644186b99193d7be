package com.obmerel.facade;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's activities: keeps CMainApp's current activity, which ads and dialogs use.
 * It is set before the subclass builds its views, and again whenever the activity comes back.
 */
public class CBaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMainApp.setCurActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		CMainApp.setCurActivity(this);
	}
}
