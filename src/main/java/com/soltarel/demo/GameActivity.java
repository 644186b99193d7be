/*
 * Hosts the game: it sets up a full-screen window, adds the engine's GL surface view and lets the
 * engine's Director run one scene at a time, starting with the home scene. It also shows or hides
 * a banner ad area, refreshes that ad every two minutes, and opens the game's dialogs. Static
 * goto* methods can be called from scene code without an activity reference. The ad, exit and
 * share requests are posted to SceneHandler, which runs the matching do* method on the thread that
 * created it in onCreate. State is shared through static fields, so calls made before onCreate are
 * dropped or find no scene.
 */
package com.soltarel.demo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welviro.coolblock1.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.soltarel.cha_game.AdOfferNoCoinsDlg;
import com.soltarel.cha_game.ChaChooseUserDlg;
import com.soltarel.cha_game.ChaLevelSelectDlg;
import com.soltarel.cha_game.ChaResultLoseDialog;
import com.soltarel.cha_game.ChaResultWinDialog;
import com.soltarel.game.BaseGameScene;
import com.soltarel.game.GameScene;
import com.soltarel.game.PauseDialog;
import com.soltarel.game.ResultDialog;
import com.soltarel.game.ResultLoseDialog;
import com.soltarel.game.ResultWinDialog;
import com.soltarel.game.SceneBarrierGame;
import com.soltarel.game.SceneChallengeGame;
import com.soltarel.game.SceneHome;
import com.soltarel.game.SceneMode;
import com.soltarel.game.SettingDialog;
import com.soltarel.game.TransColorFade;
import com.soltarel.social.CSocial;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.facade.AdInterstitial;
import com.obmerel.facade.AdLayout;
import com.obmerel.facade.AdPusher;
import com.obmerel.facade.CBaseActivity;
import com.obmerel.facade.CCommonDlg;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.WYGLSurfaceView;
import com.wiyun.engine.types.WYRect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameActivity extends CBaseActivity
{
	private static final String TAG = "GameActivity";
	
     static {
    	 // The engine's native libraries are loaded in this order when the class is first
    	 // initialised, before onCreate configures any Director or scene.
    	 System.loadLibrary("wiskia");
         System.loadLibrary("xml2");
         System.loadLibrary("wiengine");
         System.loadLibrary("wiengine_binding");
         System.loadLibrary("box2d");
     }
     
     /**
      * Message codes for SceneHandler; each code maps to exactly one private do* method.
      */
     private static final int MSG_GOTO_CLEAR_ADVIEW 	= 1000;
     private static final int MSG_GOTO_EXIT 			= 1001;
     private static final int MSG_GOTO_SHOW_ADVIEW 		= 1002;
     private static final int MSG_ADVIEW_SCHEDULE 		= 1003;
     private static final int MSG_GOTO_SHOW_SHARE 		= 1004;
     
	 /**
	  * Static so the static goto* methods can post to it; it stays null until onCreate runs, and
	  * the null checks drop any request made before then.
	  */
	 private static SceneHandler 		mHandler = null;
	 
	 /**
	  * The scene last given to the Director; the dialog helpers attach to it, onPause and onResume
	  * forward to it, and the cancel dialog calls back into it.
	  */
	 static BaseGameScene mGameScene = null;
	 
	 /**
	  * Shows one interstitial every N calls; set from settings in resetLayout, and while it is not
	  * positive gotoShowInterstitial does nothing.
	  */
	 private static int S_ADVIEW_HIDE_INTERVAL = -1;
	 /**
	  * Call counter for gotoShowInterstitial, changed only inside the UI-thread runnable.
	  */
	 private static int mShowInterstitialIndex = 0;
	 
	 private static int 	mShowRateDialogIndex = 0;
	 /**
	  * Set by the first exit request and cleared by every scene change, so only a second exit
	  * request made without a scene change in between finishes the activity.
	  */
	 private static boolean mExitFlag = false;
	 
     public void onCreate(Bundle savedInstanceState) 
     { 
        super.onCreate(savedInstanceState); 
        
    	// Window flags are set before content is added; requestWindowFeature must also come before
    	// setContentView, or Android throws.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        setContentView(R.layout.game_panel);
        mHandler = new SceneHandler();
        // resetLayout creates the GL surface view before resetGame configures the Director and
        // enters the home scene.
        resetLayout();
        
        resetGame();
        
        startAdviewSchedule();
        CSocial.getInstance().initSocial();
     } 
     
     /**
      * The counter is tested before it is incremented; with an interval of 3, calls 1, 4 and 7
      * show an ad because the index is 0, 3, 0 after each reset. Nothing happens if the stored
      * ksicaever flag is set.
      */
     public static void gotoShowInterstitial()
     {
    	 boolean ksicaever = CMainApp.mStats.getValueBool("ksicaever", false);
    	 if (S_ADVIEW_HIDE_INTERVAL > 0 && !ksicaever)
    	 {
    		 Activity act = (Activity)CMainApp.getCurActivity();
    		 if (act != null)
			 {
				 act.runOnUiThread(new Runnable() 
				 { 
					 public void run() 
					 { 
						 if (mShowInterstitialIndex % S_ADVIEW_HIDE_INTERVAL == 0)
						 {
							 AdInterstitial.sharedInstance().showAd();
							 mShowInterstitialIndex = 0;
						 }
						 mShowInterstitialIndex++;
					} 
				 });
			 }
    	 }
     }
     
     /**
      * The prompt is considered on every third call: the counter is incremented first, so calls 3,
      * 6 and 9 reach the check. It is skipped once K_RATE_ME_VERSION equals the current version
      * code, which only the positive button writes, so cancelling lets it return three calls
      * later.
      */
     public static void gotoShowRateDialog()
     {
    	 ++mShowRateDialogIndex;
    	 if (mShowRateDialogIndex % 3 == 0)
    	 {
	    	 mShowRateDialogIndex = 0;
			 
			 int  rateMeVer = CMainApp.mStats.getValueInt("K_RATE_ME_VERSION", 0);
			 if (rateMeVer != CMainApp.getVersionCode())
			 {
				 Activity act = (Activity)CMainApp.getCurActivity();
				 if (act != null)
				 {
					 act.runOnUiThread(new Runnable() 
					 { 
						 public void run() 
						 { 
							 CCommonDlg dlg = new CCommonDlg(act, true, false);
							 dlg.setMessage(act.getString(R.string.msg_rate_me));
							 dlg.setPositiveButton(R.string.msg_rate_me_ok, new DialogInterface.OnClickListener() 
								{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									CMainApp.mStats.setValueInt("K_RATE_ME_VERSION", CMainApp.getVersionCode());
									
									Uri uri = Uri.parse("market://details?id=" + act.getPackageName());  
					 		    	Intent it = new Intent(Intent.ACTION_VIEW, uri);  
					 		    	act.startActivity(it);
								}});
							 dlg.setNegativeButton(R.string.msg_rate_me_cancel, null);
							 dlg.show();
							 // Made non-cancelable after show, so only the two buttons close the
							 // dialog.
							 dlg.setCancelable(false);
						} 
					 });
				 }
			 }
    	 }
     }
     
     private void startAdviewSchedule()
     {
    	 if (mHandler != null)
    	 {
    		 // Posts one refresh tick 120000 ms ahead; doAdviewSchedule posts the next one,
    		 // forming a loop that onDestroy ends with removeMessages.
    		 mHandler.sendEmptyMessageDelayed(MSG_ADVIEW_SCHEDULE, 2 * 60 * 1000); //### interval to schedule ad request 
    	 }
    	 
     }
     
     private void doAdviewSchedule()
     {
    	 // A refresh is requested only while the ad area is visible, but the next tick is
    	 // scheduled either way, so the loop keeps running while the area is hidden.
    	 if (mAdContainer != null && mAdContainer.getVisibility() == View.VISIBLE)
    	 {
    		 AdLayout al = (AdLayout)mAdContainer.findViewById(R.id.adview);
    		 if (al != null)
    		 {
    			 al.requestFreshAd();
    		 }
    	 }
    	 
    	 startAdviewSchedule();
     }
     
     private RelativeLayout mAdContainer = null; 
     private TextView mAdViewTips = null;
     private void resetLayout()
     {
    	 // The ad area is visible only when the stored ksicaever flag is unset and the
    	 // enable_game_page_adview setting is true; otherwise it is invisible.
    	 boolean enableAdview = CMainApp.mSetting.getValueBool("enable_game_page_adview", false);
    	 String adViewTips = CMainApp.mSetting.getValueStr("adview_tips", "");
    	 
    	 mAdContainer = (RelativeLayout)findViewById(R.id.ad_container); 
    	 
    	 mAdViewTips = (TextView)findViewById(R.id.adview_tips);
    	 mAdViewTips.setText(adViewTips);
    	 
    	 boolean ksicaever = CMainApp.mStats.getValueBool("ksicaever", false);
    	 if (ksicaever)
    	 {
    		 mAdContainer.setVisibility(View.INVISIBLE);
    	 }
    	 else
    	 {
    		 if (enableAdview)
    		 {
    			 mAdContainer.setVisibility(View.VISIBLE);
    		 }
    		 else
    		 {
    			 mAdContainer.setVisibility(View.INVISIBLE);
    		 }
    	 }
    	 
    	 View gamePageAdviewClose = findViewById(R.id.game_page_adview_close);
    	 gamePageAdviewClose.setOnClickListener(new View.OnClickListener()
    	 {		
			@Override
			public void onClick(View v) 
			{
				// The close button hides the ad for adview_hide_tick milliseconds, then asks for
				// it to be shown again.
				long adViewHideTick = CMainApp.mSetting.getValueInt("adview_hide_tick", CONFIG_DATA.V_ADVIEW_HIDE_TICK_DEFAULT);
				tryHideAdview(adViewHideTick);
				CSocial.getInstance().showItemBox("100002");
			}
		});
    	 // Read on every resetLayout, so a new settings value takes effect when the activity is
    	 // next created.
    	 S_ADVIEW_HIDE_INTERVAL = CMainApp.mSetting.getValueInt("adview_hide_interval", CONFIG_DATA.V_ADVIEW_HIDE_INTERVAL_DEFAULT);
    	 
    	mGLView = new WYGLSurfaceView(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_content);
		ll.addView(mGLView);
    	 
     }
     
     /**
      * A tick of zero or less does nothing, so the ad area stays as it is. The Handler is created
      * inside the UI-thread runnable, which binds it to the main looper. After tick ms it calls
      * gotoShowAdview, and doShowAdview checks the flags again, so the ad may stay hidden.
      */
     protected static void tryHideAdview(final long tick)
     {
    	 if (tick > 0)
		{
			 Activity act = (Activity)CMainApp.getCurActivity();
			 if (act != null)
			 {
				 act.runOnUiThread(new Runnable() 
				 { 
					 public void run() 
					 { 
						 // shows the ad view again once the tick has passed
						 Handler h = new Handler() 
						 {
							 @Override
							 public void handleMessage(Message msg)
							 {
								gotoShowAdview();
							 }
						 };
						 
						 h.sendEmptyMessageDelayed(0, tick);
						 gotoClearAdview();
					} 
				 });
			 }
		}
     }
     
     private void resetGame()
     {
    	 Director.getInstance().setDisplayFPS(false);
         
         DisplayMetrics dm = new DisplayMetrics();
         // Density is read from the real display and given to the Director before the scale mode
         // and base size are set.
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         MyLog.e(TAG, dm.toString());
         Director.setDefaultInDensity(dm.density);
    	 
    	 Director.getInstance().setScaleMode(1);
    	 Director.getInstance().setBaseSize(CONFIG_DATA.GAME_WIDTH, CONFIG_DATA.GAME_HEIGHT);
         
         gotoHomeScene();
     }
     
     /**
      * Each scene switch clears the exit flag, replaces the running scene and marks the new one
      * for auto-release. The home and mode scenes replace directly; the game, barrier and
      * challenge scenes go through a TransColorFade transition.
      */
     public static void gotoHomeScene()
     {
    	 mExitFlag = false;
    	 mGameScene = new SceneHome();
    	 Director.getInstance().replaceScene(mGameScene);
    	 mGameScene.autoRelease(true);
     }
     
     public static void gotoModeScene()
     {
    	 mExitFlag = false;
    	 mGameScene = new SceneMode();
    	 Director.getInstance().replaceScene(mGameScene);
    	 mGameScene.autoRelease(true);
     }
     
     public static void gotoGamePageScene()
     {
    	 mExitFlag = false;
    	 mGameScene = new GameScene();
    	 Director.getInstance().replaceScene(TransColorFade.getTransition(mGameScene));
    	 mGameScene.autoRelease(true);
     }
     
     public static void gotoBarrierGameScene()
     {
    	 mExitFlag = false;
    	 // Writes "NEXT" into the K_CUR_CHA_HIS_NICK setting before the barrier scene is built.
    	 CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_NICK", "NEXT");
    	 mGameScene = new SceneBarrierGame();
    	 Director.getInstance().replaceScene(TransColorFade.getTransition(mGameScene));
    	 mGameScene.autoRelease(true);
     }
     
     public static void gotoChallengeGameScene()
     {
    	 mExitFlag = false;
    	 mGameScene = new SceneChallengeGame();
    	 Director.getInstance().replaceScene(TransColorFade.getTransition(mGameScene));
    	 mGameScene.autoRelease(true);
     }
     
     /**
      * The dialog helpers do nothing while no scene exists, since each dialog is shown on
      * mGameScene.
      */
     public static void gotoShowSettingDlg()
     {
    	 if (mGameScene != null)
    		 SettingDialog.makeDialog().showDialog(mGameScene);
     }
     
     public static void gotoShowPauseDlg()
     {
    	 // Also skipped while a pause dialog is already showing, so repeated pause events do not
    	 // stack dialogs.
    	 if (mGameScene != null && PauseDialog.isDialogShowing() == false)
    		 PauseDialog.makeDialog().showDialog(mGameScene);
     }
     
     public static void gotoShowResultDialog()
     {
    	 if (mGameScene != null)
    		 ResultDialog.makeDialog().showDialog(mGameScene);
     }
     
     public static void gotoShowResultWinDialog()
     {
    	 if (mGameScene != null)
    		 ResultWinDialog.makeDialog().showDialog(mGameScene);
     }
     
     public static void gotoShowResultLoseDialog()
     {
    	 if (mGameScene != null)
    		 ResultLoseDialog.makeDialog().showDialog(mGameScene);
     }
     
     public static void gotoShowChaResultWinDialog()
     {
    	 if (mGameScene != null)
    		 ChaResultWinDialog.makeDialog().showDialog(mGameScene);
     }
     
     public static void gotoShowChaResultLoseDialog()
     {
    	 if (mGameScene != null)
    		 ChaResultLoseDialog.makeDialog().showDialog(mGameScene);
     }
     
     
     
     /**
      * Only posts a message; the area is hidden later, when SceneHandler runs doClearAdview on its
      * own thread.
      */
     public static void gotoClearAdview()
     {
    	 if (mHandler != null)
    	 {
    		 mHandler.sendEmptyMessage(MSG_GOTO_CLEAR_ADVIEW);
    	 }
     }
     
     private void doClearAdview()
     {
    	 // INVISIBLE rather than GONE keeps the area's space in the layout, so the game view does
    	 // not resize.
    	 mAdContainer.setVisibility(View.INVISIBLE);
     }
     
     public static void gotoShowAdview()
     {
    	 if (mHandler != null)
    	 {
    		 mHandler.sendEmptyMessage(MSG_GOTO_SHOW_ADVIEW);
    	 }
     }
     
     /**
      * Both the stats store and the settings store are checked for ksicaever; either being true
      * keeps the area hidden, as does a false enable_game_page_adview.
      */
     private void doShowAdview()
     {
    	 boolean ksicaever = CMainApp.mStats.getValueBool("ksicaever", false);
    	 if (ksicaever == false)
    	 {
    		 ksicaever = CMainApp.mSetting.getValueBool("ksicaever", false);
    		 if (ksicaever == false)
    		 {
    			 boolean enableAdview = CMainApp.mSetting.getValueBool("enable_game_page_adview", false);
    			 if (enableAdview)
    			 {
    				 mAdContainer.setVisibility(View.VISIBLE);
    			 }
    		 }
    	 }
     }
     
     public static void gotoExit()
     {
    	 if (mHandler != null)
    	 {
    		 mHandler.sendEmptyMessage(MSG_GOTO_EXIT);
    	 }
     }
     
     /**
      * On the first request it shows a toast and, if enable_push is unset or true, asks AdPusher
      * for a fresh push; only a second request finishes the activity.
      */
     private void doExit()
     {
    	 if (mExitFlag == false)
    	 {
    		 mExitFlag = true;
    		 Toast toast = Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT);
    		 toast.show();
    		 
    	    if (CMainApp.mSetting.getValueBool("enable_push", true))
	    	{
	 			AdPusher.requestFreshPush(this);
	    	}
    	 }
    	 else
    	 {
    		 finish();
    	 }
     }
     
     protected WYGLSurfaceView mGLView; 
     @Override 
     protected void onPause()
     {
    	 // Music stops and the Director and scene pause before super.onPause; onResume restarts
    	 // them in the same order.
    	 CSndManager.make().gotoStopMusic();
    	 
    	 Director.getInstance().pause();
    	 if (mGameScene != null)
    		 mGameScene.onPause();
    	 super.onPause(); 
	 } 
        
     @Override
     protected void onDestroy()
     {
    	 // The ad refresh reschedules itself; a finished activity stops it.
    	 if (mHandler != null)
    		 mHandler.removeMessages(MSG_ADVIEW_SCHEDULE);
    	 super.onDestroy();
     }
     
     @Override 
     protected void onResume()
     { 
    	 MyLog.i(TAG, "onResume");
    	 CSndManager.make().gotoPlayMusic();
    	 
    	 Director.getInstance().resume();
    	 if (mGameScene != null)
    		 mGameScene.onResume();
    	 super.onResume();
     } 
     
     private static final String K_BEST_SCORE = "K_BEST_SCORE";
     public static int getBestScore()
     {
    	 // Returns 0 when no best score has been stored.
    	 return CMainApp.mStats.getValueInt(K_BEST_SCORE, 0);
     }
     
     /**
      * Thresholds are checked from three stars down, so the highest one met wins; a combo below
      * the one-star threshold gives 0.
      */
     public static int getStarCnt(int comboNum)
     {
    	 int starCnt = 0;
    	 if (comboNum >= CONFIG_DATA.V_THREE_STAR_COMBO)
    	 {
    		 starCnt = 3;
    	 }
    	 else if (comboNum >= CONFIG_DATA.V_TWO_STAR_COMBO)
    	 {
    		 starCnt = 2;
    	 }
    	 else if (comboNum >= CONFIG_DATA.V_ONE_STAR_COMBO)
    	 {
    		 starCnt = 1;
    	 }
    	 
    	 return starCnt;
     }
     
     /**
      * Cell (x, y) of a grid of cells cellWidth by cellHeight in size. For x=2, y=1,
      * cellWidth=cellHeight=32 it is origin (64, 32), size 32x32.
      */
     public static WYRect frameAt(int x, int y, float cellWidth, float cellHeight)
     {
    	return WYRect.make(x*cellWidth, y*cellHeight, cellWidth, cellHeight);
     }
     
     @Override
     protected void onStart()
     {
    	 super.onStart();
    	 // Analytics start and stop are paired with onStart and onStop so each visible period is
    	 // tracked.
    	 EasyTracker.getInstance().activityStart(this);
   	 }
   	 
   	 @Override
   	 protected void onStop()
   	 {
   		 super.onStop();
   		 EasyTracker.getInstance().activityStop(this);
   	 }
   	 
   	//*****************************************************************************//
     //ChaLevelSelectDlg
     //*****************************************************************************//
     public static void ShowChaLevelSelectDlg()
     {
    	 // Skipped while one is already showing; the dialog is built on the UI thread with the
    	 // current activity as its context.
    	 if (ChaLevelSelectDlg.isDialogShowing() == false)
    	 {
    		 Activity act = (Activity)CMainApp.getCurActivity();
    		 
    		 act.runOnUiThread(new Runnable() 
			 { 
				 public void run() 
				 { 
					 ChaLevelSelectDlg dlg = new ChaLevelSelectDlg(act, R.style.Theme_CustomActivity);
					 dlg.show();
				} 
			 });
    	 }
     }
     
     //*****************************************************************************//
     //ChaChooseUserDlg
     //*****************************************************************************//
     public static void ShowChaChooseUserDlg(ChaChooseUserDlg.IChaChooseUserListener listener)
     {
    	 // The listener is passed unchanged to the new dialog.
    	 if (ChaChooseUserDlg.isDialogShowing() == false)
    	 {
    		 Activity act = (Activity)CMainApp.getCurActivity();
    		 
    		 act.runOnUiThread(new Runnable() 
			 { 
				 public void run() 
				 { 
					 ChaChooseUserDlg dlg = new ChaChooseUserDlg(act, R.style.Theme_CustomDialog, listener);
					 dlg.show();
				} 
			 });
    	 }
     }
   	 
   	//*****************************************************************************//
     //AdOfferNoCoinsDlg
     //*****************************************************************************//
     public static void ShowAdOfferNoCoinsDlg(final int costCoins)
     {
    	 // The coin cost is passed to the dialog, which is not opened again while one is showing.
    	 if (AdOfferNoCoinsDlg.isDialogShowing() == false)
    	 {
    		 Activity act = (Activity)CMainApp.getCurActivity();
    		 
    		 act.runOnUiThread(new Runnable() 
			 { 
				 public void run() 
				 { 
					 AdOfferNoCoinsDlg dlg = new AdOfferNoCoinsDlg(act, R.style.Theme_CustomDialog, costCoins);
					 dlg.show();
				} 
			 });
    	 }
     }
   	 
   	 /**
   	  * Yes calls the current scene's onClickCancel if a scene exists; no has no listener and just
   	  * closes the dialog.
   	  */
   	 public static void showCancelChaDlg()
     {
    	 Activity act = (Activity)CMainApp.getCurActivity();
    	
		 act.runOnUiThread(new Runnable() 
		 { 
			 public void run() 
			 {
				 CCommonDlg cDlg = new CCommonDlg(act, true, true);
				 cDlg.setPositiveButton(act.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() 
				 {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (mGameScene != null)
							 mGameScene.onClickCancel();
					}
				 });
				 cDlg.setNegativeButton(act.getResources().getString(android.R.string.no), null);
				 cDlg.setMessage(act.getResources().getString(R.string.msg_cancel_cha));
				 cDlg.show();
			} 
	     });
     }
   	 
   	 /**
   	  * Only posts a message; the copy and share run in doShowShare on SceneHandler's thread.
   	  */
   	 public static void gotoShowShare()
     {
    	 if (mHandler != null)
    	 {
    		 mHandler.sendEmptyMessage(MSG_GOTO_SHOW_SHARE);
    	 }
     }
     
     /**
      * Copies the bundled image to external storage and offers it to any app that accepts an image
      * send. A failed copy or any exception ends the share silently.
      */
     private void doShowShare()
     {
    	 try
    	 {
    		 String filePath = CUtility.getExternalStoragePath();
    		 // Without a storage path the file is placed under the root directory.
    		 if (filePath == null)
    			 filePath = "/";
    		 filePath = filePath + "acmegames/russia/CoolBlocks.jpg";
    		 // An existing file at the target path is reused without being copied again.
    		 if (retrieveFileFromAssets(this, "dz_ad.jpg", filePath) == false)
    			 return;
	    	 
    		 Intent share=new Intent(Intent.ACTION_SEND);  
             share.setType("image/jpeg");
             String title = getString(R.string.msg_title_share);
             share.putExtra(Intent.EXTRA_SUBJECT, title); 
             String msg = getString(R.string.msg_share);
             share.putExtra(Intent.EXTRA_TEXT, msg); 
             share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));  
	         share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	         startActivity(Intent.createChooser(share, title));
    	 }
    	 catch(Exception e)
    	 {
    		
    	 }
     }
   	 
   	 /**
   	  * Returns true when the target file already exists or the asset was copied in 1024-byte
   	  * chunks, creating missing parent folders first; any IOException gives false.
   	  */
   	 private boolean retrieveFileFromAssets(Context context, String fileName, String path)
	 {
		 boolean bRet = false;
		 
		 try
		 {
			 File file = new File(path);
			 
			 if (file.exists() == false)
			 {
			 	InputStream is = context.getAssets().open(fileName);
			 	
			 	if (file.getParentFile().exists() == false)
			 		file.getParentFile().mkdirs();
		
				 file.createNewFile();
				 FileOutputStream fos = new FileOutputStream(file);
				 byte[] temp = new byte[1024];
				 int i = 0;
				 // read returns -1 at end of stream, so the loop stops on any result that is not
				 // positive.
				 while ((i = is.read(temp)) > 0) 
				 {
					 fos.write(temp, 0, i);
				 }
				 fos.close();
				 is.close();
			 }
			 bRet = true;
		 }
		 catch (IOException e) 
		 {
			e.printStackTrace();
		 }
		 
		 
	     return bRet;
	 }
   	 
	 
	 /**
	  * Created in onCreate on the activity's thread, so every do* method runs there; unknown codes
	  * are ignored.
	  */
	 private class SceneHandler extends Handler
     {
         @Override
         public void handleMessage(Message msg)
         {
			switch (msg.what) 
			{
				case MSG_GOTO_EXIT:
        			doExit();
        			break;
        			
        		case MSG_GOTO_CLEAR_ADVIEW:
        			doClearAdview();
        			break;
        			
        		case MSG_GOTO_SHOW_ADVIEW:
        			doShowAdview();
        			break;
        			
        		case MSG_ADVIEW_SCHEDULE:
        			doAdviewSchedule();
        			break;
        			
        		case MSG_GOTO_SHOW_SHARE:
        			doShowShare();
        			break;
        			
				default:
				break;
			}
         }
         
     };
}
