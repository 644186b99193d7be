/*
 * Central Application subclass that boots the plugin framework and exposes its services, device
 * identifiers and remote-configured URLs through static methods. onCreate creates and initialises
 * CPluginManager, caches the ISetting, IStats, IHttpService and IOffer interfaces in static
 * fields, then starts an asynchronous fetch that overwrites the stored URLs. Every static accessor
 * reads those cached fields, so none of them can be used before onCreate has run. URL lookups read
 * values persisted in IStats and fall back to built-in defaults until a fetch has succeeded.
 * gotoDestroy tears the ad layouts and the plugin framework down.
 */
package com.obmerel.facade;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obmerel.core.common.CPluginManager;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.core.idl.IOffer;
import com.obmerel.core.idl.ISetting;
import com.obmerel.core.idl.IStats;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class CMainApp extends Application {
	public static final String TAG = "CMainApp";
	static {
		// Runs when the class is loaded, before onCreate, so MyLog output is off from the start;
		// android.util.Log calls in this class are unaffected.
		MyLog.setPrintLog(false);
	}
	/**
	 * Selector ids passed to getRemoteConfigUrl are consecutive from RCU_BASE+1, so RCU_ADS is
	 * 1001 and RCU_AD_INTERSTITIAL is 1011.
	 */
	private static final int RCU_BASE=1000;
	public static final int RCU_ADS=RCU_BASE+1;
	public static final int RCU_ADS_TEST=RCU_BASE+2;
	public static final int RCU_REQUEST_PUSH=RCU_BASE+3;
	public static final int RCU_MQTT=RCU_BASE+4;
	public static final int RCU_MAIN_HEADER=RCU_BASE+5;
	public static final int RCU_NOADS=RCU_BASE+6;
	public static final int RCU_RECOMMAND=RCU_BASE+7;
	public static final int RCU_SOCIAL=RCU_BASE+8;
	public static final int RCU_PAYMENT_NOTIFY_URL=RCU_BASE+9;
	public static final int RCU_PAYMENT_NOTIFY_URL_TENPAY=RCU_BASE+10;
	public static final int RCU_AD_INTERSTITIAL=RCU_BASE+11;
	
	/**
	 * Each K_ key is both the IStats storage key and the JSON field name read from the remote
	 * config response.
	 */
	private static final String K_RCU_ADS="K_RCU_ADS";
	private static final String K_RCU_ADS_TEST="K_RCU_ADS_TEST";
	private static final String K_RCU_REQUEST_PUSH="K_RCU_REQUEST_PUSH";
	private static final String K_RCU_MQTT="K_RCU_MQTT";
	private static final String K_RCU_MAIN_HEADER="K_RCU_MAIN_HEADER";
	private static final String K_RCU_NOADS="K_RCU_NOADS";
	private static final String V_RCU_NOADS_DEFAULT="http://mobile.adhost.example/app_noads";
	private static final String K_RCU_RECOMMAND="K_RCU_RECOMMAND";
	private static final String V_RCU_RECOMMAND_DEFAULT="http://mobile.adhost.example/app_recommand";
	private static final String K_RCU_SOCIAL="K_RCU_SOCIAL";
	private static final String V_RCU_SOCIAL_DEFAULT="http://social.adhost.example:8090/";
	private static final String K_RCU_PAYMENT_NOTIFY_URL="K_RCU_PAYMENT_NOTIFY_URL";
	private static final String K_RCU_PAYMENT_NOTIFY_URL_TENPAY="K_RCU_PAYMENT_NOTIFY_URL_TENPAY";
	private static final String K_RCU_AD_INTERSTITIAL="K_RCU_AD_INTERSTITIAL";
	
	/**
	 * Fixed endpoint queried by updateRemoteConfigUrl; it is not itself remotely configurable.
	 */
	private static final String V_RCU_URL="http://rcus.adhost.example/config_rcus";

	private static final String V_RCU_ADS_DEFAULT="http://mobile.adhost.example/app_ads";
	private static final String V_RCU_ADS_TEST_DEFAULT="http://mobile.adhost.example/app_ads/test";
	private static final String V_RCU_REQUEST_PUSH_DEFAULT="http://mobile.adhost.example/app_push/request_push.php";
	private static final String V_RCU_MQTT_DEFAULT="mqtt.adhost.example";
	private static final String V_RCU_MAIN_HEADER_DEFAULT="http://mobile.adhost.example/app_about/ads.html";
	private static final String V_RCU_PAYMENT_NOTIFY_URL_DEFAULT="http://social.adhost.example:8090/as/notify_url.php";
	private static final String V_RCU_PAYMENT_NOTIFY_URL_TENPAY_DEFAULT="http://social.adhost.example:8090/tp/payNotifyUrl.php"; 
	private static final String V_RCU_AD_INTERSTITIAL_DEFAULT="http://mobile.adhost.example/app_admob_interstitial";

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance must exist and be initialised before queryInterface is called, and the four
		// interfaces must be cached before updateRemoteConfigUrl, which uses mHttpService and
		// mStats.
		CPluginManager.createInstance(this);
		CPluginManager.getInstance().init();
		mSetting = (ISetting) CPluginManager.getInstance().queryInterface(ISetting.IID);
		mStats = (IStats) CPluginManager.getInstance().queryInterface(IStats.IID);
		mHttpService = (IHttpService) CPluginManager.getInstance().queryInterface(IHttpService.IID);
		mOffer = (IOffer) CPluginManager.getInstance().queryInterface(IOffer.IID);
		updateRemoteConfigUrl();
		CInitItems.updateRecommandList();
	}
	/**
	 * Unloads the two ad layouts before the plugin manager, while the services they may depend on
	 * are still available.
	 */
	public static void gotoDestroy() {
		AdLayout.uninit();
		AdLayoutEx.uninit();
		CPluginManager.getInstance().uninit();
	}
	public static GoogleAnalyticsTracker GA_TRACKER=null;
	public static void trackPageView(String pageDesc) {
		// Does nothing until GA_TRACKER is assigned elsewhere, so page tracking is optional.
		if (GA_TRACKER!=null) {
			GA_TRACKER.trackPageView(pageDesc);
		}
	}
	////////////Singleton Interfaces///////////
	public static ISetting mSetting=null;
	public static IStats mStats=null;
	public static IHttpService mHttpService=null;
	public static IOffer mOffer=null;
	////Accessor of current activity.
	public static Object getCurActivity() {
		// Stored in ISetting rather than a static field; DZSpot casts this value to Activity when
		// it builds its view, so it must be set first.
		return mSetting.getObject("K_CUR_ACTIVITY", null);
	}
	public static void setCurActivity(Object val) {
		mSetting.setObject("K_CUR_ACTIVITY", val);
	}
	public static String getIMSIPrefix() {
		// Stays "000" when there is no main context or the subscriber id is null or has three or
		// fewer characters; e.g. "abcdef" gives "abc".
		String imsi_prefix="000";
		Context cxt_main=CPluginManager.getInstance().getMainContext();
		if (cxt_main!=null) {
	    	try {
	    		TelephonyManager telManager = (TelephonyManager)cxt_main.getSystemService(Context.TELEPHONY_SERVICE);
	    		String imsi = telManager.getSubscriberId(); 
	    		if (imsi!=null && imsi.length()>3) imsi_prefix=imsi.substring(0, 3); 
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		// Only on a lookup exception is the locale consulted: a default country of cn
	    		// yields "460", otherwise "000" is kept.
	    		if (Locale.getDefault().getCountry().equalsIgnoreCase("cn")) 
	    			imsi_prefix="460";
	    	}
		}
		return imsi_prefix;
	}
	public static String getPackageId() {
		Context cxt_main=CPluginManager.getInstance().getMainContext();
		String pkg="";
		if (cxt_main!=null) {
			pkg=cxt_main.getPackageName();
		}
		// Logs the raw package name, but the caller receives only its MD5; with no main context
		// the MD5 of the empty string is returned.
		Log.i(TAG, "packageName="+pkg);
		pkg=CUtility.getMD5(pkg);
		return pkg;
	}
	public static int getVersionCode() {
		Context cxt_main=CPluginManager.getInstance().getMainContext();
		// Returns 0 when there is no main context or the package lookup fails.
		int ver=0;
		if (cxt_main!=null) {
			try {
				PackageManager pm=cxt_main.getPackageManager();
				String packageName = cxt_main.getPackageName();
				PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
				ver = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ver;
	}
	private static final String K_DEVICE_ID = "20121109170200";
	public static String getIMEI() {
		// A stored id is returned directly, so the device id is computed once and then stays
		// stable across calls.
		String devId = mStats.getValueStr(K_DEVICE_ID, "");
		if (devId.length()<=0) {
			Context cxt_main=CPluginManager.getInstance().getMainContext();
			if (cxt_main!=null) {
		    	try {
					TelephonyManager tm = (TelephonyManager) cxt_main.getSystemService(Context.TELEPHONY_SERVICE);
					devId = tm.getDeviceId();
			    } catch(Exception e) {
			    	e.printStackTrace();
			    	devId=null;
			    }
			}
			// Null from getDeviceId or from the exception path is normalised so the length check
			// below works.
			if (devId==null) devId="";
			try {
				// No device id: derive one from the Wi-Fi MAC address
				if (devId.length()<=0) {
					WifiManager wifi = (WifiManager) cxt_main.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifi.getConnectionInfo();
					devId = CUtility.getMD5(info.getMacAddress()).substring(0, 15);
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Also reached when there is no main context, since the Wi-Fi lookup then throws;
				// the id becomes the first 15 characters of a random UUID's MD5, which is
				// persisted and reused.
				devId=CUtility.getMD5(UUID.randomUUID().toString()).substring(0, 15);
			}
			mStats.setValueStr(K_DEVICE_ID, devId);
		}
		return devId;
	}
	/**
	 * An unknown selector matches no case and yields the empty string.
	 */
	public static String getRemoteConfigUrl(int rcu) {
		String rc_val="";
		switch(rcu) {
		case RCU_ADS:
			rc_val = mStats.getValueStr(K_RCU_ADS, V_RCU_ADS_DEFAULT);
			break;
		case RCU_ADS_TEST:
			rc_val = mStats.getValueStr(K_RCU_ADS_TEST, V_RCU_ADS_TEST_DEFAULT);
			break;
		case RCU_REQUEST_PUSH:
			rc_val = mStats.getValueStr(K_RCU_REQUEST_PUSH, V_RCU_REQUEST_PUSH_DEFAULT);
			break;
		case RCU_MQTT:
			rc_val = mStats.getValueStr(K_RCU_MQTT, V_RCU_MQTT_DEFAULT);
			break;
		case RCU_MAIN_HEADER:
			rc_val = mStats.getValueStr(K_RCU_MAIN_HEADER, V_RCU_MAIN_HEADER_DEFAULT);
			break;
		case RCU_NOADS:
			rc_val = mStats.getValueStr(K_RCU_NOADS, V_RCU_NOADS_DEFAULT);
			break;
		case RCU_RECOMMAND:
			rc_val = mStats.getValueStr(K_RCU_RECOMMAND, V_RCU_RECOMMAND_DEFAULT);
			break;
		case RCU_SOCIAL:
			rc_val = mStats.getValueStr(K_RCU_SOCIAL, V_RCU_SOCIAL_DEFAULT);
			break;
		case RCU_PAYMENT_NOTIFY_URL:
			rc_val = mStats.getValueStr(K_RCU_PAYMENT_NOTIFY_URL, V_RCU_PAYMENT_NOTIFY_URL_DEFAULT);
			break;
		case RCU_PAYMENT_NOTIFY_URL_TENPAY:
			rc_val = mStats.getValueStr(K_RCU_PAYMENT_NOTIFY_URL_TENPAY, V_RCU_PAYMENT_NOTIFY_URL_TENPAY_DEFAULT);
			break;
		case RCU_AD_INTERSTITIAL:
			rc_val = mStats.getValueStr(K_RCU_AD_INTERSTITIAL, V_RCU_AD_INTERSTITIAL_DEFAULT);
			break;
		}
		return rc_val;
	}
	void updateRemoteConfigUrl() {
		IHttpService.IHttpRequest ihr = mHttpService.createHttpRequest();
		// Asynchronous; results only reach IStats in the success callback, so calls to
		// getRemoteConfigUrl made earlier still return stored or default values.
		ihr.requestUrl(V_RCU_URL, "", 0,
				new IHttpService.IHttpRequestEvent() {
					@Override
					public void onHttpRequestSucc(String resp) {
						try {
							// The body is URL-decoded as GBK first, then converted with
							// CUtility.fromHex, and only the result is parsed as JSON.
							String content = CUtility.fromHex((URLDecoder.decode(resp,"gbk")));
							MyLog.i(TAG, content);
							JSONObject jsonObj = new JSONObject(content);
							// Any key absent from the response is reset to its default rather than
							// keeping a previously stored value.
							mStats.setValueStr(K_RCU_ADS, jsonObj.optString(K_RCU_ADS, V_RCU_ADS_DEFAULT));
							mStats.setValueStr(K_RCU_ADS_TEST, jsonObj.optString(K_RCU_ADS_TEST, V_RCU_ADS_TEST_DEFAULT));
							mStats.setValueStr(K_RCU_REQUEST_PUSH, jsonObj.optString(K_RCU_REQUEST_PUSH, V_RCU_REQUEST_PUSH_DEFAULT));
							mStats.setValueStr(K_RCU_MQTT, jsonObj.optString(K_RCU_MQTT, V_RCU_MQTT_DEFAULT));
							mStats.setValueStr(K_RCU_MAIN_HEADER, jsonObj.optString(K_RCU_MAIN_HEADER, V_RCU_MAIN_HEADER_DEFAULT));
							mStats.setValueStr(K_RCU_NOADS, jsonObj.optString(K_RCU_NOADS, V_RCU_NOADS_DEFAULT));
							mStats.setValueStr(K_RCU_RECOMMAND, jsonObj.optString(K_RCU_RECOMMAND, V_RCU_RECOMMAND_DEFAULT));
							mStats.setValueStr(K_RCU_SOCIAL, jsonObj.optString(K_RCU_SOCIAL, V_RCU_SOCIAL_DEFAULT));
							mStats.setValueStr(K_RCU_PAYMENT_NOTIFY_URL, jsonObj.optString(K_RCU_PAYMENT_NOTIFY_URL, V_RCU_PAYMENT_NOTIFY_URL_DEFAULT));
							mStats.setValueStr(K_RCU_PAYMENT_NOTIFY_URL_TENPAY, jsonObj.optString(K_RCU_PAYMENT_NOTIFY_URL_TENPAY, V_RCU_PAYMENT_NOTIFY_URL_TENPAY_DEFAULT));
							mStats.setValueStr(K_RCU_AD_INTERSTITIAL, jsonObj.optString(K_RCU_AD_INTERSTITIAL, V_RCU_AD_INTERSTITIAL_DEFAULT));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Failures are ignored, leaving existing values in place.
					@Override
					public void onHttpRequestFail(int errorCode) {
					}
				});
	}
	public static String getCommonResPath() {
		return "res-6e58b321-4700-4ebc-bcdb-8398c9f7ba3f/";
	}
}
