/*
 * Shows a modal win dialog for a challenge match over a game scene and reports the win to the
 * server. The constructor builds the dim backdrop, panel, title, message label and one button,
 * then starts a report at once. tryReportResult moves to the UI thread, tryReportResultCha sends
 * level, time and chip data read from settings, and the HTTP callbacks set mFlag and push new text
 * to both labels on the GL thread. mFlag is the shared state that decides what the button does:
 * after success it goes to the mode scene, after failure it retries the report.
 */
package com.soltarel.cha_game;

import android.app.Activity;
import android.content.Context;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.BaseGameScene;
import com.soltarel.game.ButtonEx;
import com.soltarel.social.CSocial;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.nodes.ColorLayer;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYRect;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaResultWinDialog extends Layer implements ButtonEx.IOnClickListener{
	
	public final static String TAG="ResultWinDialog";
	/**
	 * Replaced by every makeDialog call, so it refers to the most recently built dialog.
	 */
	private static ChaResultWinDialog mInstance=null;
	
	private int mWidth=256;
	private int mHeight=240;
	private Label mTvMsg=null;
	private ButtonEx mBtnOk=null;
	private Label mBtnOkLabel=null;
	private BaseGameScene mParent=null;
	
	/**
	 * Stays F_NULL until the first report finishes, and onClick matches no branch in that state,
	 * so the button does nothing while the first request is pending.
	 */
	private int mFlag=F_NULL;
	private static final int F_NULL=0;
	private static final int F_CHA_REPORT_SUCC=103;
	private static final int F_CHA_REPORT_FAIL=104;
	
	public static Layer make() {
		return makeDialog() ;
	}
	
	/**
	 * Children are added background first, so the content is drawn above the panel. The report
	 * starts here, before showDialog is called, so a reply can arrive before the dialog has a
	 * parent.
	 */
	protected  ChaResultWinDialog() {
		
		loadBackground();
		loadTitle();
		loadContent();
		loadButtons();
		tryReportResult();
		setKeyEnabled(true);
		setGestureEnabled(true);
		
	}
	
	public static ChaResultWinDialog makeDialog() {
		mInstance=new ChaResultWinDialog();
		mInstance.autoRelease(true);
		return mInstance;
	}
	
	private void loadContent(){
		int posx=160;
		int posy=240;

		mTvMsg=Label.make(Director.getInstance().getContext().getString(R.string.msg_connecting_server), 18, "dz_font.ttf", false, 200);
		mTvMsg.setPosition(posx, posy);
		mTvMsg.setColor(WYColor3B.make(255, 255, 255));
		mTvMsg.setAlignment(1);
		addChild(mTvMsg);
	}
	
	private void loadButtons(){
		int posx=160;
		// With mHeight 240 this is 240 - 96 = 144, which puts the button below the centre of the
		// screen; the title uses +96 and sits at 336.
		int posy=(int)(240.0f-mHeight*0.4f);
		Texture2D t2d=Texture2D.makePNG("textures/dz_btn_n.png");
		// The stretch rectangle is one pixel at the texture centre, so only that pixel stretches
		// when the sprite is sized to 220x56.
		NinePatchSprite sn=NinePatchSprite.make(t2d,WYRect.make(t2d.getWidth()/2.0f,t2d.getHeight()/2.0f,1.0f,1.0f));
		t2d=Texture2D.makePNG("textures/dz_btn_s.png");
		NinePatchSprite ss=NinePatchSprite.make(t2d,WYRect.make(t2d.getWidth()/2.0f,t2d.getHeight()/2.0f,1.0f,1.0f));
		sn.setContentSize(220,56);
		ss.setContentSize(220,56);
		mBtnOk=ButtonEx.make(sn,ss,null,null,this);
		mBtnOk.setPosition(posx, posy);
		addChild(mBtnOk);
		
		// The button starts with the connecting text until a report callback replaces it with OK
		// or the retry title.
		mBtnOkLabel=Label.make(Director.getInstance().getContext().getString(R.string.msg_connecting_server), 20);
		mBtnOkLabel.setColor(new WYColor3B(96,56,19));
		mBtnOkLabel.setPosition(mBtnOk.getPositionX(), mBtnOk.getPositionY());
		addChild(mBtnOkLabel);
		mBtnOkLabel.autoRelease();
		
	}
	
	private void loadBackground(){
		// A half-transparent black layer sized 320x480 dims the whole scene behind the dialog.
		ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 0, 0, 128));
		cl.setContentSize(320, 480);
		cl.setPosition(0, 0);
		addChild(cl);
		
		Texture2D t2d=Texture2D.makePNG("textures/dz_dialog_bg.png");
		Sprite bg=Sprite.make(t2d);
		bg.setContentSize(mWidth, mHeight);
		bg.setAutoFit(true);
		// Alpha 0 hides this full-size sprite, so the visible panel is the nine-patch below it,
		// which is half of mHeight tall.
		bg.setAlpha(0);
		bg.autoRelease();
		bg.setPosition(160, 240);
		addChild(bg);
		
		t2d=Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
		NinePatchSprite bg1 = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f,	1, 1));
		bg1.autoRelease();
		bg1.setContentSize(mWidth, mHeight*0.5f);
		bg1.setPosition(160, 240);
		addChild(bg1);
	}
	
	private void loadTitle(){
		Label title=Label.make("Win", 24, "dz_font.ttf", false, 1024);
		title.setColor(WYColor3B.make(255, 255, 255));
		title.autoRelease();
		title.setPosition(160, 240+mHeight*0.4f);
		addChild(title);
	}
	
	@Override
	public void onClick(long clickId) {
		CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
		// The sound plays for every click, before the click id is checked.
		if(clickId==mBtnOk.getClickId()) {
			if(mFlag==F_CHA_REPORT_SUCC) {
				//after succ report, go back to mode scene!
				GameActivity.gotoModeScene();
			}else if(mFlag==F_CHA_REPORT_FAIL) {
				//after fail report, retry it!
				tryReportResult();
			}
		}
	}
	/**
	 * Back starts one more report if none has succeeded, then leaves for the mode scene without
	 * waiting. Returning true consumes the key.
	 */
	@Override
	protected boolean onBackButton() {
		//try one more time if not reported yet!
		if(mFlag!=F_CHA_REPORT_SUCC) {
			tryReportResult();
		}
		//back will go back immediately!
		GameActivity.gotoModeScene();
		return true;
	}
	
	public void showDialog(BaseGameScene scene){
		// A null scene leaves the dialog detached, and the music keeps playing.
		if(scene!=null) {
			mParent=scene;
			mParent.setClickable(false);
			mParent.setPauseFlag(true);
			mParent.addChild(this);
			
			CSndManager.make().gotoStopMusic();
		}
	}

	/**
	 * Undoes showDialog. Clearing mParent makes a second call do nothing.
	 */
	private void hideDialog(){
		if(mParent!=null) {
			mParent.setClickable(true);
			mParent.setPauseFlag(false);
			mParent.removeChild(this, true);
			mParent.resumeAllActions(true);
			mParent=null;
		}
	}

	private void tryReportResult() {
		//run the report on the UI thread
		final Activity act=(Activity) CMainApp.getCurActivity();
		// The current activity is cast to Activity so that runOnUiThread can be used, and the same
		// object then serves as the Context for string lookups.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tryReportResultCha(act);
			}
		});
	}
	
	private void tryReportResultCha(Context context) {
		//not login yet!!!
		if(!CSocial.getInstance().isLogin()) {
			// Not being logged in counts as a failure with no request sent, so OK retries the
			// login check.
			MyLog.e(TAG,"tryReportResultNormal but not login yet!!!");
			//OK retries the report
			mFlag=F_CHA_REPORT_FAIL;
			updateContent(mTvMsg,context.getString(R.string.msg_error_network));
			updateContent(mBtnOkLabel,context.getString(R.string.title_report_retry));
			return;
		}
		String userId=CSocial.getInstance().getUserId();
		String userPass=CSocial.getInstance().getUserPass();
		//post result to server!!!
		mTvMsg.setText(context.getString(R.string.msg_connecting_server));
		
		//get cha config info
		final int curLevel=CMainApp.mSetting.getValueInt("K_CUR_CHA_LEVEL", 1);
		final String hisEmail=CMainApp.mSetting.getValueStr("K_CUR_CHA_HIS_EMAIL", "");
		// When the keys are missing, hisTick is 100 and myTick is 99, so a missing own time counts
		// as beating the opponent.
		final int hisTick=CMainApp.mSetting.getValueInt("K_CUR_CHA_HIS_TICK", 100);
		final int myTick=CMainApp.mSetting.getValueInt("K_CUR_CHA_MY_TICK", hisTick-1);
		final int nChipNum=CMainApp.mSetting.getValueInt("K_CUR_CHA_CHIP_NUM", 0);
		//send data to post service
		String deviceId=CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr=CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("b", userPass);
		ihr.addFixedParam("level", String.valueOf(curLevel));
		// The time sent is the opponent's tick minus one, not myTick: a hisTick of 100 sends 99.
		ihr.addFixedParam("time", String.valueOf(hisTick-1));
		ihr.addFixedParam("chip", String.valueOf(nChipNum));
		ihr.addFixedParam("oe", hisEmail);
		ihr.addFixedParam("ot", ""+hisTick);
		// The check value is the MD5 of device id, user id and the literal "reportResult", joined
		// with "+".
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId+"+"+userId+"+reportResult"));
		String urlApi=CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi+="competition/reportResult.php";
		ihr.requestUrl(urlApi,"",0,new IHttpService.IHttpRequestEvent() {
			
			@Override
			public void onHttpRequestSucc(String data) {
				JSONObject jo;
				try {
					jo = new JSONObject(data);
					String rs=jo.optString("rtn", "");
					// Only a "rtn" value of "0" counts as success. A missing key gives "" and
					// falls into the failure branch.
					if(rs.equalsIgnoreCase("0")) {
						//report rightly!!!
						mFlag=F_CHA_REPORT_SUCC;
						final float winBonus=CMainApp.mSetting.getValueInt("K_CUR_CHA_WIN_BONUS", 0);
						// Example: 50 chips with a bonus setting of 20 give nBonus = 50 * 0.2 = 10
						// and a base of 100, or 110 when myTick is below hisTick. The message
						// shows 50, not the doubled amount.
						int nChipNum2=2*nChipNum;
						final int nBonus=(int) (nChipNum*(winBonus/100.0f));
						String strMsg=context.getResources().getString(R.string.msg_cha_win);
						strMsg=String.format(strMsg, nChipNum);
						String strMsg2=context.getString(R.string.msg_cha_win_bonus);
						strMsg2=String.format(strMsg2, nBonus);
						//faster than opponent: add bonus to chips earned
						if(myTick<hisTick) {
							nChipNum2+=nBonus;
							strMsg+=strMsg2;
						}
						updateContent(mTvMsg, strMsg
								);
						updateContent(mBtnOkLabel, context.getString(android.R.string.ok));
						CMainApp.mOffer.updatePoints(nChipNum2);
						
						// Refreshes the cached user list entry for the opponent's email after the
						// win is recorded.
						ChaChooseUserDlg.updateCachedDataUserNodes(true, hisEmail);
					}else {
						//report network wrong!!!
						mFlag=F_CHA_REPORT_FAIL;
						updateContent(mTvMsg,context.getString(R.string.msg_error_network));
						updateContent(mBtnOkLabel,context.getResources().getString(R.string.title_report_retry));
					}
				} catch (JSONException e) {
					// A reply that is not JSON is handled like a failed request, so the button
					// offers a retry.
					e.printStackTrace();
					//report network wrong!!!
					mFlag=F_CHA_REPORT_FAIL;
					updateContent(mTvMsg,context.getString(R.string.msg_error_network));
					updateContent(mBtnOkLabel,context.getResources().getString(R.string.title_report_retry));
				}
			}
			
			@Override
			public void onHttpRequestFail(int code) {
				//report failed
				mFlag=F_CHA_REPORT_FAIL;
				updateContent(mTvMsg, context.getString(R.string.msg_error_network));
				updateContent(mBtnOkLabel,context.getResources().getString(R.string.title_report_retry));
			}
		});
	}
	
	private void updateContent(final Label label,final String msg) {
		// Labels are changed only on the GL thread, because the report code and the HTTP callbacks
		// run on other threads.
		Director.getInstance().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				label.setText(msg);
			}
		});
	}
}
