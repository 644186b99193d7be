/*
 * Shows a loading screen, then either blocks on a stored forced-update prompt or runs normal
 * startup. Normal startup loads ad and update settings from a remote config and from a cached
 * copy, then opens GameActivity for a result after a 2000 ms delay. Each step runs as a message on
 * the static mHandler, created in onCreate, so the config load queued at once runs before the
 * delayed game launch. Parsed config goes into CMainApp settings and the ad classes, and an update
 * node from the cached copy is saved to the K_FORCE_ keys, which the next onCreate checks. When
 * GameActivity returns, the activity finishes and kills its own process.
 */
package com.soltarel.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.AD_NODE;
import com.obmerel.facade.AD_NODE_EX;
import com.obmerel.facade.AdInterstitial;
import com.obmerel.facade.AdLayout;
import com.obmerel.facade.AdLayoutEx;
import com.obmerel.facade.AdPusher;
import com.obmerel.facade.CBaseActivity;
import com.obmerel.facade.CCommonDlg;
import com.obmerel.facade.CMainApp;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMainActivity extends CBaseActivity {
	protected static final String TAG = "CMainActivity";
	/**
	 * Static and reassigned in every onCreate; gotoLoadRemoteConfig checks it for null, while
	 * gotoGameHome and onActivityResult assume onCreate has already run.
	 */
	private static Handler mHandler = null;
	private static final int MSG_QUIT = 1000;
	private static final int MSG_GOTO_GAME_HOME = 1010;
	
	/**
	 * Used both as the request code for GameActivity and, in onCreate and the cancel button, as
	 * the delay in milliseconds before the game opens.
	 */
	private static final int RC_QUIT					= 2000;
	
	static {
		// Runs once when the class loads, before any onCreate, so MyLog output is off from the
		// first start of this activity.
		MyLog.setPrintLog(false);
	}

	/**
	 * mStats key holding the raw, still-encoded body of the last remote response that parsed
	 * without an exception, for the next launch to read.
	 */
	private static final String K_RESP_CONTENT_ADS		= "K_RESP_CONTENT_ADS";
	private static final int MSG_LOAD_REMOTE_CONFIG	    = 1005;
	/**
	 * Filled from mStats in onCreate or from the config's update_node; a node left by an earlier
	 * parse stays if a later response has no update_node.
	 */
	private UPDATE_NODE	mUpdateNode	= new UPDATE_NODE();
	/**
	 * Reused lists: each parse clears them before refilling, so the cached pass and a later remote
	 * pass replace the entries rather than append to them.
	 */
	ArrayList<AD_NODE> mAdviewNodes = new ArrayList<AD_NODE>();
	ArrayList<AD_NODE> mAdviewExNodes = new ArrayList<AD_NODE>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dz_loading_page);
    	mHandler = new GameHandler();
    	
    	// Example: a stored K_FORCE_UN_VERSION of 12 against version code 10 shows the update
    	// dialog and skips the config load and game launch; with nothing stored, the default 0
    	// leads to the else branch for any version code of 0 or more.
    	if( CMainApp.mStats.getValueInt(CONFIG_DATA.K_FORCE_UN_VERSION, 0) > CMainApp.getVersionCode() ) {
    		mUpdateNode.un_code = CMainApp.mStats.getValueInt(CONFIG_DATA.K_FORCE_UN_CODE, 0);
    		mUpdateNode.un_tips = CMainApp.mStats.getValueStr(CONFIG_DATA.K_FORCE_UN_TIPS, "");
    		mUpdateNode.un_link = CMainApp.mStats.getValueStr(CONFIG_DATA.K_FORCE_UN_LINK, "");
    		mUpdateNode.un_delayed = CMainApp.mStats.getValueInt(CONFIG_DATA.K_FORCE_UN_DELAYED, 0);

      		// un_version is not read here; doForceUpdate needs only the code, tips, link and
      		// delay.
      		doForceUpdate(mUpdateNode);
    	} else {
    		// Order matters: the config message is queued with no delay and the game message after
    		// 2000 ms, so the cached config is parsed before GameActivity starts.
    		gotoLoadRemoteConfig();
    		gotoGameHome(RC_QUIT);
    		doOtherInit();
    	}
    	
    	// Called on both branches, so it also runs while the update dialog blocks the rest of
    	// startup.
    	AdInterstitial.sharedInstance();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result from GameActivity, whatever its code, ends the app; the message is only
		// queued, so super runs before the quit happens.
		mHandler.sendEmptyMessage(MSG_QUIT);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doOtherInit() {
		CSndManager.make();
	}

	private void gotoGameHome(long delay) {
		mHandler.sendEmptyMessageDelayed(MSG_GOTO_GAME_HOME, delay);
	}
	
	/**
	 * Built in onCreate on the main thread, so its messages run on that thread's looper one at a
	 * time, in queue order.
	 */
	private class GameHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_QUIT: {
					CMainActivity.this.finish();
					// finish alone would leave the process alive; killing it by its own pid also
					// ends GameActivity and everything else in the process.
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
				}
				break;
				
			case MSG_GOTO_GAME_HOME:
				doGotoGameHome();
				break;
				
			case MSG_LOAD_REMOTE_CONFIG:
				doLoadRemoteConfig();
				break;
			}
		};
	}
	
	private void doGotoGameHome() {
		Intent intent = new Intent(this, GameActivity.class);
		// SINGLE_TOP keeps a second launch from stacking another GameActivity when one is already
		// on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, RC_QUIT);
	}
	
	private void gotoLoadRemoteConfig() {
		if (null != mHandler) {
			mHandler.sendEmptyMessage(MSG_LOAD_REMOTE_CONFIG);
		}
	}
	
	/**
	 * respContent is URL-decoded as GBK, passed through CUtility.fromHex, then parsed as JSON.
	 * Each absent field falls back to its CONFIG_DATA default, so an empty object {} resets the ad
	 * settings to their defaults, hands empty lists to all four resetConfig calls and leaves
	 * mUpdateNode unchanged.
	 */
	private void processRespContentAds(String respContent, boolean isLocal) {
		try {
			String content = CUtility.fromHex(URLDecoder.decode(respContent, "gbk"));
			MyLog.i(TAG, "onHttpRequestSucc, content= " + content);
			JSONObject jsonObj = new JSONObject( content );

			CMainApp.mSetting.setValueBool(
					CONFIG_DATA.K_ENABLE_GAME_PAGE_ADVIEW,
					jsonObj.optBoolean("enable_game_page_adview", CONFIG_DATA.V_ENABLE_GAME_PAGE_ADVIEW_DEFAULT));

			CMainApp.mSetting.setValueBool(
					CONFIG_DATA.K_ENABLE_RESULT_PAGE_ADVIEW,
					jsonObj.optBoolean("enable_result_page_adview", CONFIG_DATA.V_ENABLE_RESULT_PAGE_ADVIEW_DEFAULT));

			CMainApp.mSetting.setValueInt(
					CONFIG_DATA.K_ADVIEW_HIDE_TICK,
					jsonObj.optInt("adview_hide_tick", CONFIG_DATA.V_ADVIEW_HIDE_TICK_DEFAULT));

			CMainApp.mSetting.setValueInt(
					CONFIG_DATA.K_ADVIEW_HIDE_INTERVAL,
					jsonObj.optInt("adview_hide_interval", CONFIG_DATA.V_ADVIEW_HIDE_INTERVAL_DEFAULT));

			CMainApp.mSetting.setValueStr(
					CONFIG_DATA.K_ADVIEW_TIPS,
					URLDecoder.decode(jsonObj.optString("adview_tips", CONFIG_DATA.V_ADVIEW_TIPS_DEFAULT), "gbk"));


			CMainApp.mSetting.setValueBool(
					CONFIG_DATA.K_ENABLE_WELVIRO_ADS,
					jsonObj.optBoolean("enable_welviro_ads", CONFIG_DATA.V_ENABLE_WELVIRO_ADS_DEFAULT));

			CMainApp.mSetting.setValueBool(
					CONFIG_DATA.K_ENABLE_WELVIRO_JCTJ,
					jsonObj.optBoolean("enable_welviro_jctj", CONFIG_DATA.V_ENABLE_WELVIRO_JCTJ_DEFAULT));


			{
				JSONArray jsonAdNodes = jsonObj.optJSONArray(CONFIG_DATA.K_ADVIEW_NODES);
				mAdviewNodes.clear();
				if (jsonAdNodes != null) {
					for (int i = 0; i < jsonAdNodes.length(); i++) {
						// getJSONObject throws if an element is not an object; the outer catch
						// then skips every later step, including the cache write, while settings
						// already written stay in place.
						JSONObject tmpJsonObj = jsonAdNodes.getJSONObject(i);
						AD_NODE adNode = new AD_NODE();

						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_id = tmpJsonObj.optString("ad_id", "");
						adNode.ad_sec = tmpJsonObj.optString("ad_sec", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);
						adNode.ad_virtual_clickable = tmpJsonObj.optBoolean("ad_virtual_clickable", false);

						mAdviewNodes.add(adNode);
					}
				}
				
				AdLayout.resetConfig(mAdviewNodes);
			}
			
			{
				JSONArray jsonAdExNodes = jsonObj.optJSONArray(CONFIG_DATA.K_ADVIEW_EX_NODES);
				mAdviewExNodes.clear();
				if (jsonAdExNodes != null) {
					for (int i = 0; i < jsonAdExNodes.length(); i++) {
						JSONObject tmpJsonObj = jsonAdExNodes.getJSONObject(i);
						AD_NODE adNode = new AD_NODE();

						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_id = tmpJsonObj.optString("ad_id", "");
						adNode.ad_sec = tmpJsonObj.optString("ad_sec", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);
						adNode.ad_virtual_clickable = tmpJsonObj.optBoolean("ad_virtual_clickable", false);

						mAdviewExNodes.add(adNode);
					}
				}
				
				AdLayoutEx.resetConfig(mAdviewExNodes);
			}
			
			{
				ArrayList<AD_NODE_EX> adPushNodes = new ArrayList<AD_NODE_EX>();
				JSONArray jsonAdNodes = jsonObj.optJSONArray(CONFIG_DATA.K_AD_PUSH_NODES);
				adPushNodes.clear();
				if (jsonAdNodes != null) {
					for (int i = 0; i < jsonAdNodes.length(); i++) {
						JSONObject tmpJsonObj = jsonAdNodes.getJSONObject(i);
						AD_NODE_EX adNode = new AD_NODE_EX();

						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_param1 = tmpJsonObj.optString("ad_param1", "");
						adNode.ad_param2 = tmpJsonObj.optString("ad_param2", "");
						adNode.ad_param3 = tmpJsonObj.optString("ad_param3", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);

						adPushNodes.add(adNode);
					}
				}
				
				AdPusher.resetConfig(adPushNodes);
				CMainApp.mSetting.setValueBool(
						CONFIG_DATA.K_ENABLE_PUSH,
						jsonObj.optBoolean("enable_push", CONFIG_DATA.V_ENABLE_PUSH_DEFAULT));
			}
			
			{
				ArrayList<AD_NODE_EX> adNodes = new ArrayList<AD_NODE_EX>();
				// Unlike the other ad arrays, this field name is a literal with no CONFIG_DATA
				// key.
				JSONArray jsonAdNodes = jsonObj.optJSONArray("ad_interstitial_nodes");
				adNodes.clear();
				if (jsonAdNodes != null) {
					for (int i = 0; i < jsonAdNodes.length(); i++) {
						JSONObject tmpJsonObj = jsonAdNodes.getJSONObject(i);
						AD_NODE_EX adNode = new AD_NODE_EX();

						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_param1 = tmpJsonObj.optString("ad_param1", "");
						adNode.ad_param2 = tmpJsonObj.optString("ad_param2", "");
						adNode.ad_param3 = tmpJsonObj.optString("ad_param3", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);

						adNodes.add(adNode);
					}
				}
				
				AdInterstitial.resetConfig(adNodes);
			}

			{
				JSONObject jsonUpdateNode = jsonObj.optJSONObject("update_node");

				if( null != jsonUpdateNode ) {
					mUpdateNode.un_code = jsonUpdateNode.optInt("un_code", 0);
					mUpdateNode.un_tips = jsonUpdateNode.optString("un_tips", "");
					if( mUpdateNode.un_tips.length() > 0 ) {
						mUpdateNode.un_tips = URLDecoder.decode(mUpdateNode.un_tips, "gbk");
					}
					mUpdateNode.un_link = jsonUpdateNode.optString("un_link", "");
					if( mUpdateNode.un_link.length() > 0 ) {
						mUpdateNode.un_link = URLDecoder.decode(mUpdateNode.un_link, "gbk");
					}
					mUpdateNode.un_delayed = jsonUpdateNode.optInt("un_delayed", 0);
					// un_version is read only here; applyRemoteConfig compares it with the
					// installed version code.
					mUpdateNode.un_version = jsonUpdateNode.optInt("un_version", 0);
				}
			}

			MyLog.i(TAG, "The respContent has been parsed successfully");

			// Only a remote response is cached, and only after the whole parse ran without an
			// exception, so a response that fails to parse never replaces the cached copy.
			if (null != respContent && respContent.length() > 0 && !isLocal) {
				CMainApp.mStats.setValueStr(K_RESP_CONTENT_ADS, respContent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs for the cached pass even when parsing threw, using whatever mUpdateNode then holds;
		// a fresh remote response reaches the K_FORCE_ keys only once it is cached and parsed
		// again on a later launch.
		if( isLocal ) {				
			applyRemoteConfig();
		}
	}

	private void doLoadRemoteConfig() {
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("iprefix", CMainApp.getIMSIPrefix());
		ihr.addFixedParam("ipackage", CMainApp.getPackageId());
		ihr.addFixedParam("iversion", CMainApp.getVersionCode() + "");
		
		String destUriPath = CMainApp.getRemoteConfigUrl(CMainApp.RCU_ADS);
		// Success parses the body as a remote response; failure only logs, so the cached config
		// stays in effect.
		ihr.requestUrl(destUriPath, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String respContent) {
				processRespContentAds(respContent, false);
			}
			
			@Override
			public void onHttpRequestFail(int errorCode) {
				MyLog.i(TAG, "onHttpRequestFail, errorCode= " + errorCode);
			}
		});

		// The cached copy is parsed in this same message, after requestUrl returns.
		String strRespContent = CMainApp.mStats.getValueStr(K_RESP_CONTENT_ADS, "");
		if( strRespContent.length() > 0 ) {
			processRespContentAds(strRespContent, true);
		}
	}
	
	private void applyRemoteConfig() {
		// Example: un_version 12, version code 10 and un_code 2 store all five K_FORCE_ values;
		// un_code 0 or 3, or un_version 10, store nothing. Stored values are never cleared here,
		// so the prompt keeps showing until the installed version code reaches K_FORCE_UN_VERSION.
		if (mUpdateNode.un_version > CMainApp.getVersionCode()) {
			if( mUpdateNode.un_code == 1 || mUpdateNode.un_code == 2 ) {
				CMainApp.mStats.setValueInt(CONFIG_DATA.K_FORCE_UN_CODE, mUpdateNode.un_code);
				CMainApp.mStats.setValueStr(CONFIG_DATA.K_FORCE_UN_TIPS, mUpdateNode.un_tips);
				CMainApp.mStats.setValueStr(CONFIG_DATA.K_FORCE_UN_LINK, mUpdateNode.un_link);
				CMainApp.mStats.setValueInt(CONFIG_DATA.K_FORCE_UN_DELAYED, mUpdateNode.un_delayed);
				CMainApp.mStats.setValueInt(CONFIG_DATA.K_FORCE_UN_VERSION, mUpdateNode.un_version);
			}
		}
	}
	
	/**
	 * Code 2 forces the update, so cancel quits; any other code lets cancel go on with the same
	 * startup steps as the else branch of onCreate.
	 */
	private void doForceUpdate(final UPDATE_NODE updateNode) {
		final CCommonDlg dlg = new CCommonDlg(this, true, true);
		dlg.setMessage(updateNode.un_tips);
		dlg.setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opening the link waits un_delayed ms on this Handler, built on the click's
				// thread; after starting the viewer it quits the app through mHandler.
				Handler h = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(updateNode.un_link));
						CMainActivity.this.startActivity(intent);
						CMainActivity.mHandler.sendEmptyMessage(CMainActivity.MSG_QUIT);
					}
				};
				h.sendEmptyMessageDelayed(0, updateNode.un_delayed);
				
				dlg.hide();
			}
		});
		dlg.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( updateNode.un_code == 2 ) {
					mHandler.sendEmptyMessage(MSG_QUIT);
				} else {
					gotoLoadRemoteConfig();
					gotoGameHome(RC_QUIT);
					doOtherInit();
				}
				
				dlg.hide();
			}
		});
		dlg.setCancelable(false);
		
		dlg.show();
	}
}
