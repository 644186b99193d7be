/*
 * Shows full-screen interstitial ads from several ad SDKs through one shared instance, choosing
 * among the configured networks by weight. resetConfig passes each AD_NODE_EX to doPrepareAd,
 * which builds or reuses one SDK object per ad_type in mAds, starts its load and appends the node
 * to mAdNodes. resetConfig then sizes a weighted cycle of MAX_REQUEST_INDEX positions and starts
 * the cursor at a random point. showAd walks that cycle with requestPreparedAdNode and posts
 * doShowAd to the current activity's UI thread. When the chosen network has nothing loaded,
 * doShowAd falls back to showAdPlus, which uses the last dooziiad settings stored by doPrepareAd.
 */
package com.obmerel.facade;

import android.app.Activity;

import cn.aduu.android.AdManager;
import cn.aduu.android.InterstitialSize;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobInterstitialAd;
import cn.domob.android.ads.DomobInterstitialAdListener;
import cn.guomob.android.GuomobInScreenAd;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.cymero.spotad.SpotManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AdInterstitial {
	
	/**
	 * Group value that showAd(String) compares against a node's ad_param3.
	 */
	public static final String GROUP_ID_IN_WINDOW = "1";
	
	/**
	 * A null group turns off the ad_param3 filter, so any prepared node can be picked.
	 */
	private static final String GROUP_ID_NORMAL = null;
	
	private static AdInterstitial mInstance = null;
	/**
	 * Holds only the nodes whose SDK object was built, in configuration order; the slot for the
	 * cursor is REQUEST_INDEX % size.
	 */
	private static ArrayList<AD_NODE_EX> mAdNodes = new ArrayList<AD_NODE_EX>();
	/**
	 * REQUEST_INDEX is the cursor into the weighted cycle. MAX_REQUEST_INDEX is the node count
	 * times the largest weight, and 0 means no ad can be picked.
	 */
	private static	int REQUEST_INDEX = 0,MAX_REQUEST_INDEX = 0;
	
	/**
	 * Last dooziiad ad_param1 and ad_param2, reused by showAdPlus; an empty first value turns the
	 * fallback off.
	 */
	private static String S_AD_PLUS_PARAM1 = "",S_AD_PLUS_PARAM2 = "";
	
	/**
	 * 按广告类型缓存的广告实例
	 */
	private HashMap<String,Object> mAds = new HashMap<String,Object>();
	
	/**
	 * A null list only zeroes MAX_REQUEST_INDEX, which leaves mAdNodes in place but makes
	 * requestPreparedAdNode return null. mAds is never cleared, so an SDK object from an earlier
	 * call is reused for the same ad_type.
	 */
	public static void resetConfig(ArrayList<AD_NODE_EX> list) {
		
		if (list!=null) {
			
			if (mAdNodes!=null) {
				mAdNodes.clear();
			}else {
				mAdNodes = new ArrayList<AD_NODE_EX>();
			}
			
			for (int i = 0; i < list.size(); i++) {
				// Nodes of an unknown type, or whose SDK classes are missing, are not added, so
				// mAdNodes can end up shorter than list.
				sharedInstance().doPrepareAd(list.get(i));
			}
			
			int maxWeightAd = 0;
			for (int i = 0; i < mAdNodes.size(); i++) {
				if (mAdNodes.get(i).ad_weight>maxWeightAd) {
					maxWeightAd = mAdNodes.get(i).ad_weight;
				}
			}
			// Each node gets maxWeight rounds of slots, and a node of weight w is eligible only in
			// the first w rounds; weights 3 and 1 give 2*3 = 6.
			MAX_REQUEST_INDEX = mAdNodes.size()*maxWeightAd; 

			if (MAX_REQUEST_INDEX>0) {
				Random r = new Random(); 
				// A random start varies the first picks between runs instead of always starting at
				// slot 0.
				REQUEST_INDEX = r.nextInt(MAX_REQUEST_INDEX);
			}
		}else{
			MAX_REQUEST_INDEX = 0;
		}

	}
	/**
	 * 按权重轮询选出一个已准备好的广告，groupId 不为空时只选该组的广告
	 * @return [AD_NODE_EX]
	 */
	private static AD_NODE_EX requestPreparedAdNode(String groupId) {
		if (mAdNodes==null||mAdNodes.isEmpty()||MAX_REQUEST_INDEX<=0) {
			return null;
		}
		// Slot and round come from the cursor: with two nodes, REQUEST_INDEX 3 gives i = 1 and r =
		// 1.
		int i = REQUEST_INDEX%mAdNodes.size();
		int r = REQUEST_INDEX/mAdNodes.size();
		AD_NODE_EX ret = null;
		int ii = 0;
		// The next pick may lie past the end of the cycle, after the wrap to slot 0, so the walk
		// may take up to two cycles of slots.
		final int steps = 2*MAX_REQUEST_INDEX+2;
		for (ii=0; ii < steps; ii++) {
			// Trace with weights A=3 and B=1 (MAX 6): cursor 0 to 5 picks A, B, A, skips B (1>1
			// fails), picks A, skips B. At 6 and 7 nothing qualifies, and once the cursor is past
			// 6 it resets to 0, so A is picked three times for each B.
			if (mAdNodes.get(i).ad_weight>r) {
				ret = mAdNodes.get(i);
				// An eligible node of another group is skipped by advancing the cursor, so group
				// requests use up positions of the shared cycle.
				if (groupId!=null&&!groupId.equals(ret.ad_param3)) {
					ret = null;
					REQUEST_INDEX++;
					i = REQUEST_INDEX%mAdNodes.size();
					r = REQUEST_INDEX/mAdNodes.size();
				}else{
					break;
				}
			}
			else if (REQUEST_INDEX>MAX_REQUEST_INDEX) {
				REQUEST_INDEX = 0;
				i = 0;
				r = 0;
			}
			else {
				REQUEST_INDEX++;
				i = REQUEST_INDEX%mAdNodes.size();
				r = REQUEST_INDEX/mAdNodes.size();
			}
		}
		
		// ii stays below steps only when the loop broke on a pick. Advancing past that slot makes
		// the next call start at the following one.
		if (ii<steps) {
			REQUEST_INDEX++;
		}
		
		// Null when nothing qualifies within the step limit, for example when no node carries the
		// requested group.
		return ret;
	}
	
	/**
	 * Created lazily on first use; resetConfig also goes through here, so preparing ads creates
	 * the instance.
	 */
	public static AdInterstitial sharedInstance() {
		if (mInstance==null) {
			mInstance = new AdInterstitial();
		}
		return mInstance;
	}
	
	public void showAd(){
		showAd(GROUP_ID_NORMAL);
	}

	/**
	 * Nothing is shown when no node is picked, the node's ad_param1 is empty, or there is no
	 * current activity. A successful pick still moves the cursor.
	 */
	public void showAd(final String groupId){
		final AD_NODE_EX adNode = requestPreparedAdNode(groupId);
		if (adNode!=null&&adNode.ad_param1.length()>0) {
			Activity act = (Activity)CMainApp.getCurActivity();
			if (act!=null) {
				// The SDK show and load calls in doShowAd run on the current activity's UI thread.
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						doShowAd(adNode,groupId);
					}
				});
			}
		}
	}

	/**
	 * A null node or an empty ad_type is ignored, and ad_type is matched case-insensitively. Each
	 * known type builds its object in mAds once and reuses it afterwards. The node joins mAdNodes
	 * only after the SDK calls return.
	 */
	private void doPrepareAd(AD_NODE_EX adNode){
		
		if (adNode==null|| adNode.ad_type.length()<=0) {
			return;
		}
		final Activity act = (Activity)CMainApp.getCurActivity();
		if(adNode.ad_type.equalsIgnoreCase("admob")){
			/**
			 * admob 的插屏是用ad_param1配置为广告的id
			 */
			try {
				com.google.ads.InterstitialAd ad;
				if (!mAds.containsKey(adNode.ad_type)) {
					ad = new com.google.ads.InterstitialAd(act, adNode.ad_param1);
				}else {
					ad = (com.google.ads.InterstitialAd)mAds.get(adNode.ad_type);					
				}
				
				final com.google.ads.InterstitialAd fad;
				fad = ad;
				// Reloading on dismiss keeps the next ad loading as soon as one is closed.
				fad.setAdListener(new AdListener() {
					
					@Override
					public void onReceiveAd(Ad arg0) {
						
					}
					
					@Override
					public void onPresentScreen(Ad arg0) {
						
					}
					
					@Override
					public void onLeaveApplication(Ad arg0) {
						
					}
					
					@Override
					public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
						
					}
					
					@Override
					public void onDismissScreen(Ad arg0) {
						fad.loadAd(new AdRequest());
					}
				});
				fad.loadAd(new AdRequest());
				
				mAds.put(adNode.ad_type, ad);
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
			
		}else if(adNode.ad_type.equalsIgnoreCase("inmobi")){
			try {
				IMAdInterstitial ad;
				if (!mAds.containsKey(adNode.ad_type)) {
					ad = new IMAdInterstitial(act, adNode.ad_param1);
				}else{
					ad = (IMAdInterstitial)mAds.get(adNode.ad_type);
				}
				
				final IMAdInterstitial fad = ad;
				fad.setIMAdInterstitialListener(new IMAdInterstitialListener() {
					@Override
					public void onAdRequestLoaded(IMAdInterstitial arg0) {
						
					}
					
					@Override
					public void onAdRequestFailed(IMAdInterstitial arg0, IMAdRequest.ErrorCode arg1) {
						
					}
					
					@Override
					public void onShowAdScreen(IMAdInterstitial arg0) {
						
					}
					
					@Override
					public void onLeaveApplication(IMAdInterstitial arg0) {
						
					}
					
					@Override
					public void onDismissAdScreen(IMAdInterstitial arg0) {
						fad.loadNewAd();
					}
				});
				fad.loadNewAd();
				
				mAds.put(adNode.ad_type, ad);
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("domob")){
			try {
				DomobInterstitialAd ad;
				if (!mAds.containsKey(adNode.ad_type)) {
					ad = new  DomobInterstitialAd(act, adNode.ad_param1,"300x250");
				}else {
					ad = (DomobInterstitialAd)mAds.get(adNode.ad_type);					
				}
				
				final DomobInterstitialAd fad = ad;
				fad.setInterstitialAdListener(new DomobInterstitialAdListener() {
					
					@Override
					public void onInterstitialAdReady() {
						
					}
					
					@Override
					public void onInterstitialAdPresent() {
						
					}
					
					@Override
					public void onInterstitialAdLeaveApplication() {
						
					}
					
					@Override
					public void onInterstitialAdFailed(
							DomobAdManager.ErrorCode arg0) {
						
					}
					
					@Override
					public void onInterstitialAdDismiss() {
						fad.loadInterstitialAd();
					}
					
					@Override
					public void onLandingPageOpen() {
						
					}
					
					@Override
					public void onLandingPageClose() {
						
					}
				});
				fad.loadInterstitialAd();
				
				mAds.put(adNode.ad_type, ad);
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("aduu")){
			
			/**
			 * ad_param1	aduuID
			 * ad_param2	aduuKey
			 */
			try {
				// aduu is initialised on every preparation, including when the cached object is
				// reused.
				AdManager.init(act, adNode.ad_param1, adNode.ad_param2, 30, 0, 0, 0);
				cn.aduu.android.InterstitialAd ad;
				
				if (!mAds.containsKey(adNode.ad_type)) {
					ad = new cn.aduu.android.InterstitialAd(act, InterstitialSize.SIZE_300X250);
				}else {
					ad = (cn.aduu.android.InterstitialAd)mAds.get(adNode.ad_type);
				}
				final cn.aduu.android.InterstitialAd fad = ad;
				fad.setInterstitialAdListener(new cn.aduu.android.AdListener() {
					
					
					@Override
					public void onReceiveSuccess() {
						
					}
					
					@Override
					public void onReceiveFail(int arg0) {
						
					}
					
					@Override
					public void onPresentScreen() {
						
					}
					
					@Override
					public void onDismissScreen() {
						fad.loadInterstitialAd();
					}
					
					@Override
					public void onAdSwitch() {
						
					}
				});
				fad.loadInterstitialAd();
				
				mAds.put(adNode.ad_type, ad);
				
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e ) {
				e.printStackTrace();
			}

		}else if(adNode.ad_type.equalsIgnoreCase("guomob")){
			try {
				GuomobInScreenAd ad;
				if (!mAds.containsKey(adNode.ad_type)) {
					ad = new GuomobInScreenAd(act, adNode.ad_param1);
				}else {
					ad = (GuomobInScreenAd)mAds.get(adNode.ad_type);
				}
				
				mAds.put(adNode.ad_type, ad);
				
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("daoyoudao")){
			try {
				SpotManager ad;
				if (!mAds.containsKey(adNode.ad_type)) {
					// Loading starts only when the manager is first created; a later reset reuses
					// it without calling loadSpotAds again.
					ad = SpotManager.getInstance(act, adNode.ad_param1);
					ad.loadSpotAds();
					mAds.put(adNode.ad_type, ad);
				}
				
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("dooziiad")){
			
			try {
				// Stored for showAdPlus, the fallback that every network uses when it has no ad
				// ready.
				S_AD_PLUS_PARAM1 = adNode.ad_param1;
				S_AD_PLUS_PARAM2 = adNode.ad_param2;
				
				DZSpot ad;
				if (!mAds.containsKey(adNode.ad_type)) {
					// ad_param2 为 "宽;高"
					String[]s = adNode.ad_param2.split(";");
					// Both parts must parse as integers. "320;480" gives a 320 by 480 spot, while
					// a missing part or a non-positive value uses the default size.
					if (s!=null&&s.length>=2&&(Integer.valueOf(s[0]))>0&&(Integer.valueOf(s[1])>0)) {
						ad = new DZSpot(act,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, Integer.valueOf(s[0]), Integer.valueOf(s[1]));
					}else{
						ad = new DZSpot(act,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					}
				}else{
					ad = (DZSpot)mAds.get(adNode.ad_type);
				}
				ad.setAdListener(new DZSpot.DZSpotListener() {
					
					@Override
					public void onReceiveAd(DZSpot readySpot) {
						
					}
					
					@Override
					public void onDismissScreen(DZSpot readySpot) {
						readySpot.loadAd();
					}
				});
				ad.loadAd(adNode.ad_param1);
				mAds.put(adNode.ad_type, ad);
				
				mAdNodes.add(adNode);
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}
	}
	private void doShowAd(AD_NODE_EX adNode,String groupId){
		// Returns early when the node's SDK object was never cached, for example after its classes
		// were missing.
		if (adNode==null||adNode.ad_type.length()<=0||!mAds.containsKey(adNode.ad_type)||mAds.get(adNode.ad_type)==null) {
			return;
		}

		final Activity act = (Activity)CMainApp.getCurActivity();
		if(adNode.ad_type.equalsIgnoreCase("admob")){
			try {
				com.google.ads.InterstitialAd ad = (com.google.ads.InterstitialAd)mAds.get(adNode.ad_type);
				// When the ad is not ready, the fallback is shown now and a new load starts, so a
				// later call can show this network.
				if (ad.isReady()) {
					ad.show();
				}else{
					showAdPlus();
					
					ad.loadAd(new AdRequest());
				}
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("inmobi")){
			try {
				IMAdInterstitial ad = (IMAdInterstitial)mAds.get(adNode.ad_type);			
				if (ad.getState()==IMAdInterstitial.State.READY) {
					ad.show();
				}else {
					showAdPlus();
					
					ad.loadNewAd();
				}
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
			
		}else if(adNode.ad_type.equalsIgnoreCase("domob")){

			try {
				
				DomobInterstitialAd ad = (DomobInterstitialAd)mAds.get(adNode.ad_type);
				if (ad.isInterstitialAdReady()) {
					ad.showInterstitialAd(act);
				}else {
					showAdPlus();
					
					ad.loadInterstitialAd();
				}
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("aduu")){

			try {
				cn.aduu.android.InterstitialAd ad = (cn.aduu.android.InterstitialAd)mAds.get(adNode.ad_type);
				if (ad.isInterstitialAdReady()) {
					ad.showInterstitialAd();
				}else {
					showAdPlus();
					
					ad.loadInterstitialAd();
				}
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("guomob")){
			try{
				
				GuomobInScreenAd ad = (GuomobInScreenAd)mAds.get(adNode.ad_type);
				
				// guomob and daoyoudao have no readiness check; their fallback runs only when the
				// SDK classes are missing.
				ad.InScreenAd();
			}catch(NoClassDefFoundError e){
				e.printStackTrace();
				
				showAdPlus();
			}
		}else if(adNode.ad_type.equalsIgnoreCase("daoyoudao")){
			try{
				SpotManager ad = (SpotManager)mAds.get(adNode.ad_type);
				ad.showSpotAds();
			}catch(NoClassDefFoundError e){
				e.printStackTrace();
				showAdPlus();
				
			}
		}else if(adNode.ad_type.equalsIgnoreCase("dooziiad")){
			
			try {
				DZSpot ad = (DZSpot)mAds.get(adNode.ad_type);
				if (ad.isReady()) {
					ad.show();
				}else{
					showAdPlus();
					
					ad.loadAd(adNode.ad_param1);
				}
			}catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * 备用插屏：新建一个 DZSpot，加载完成后立即显示
	 */
	private void showAdPlus(){
		
		// Runs only after a dooziiad node has been prepared. Each call builds a new DZSpot, sized
		// from S_AD_PLUS_PARAM2 in the same way as in doPrepareAd.
		if (S_AD_PLUS_PARAM1.length()>0) {
			final Activity act = (Activity)CMainApp.getCurActivity();
			DZSpot ad;
			String[]s = S_AD_PLUS_PARAM2.split(";");
			if (s!=null&&s.length>=2&&(Integer.valueOf(s[0]))>0&&(Integer.valueOf(s[1])>0)) {
				ad = new DZSpot(act,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, Integer.valueOf(s[0]), Integer.valueOf(s[1]));
			}else{
				ad = new DZSpot(act,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			}
			ad.loadAd(S_AD_PLUS_PARAM1);
			ad.setAdListener(new DZSpot.DZSpotListener() {
				
				@Override
				public void onReceiveAd(final DZSpot readySpot) {
					// The ready callback moves to the UI thread before calling show.
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							readySpot.show();
						}
					});
					
				}
				
				@Override
				public void onDismissScreen(DZSpot readySpot) {
					
				}
			});
		}
	}
	
}
