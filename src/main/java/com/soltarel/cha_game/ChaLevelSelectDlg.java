/*
 * Shows the challenge lobby dialog: it builds its views, may check with the social server whether
 * the signed-in user can take part in challenges, and lists opponents chosen earlier from a static
 * history that outlives each dialog instance. The main challenge button opens ChaChooseUserDlg
 * with this dialog as its listener, and the chosen opponent is added to the front of the shared
 * history. A row's own challenge button asks the server for the opponent's time on a random level,
 * saves the match under K_CUR_CHA_* settings keys and enters the game scene, charging the chip
 * count in points.
 */
package com.soltarel.cha_game;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.soltarel.social.DZSocialCommon;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaLevelSelectDlg extends Dialog implements View.OnClickListener, ChaChooseUserDlg.IChaChooseUserListener {

	private static final String TAG = "ChaLevelSelectActivity";

	
    private Button mBtnCoins = null;
    private Button mBtnExchange = null;
    /**
     * One spinner serves both server requests; dismiss() closes it along with the dialog.
     */
    ProgressDialog mDlgProgress = null;

	private View			mBtnChallenge = null;
	private LinearLayout 	mLayoutUserNodes = null;
	private boolean			mLevelSelected = false;

	/**
	 * Static, so the opponent list survives across dialog instances; the newest choice sits at
	 * index 0, and mHistoryUserEmail mirrors its emails so each opponent is kept once.
	 */
	private static ArrayList<ChaUserNode>	mHistoryUserNodes = new ArrayList<ChaUserNode>();
	private static HashSet<String> 			mHistoryUserEmail = new HashSet<String>();
	
	/**
	 * Set by show() and cleared by dismiss(), and shared by every instance for isDialogShowing.
	 */
	private static boolean					mShowing = false;
	
	public ChaLevelSelectDlg(Context context, int theme) {
		super(context, theme);
		
		initDialog();
	}
	
	protected ChaLevelSelectDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		initDialog();
	}

	public ChaLevelSelectDlg(Context context) {
		super(context);
		
		initDialog();
	}

    /**
     * Order matters: the content view must be set before resetLayout looks up its views, and
     * resetLayout creates the mDlgProgress that tryLoadLevelsInfo shows.
     */
    private void initDialog() {
        setContentView(R.layout.cha_level_select);
        
        if(mHistoryUserNodes == null) {
        	mHistoryUserNodes = new ArrayList<ChaUserNode>();
        }
        if(mHistoryUserEmail == null) {
        	mHistoryUserEmail = new HashSet<String>();
        }
        
        resetLayout();
        
        tryLoadLevelsInfo();
        
        updateLayoutUserNodes();
    }
    
    /**
     * Binds the header buttons; both coin dialogs refresh the coin label from queryPoints when
     * they close, since points can change inside them.
     */
    private void resetLayout() {

    	mBtnCoins = (Button) findViewById(R.id.btn_coins);
        mBtnCoins.setText(" " + CMainApp.mOffer.queryPoints() + " ");
        mBtnCoins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CSocial.getInstance().showItemBox("110104", new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mBtnCoins.setText(" " + CMainApp.mOffer.queryPoints() + " ");
					}
				});
			}        	
        });
        mBtnExchange = (Button) findViewById(R.id.btn_exchange);
        mBtnExchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CSocial.getInstance().showExchangeBox("110104", new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
				        mBtnCoins.setText(" " + CMainApp.mOffer.queryPoints() + " ");
					}					
				});
			}        	
        });
        
        mDlgProgress = new ProgressDialog(getContext());
        mDlgProgress.setMessage(getContext().getString(R.string.msg_loading));
        
    	mBtnChallenge = findViewById(R.id.btn_challenge);
    	mBtnChallenge.setOnClickListener(this);
    	
    	mLayoutUserNodes = (LinearLayout) findViewById(R.id.ll_item_nodes);
    }
    
	/**
	 * Rebuilds the opponent rows from the static history and clears mLevelSelected so
	 * gotoGameScene can run again; an empty history gives one 72dp placeholder row with the
	 * no-record text.
	 */
	private void updateLayoutUserNodes() {
		mLevelSelected = false;
		
		if(mLayoutUserNodes == null || mHistoryUserNodes.isEmpty()) {
			mLayoutUserNodes.removeAllViews();
			LinearLayout ll = new LinearLayout(getContext());
			ll.setBackgroundResource(R.drawable.dz_bound_item);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DP(72)));
			TextView tv = new TextView(getContext());
			tv.setText(R.string.msg_no_record);
            tv.setTextAppearance(getContext(), R.style.GameTipsText);
			ll.addView(tv);
			ll.setGravity(Gravity.CENTER);
			mLayoutUserNodes.addView(ll);
			return;
		}
		
		// Stored own rank, 0 when unset; rows with a larger rank number hide their challenge
		// button, so with myRank 10 a rank-12 row is hidden and a rank-8 row keeps it, and with
		// the default 0 every positive rank is hidden.
		int myRank = CMainApp.mSetting.getValueInt("K_CHA_MY_RANK", 0);
		
		mLayoutUserNodes.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		Iterator<ChaUserNode> it = mHistoryUserNodes.iterator();
		String userId = CSocial.getInstance().getUserId();
		while(it.hasNext()) {
			final ChaUserNode cun = it.next();
			View view = inflater.inflate(R.layout.cha_user_list_node, null);
			// The user id is matched against the node's email field to mark the player's own row,
			// which is drawn in yellow and shown without a win bonus.
			boolean isSelf = userId.equals(cun.email);
			TextView tvNick = (TextView)view.findViewById(R.id.tv_node_nick);
			tvNick.setText(cun.nick + ": " + cun.msg);
			if(isSelf) {
				tvNick.setTextColor(Color.YELLOW);
			}
			TextView tvNodeDesc1 = (TextView) view.findViewById(R.id.tv_node_desc1);
			if(isSelf) {
				// Wins add a_win and p_win, losses are a_total minus a_win plus p_lose: a_win 3,
				// p_win 2, a_total 5, p_lose 1 shows 5 wins and 3 losses.
				tvNodeDesc1.setText((cun.a_win + cun.p_win) + "胜, " + (cun.a_total - cun.a_win + cun.p_lose) + "负");
			} else {
				tvNodeDesc1.setText((cun.a_win + cun.p_win) + "胜, " + (cun.a_total - cun.a_win + cun.p_lose) + "负, +" + cun.win_bonus + "%");
			}
			TextView tvNodeRank = (TextView) view.findViewById(R.id.tv_node_rank);
			tvNodeRank.setText("第" + cun.rank + "名");
			Button btnChallenge = (Button) view.findViewById(R.id.btn_node_challenge);
			btnChallenge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tryDoChallenge(cun);
				}
			});
			if(cun.rank > myRank) {
				btnChallenge.setVisibility(View.INVISIBLE);
			}
			
			mLayoutUserNodes.addView(view);
		}
	}
	
	/**
	 * Charges nothing yet: it checks that points cover the chip count, picks a level and asks the
	 * server for the opponent's time on it; only a response with rtn "0" stores the match settings
	 * and calls gotoGameScene, while other replies, parse errors and network failures only show a
	 * toast.
	 */
	protected void tryDoChallenge(final ChaUserNode cun) {
		final int nChipNum 	= ChaChooseUserDlg.getChipNum();
		final int nCoins 	= CMainApp.mOffer.queryPoints();
		final int costCoins = 0 + nChipNum;
		// Needs points at least equal to the chip count and above zero: 3 points against 5 chips,
		// or 0 points with 0 chips, opens the no-coins offer and closes this dialog.
		if(nCoins < costCoins || nCoins <= 0) {// 我的积分点不足
			GameActivity.ShowAdOfferNoCoinsDlg(costCoins);
			dismiss();
			return;
		}

		//  随机一个关卡包号 [1-56]
		final int nLevel = (new Random()).nextInt(56) + 1;
		
		final String userId = CSocial.getInstance().getUserId();
		Context context = getContext();
		if(mDlgProgress != null) {
			mDlgProgress.setMessage(context.getString(R.string.msg_cha_request));
			mDlgProgress.show();
			// Made non-cancelable so Back cannot close the spinner while the request is pending.
			mDlgProgress.setCancelable(false);
		}
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("hisemail", cun.email);
		ihr.addFixedParam("level", ""+nLevel);
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi += "competition/queryOpponentTime.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					String rtn = jsonObj.optString("rtn", "");
					if(rtn.equalsIgnoreCase("0")) {
						// The opponent's time falls back to 0 when missing; the result screen
						// later reads it from K_CUR_CHA_HIS_TICK.
						int hisTick = jsonObj.optInt("time", 0);
						MyLog.i(TAG, "tryDoChallenge, will challenge: "
								+ "Level=  " + nLevel
								+ " :ChipNum= " + nChipNum
								+ " :hisTick="  + hisTick);

						// These keys carry the match from this dialog to the game and result
						// scenes, so they are written before gotoGameScene starts the scene.
						CMainApp.mSetting.setValueInt("K_CUR_CHA_LEVEL", nLevel);
						CMainApp.mSetting.setValueInt("K_CUR_CHA_CHIP_NUM", nChipNum);
						CMainApp.mSetting.setValueInt("K_CUR_CHA_WIN_BONUS", cun.win_bonus);
						CMainApp.mSetting.setValueInt("K_CUR_CHA_HIS_TICK", hisTick);
						CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_EMAIL", cun.email);
						CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_NICK", cun.nick);
						// 跳转至游戏界面
						gotoGameScene(nChipNum);
					} else {
						// 请求对战对象数据失败!!!
						DZSocialCommon.showToast(R.string.msg_error_server);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DZSocialCommon.showToast(R.string.msg_error_server);
				}
				
				// Closes the spinner after every response, including when gotoGameScene has
				// already dismissed the dialog.
				if(mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				if(mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
				DZSocialCommon.showToast(R.string.msg_error_network);
			}
		});
	}
	
	/**
	 * mLevelSelected turns a second call into a no-op until updateLayoutUserNodes clears it, so
	 * repeated calls neither start the scene twice nor charge twice; the chip count is taken off
	 * as a negative update, e.g. 5 chips gives updatePoints(-5).
	 */
	protected void gotoGameScene(final int chipNum) {
		if(mLevelSelected) {
			return;
		}
		mLevelSelected = true;
		GameActivity.gotoChallengeGameScene();
		ChaLevelSelectDlg.this.dismiss();
		
		// cost coins
		CMainApp.mOffer.updatePoints(0 - chipNum);
        CSndManager.make().gotoPlaySound("sounds/snd_clicked.ogg");
	}
	
	/**
	 * Converts dp to whole pixels using the display density, rounding: 72dp at density 1.5 is
	 * 108px.
	 */
	private int DP(int dp) {
		float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
		return Math.round(fPx);
	}
	
	/**
	 * A stats flag keyed by the MD5 of the user id skips the request once a check has succeeded,
	 * and without a login it returns before any request. A server error, parse error or network
	 * failure dismisses the dialog after the toast.
	 */
	private void tryLoadLevelsInfo() {
		final String userId = CSocial.getInstance().getUserId();
		if(CMainApp.mStats.getValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(userId), false)) {
			return;
		}
		
		if(!CSocial.getInstance().isLogin()) {
			MyLog.e(TAG, "tryLoadLevelsInfo but not login yet!!!");
			return;
		}
		String userPass = CSocial.getInstance().getUserPass();
		if(mDlgProgress != null) {
			mDlgProgress.show();
			mDlgProgress.setCancelable(false);
		}
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("b", userPass);
		// vrf is the MD5 of the device id, the user id and a fixed suffix, joined with "+".
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+qualifyInfo"));
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi += "competition/qualifyInfo2.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					String rtn = jsonObj.optString("rtn", "");
					if(rtn.equalsIgnoreCase("0")) {
						CMainApp.mSetting.setValueBool("K_IS_CHA", true);
						// An empty user id skips caching, so the check runs again next time.
						if(userId.length() > 0) {
							CMainApp.mStats.setValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(userId), true);
						}
					} else {
						DZSocialCommon.showToast(R.string.msg_error_server);
						ChaLevelSelectDlg.this.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DZSocialCommon.showToast(R.string.msg_error_server);
					ChaLevelSelectDlg.this.dismiss();
				}
				
				if(mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				if(mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
				DZSocialCommon.showToast(R.string.msg_error_network);
				ChaLevelSelectDlg.this.dismiss();
			}
		});
	}
    
	@Override
	public void onClick(View v) {
		// The main button needs at least 2 points, else it shows the no-coins offer; with enough
		// points it sets K_IS_CHA, opens the opponent chooser with this dialog as listener, and
		// closes itself.
		if(v.equals(mBtnChallenge)) {
			final int minChaCoins = 2;
			if(CMainApp.mOffer.queryPoints() < minChaCoins) {
				GameActivity.ShowAdOfferNoCoinsDlg(minChaCoins);
				dismiss();
				return;
			}
			
			CMainApp.mSetting.setValueBool("K_IS_CHA", true);

			GameActivity.ShowChaChooseUserDlg(this);
			dismiss();
		}
	}

	@Override
	public void onChaChooseUser(ChaUserNode un) {
		if(!mHistoryUserEmail.contains(un.email)) {
			mHistoryUserEmail.add(un.email);
			mHistoryUserNodes.add(0, un);
		}
	}
	
	public static boolean isDialogShowing() {
		return mShowing;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		mShowing = false;
		if(mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}

	@Override
	public void show() {
		// The flag is set before the base show runs.
		mShowing = true;
		super.show();
	}
}
