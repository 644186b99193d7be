/*
 * Shows a dialog that lists challenge opponents fetched from the social server, lets the player
 * pick a coin stake, and starts a challenge game against the chosen opponent. Building the dialog
 * loads the layout and works out the stake range from the coin balance. It then reuses the static
 * opponent list if that list is under ten minutes old, and otherwise requests it again and
 * rebuilds the rows when the reply arrives. Picking an opponent sends a second request; on success
 * the level, stake, bonus and opponent are saved to settings, the stake is deducted and the dialog
 * closes. The opponent list, note text and showing flag are static, so they outlive any one dialog
 * and are updated by updateCachedDataUserNodes after a game.
 */
package com.soltarel.cha_game;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChaChooseUserDlg extends Dialog implements View.OnClickListener {
	private static final String TAG = "ChaChooseUserDlg";
	/**
	 * Ten minutes, 600,000 ms, is how long the cached opponent list is reused before it is
	 * requested again.
	 */
	private static final long
		MS_LOAD_ALL_USER_INFO_INTERVAL = (1000L * 60 * 10);
	
	/**
	 * Set in show() and cleared in dismiss(), so isDialogShowing() answers without a dialog
	 * instance.
	 */
	private static boolean mShowing = false;
	private static String S_CHIP_TIPS = "";
	
	/**
	 * Static cache shared by every dialog instance. An empty list forces a new request whatever
	 * the timestamp says.
	 */
	private static String mDataNote = "";
	private static ArrayList<ChaUserNode> mDataUserNodes
						= new ArrayList<ChaUserNode>();
	private static long mLastLoadAllUserInfoTick = 0;
	
	private LinearLayout mLayoutUserNodes = null;
	private ProgressDialog mDlgProgress = null;
	private TextView mTvNote = null;
	private TextView mTvRank = null;
	private TextView mTvChip = null;
	private Button mBtnCoins = null;
	private Button mBtnAddChip;
	private Button mBtnReduceChip;
	/**
	 * These defaults are replaced by initDataItemNodes() during construction.
	 */
	private int mMaxChipNum = 10;
	private int mMinChipNum = 1;
	private int mChipNum = 2;
	private int mChipNumUnit = 1;
	private IChaChooseUserListener mListener = null;
	/**
	 * Makes gotoGameScene() run only once, so the stake is deducted only once per dialog.
	 */
	private boolean mLevelSelected = false;

	public ChaChooseUserDlg(Context context) {
		super(context);
		initDialog();
	}

	public ChaChooseUserDlg(Context context, int theme, IChaChooseUserListener l) {
		super(context, theme);
		mListener = l;
		initDialog();
	}

	protected ChaChooseUserDlg(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	/**
	 * S_CHIP_TIPS and the stake must be set before tryLoadAllUserInfo(), because that call
	 * refreshes the UI at once and may use the tips as the note.
	 */
	private void initDialog() {
		setContentView(R.layout.cha_user_list);
		S_CHIP_TIPS = getContext().getString(R.string.msg_chip_tips);
		
		resetLayout(); //初始化主UI.
		initDataItemNodes(); //根据金币数计算筹码范围.
		tryLoadAllUserInfo();
	}

	private void resetLayout() {
		mTvChip = (TextView) findViewById(R.id.tv_chip);
		mBtnAddChip = (Button) findViewById(R.id.btn_add_chip);
		mBtnAddChip.setOnClickListener(this);
		mBtnReduceChip = (Button) findViewById(R.id.btn_reduce_chip);
		mBtnReduceChip.setOnClickListener(this);
		mLayoutUserNodes = (LinearLayout) findViewById(R.id.ll_item_nodes);
		mTvNote = (TextView) findViewById(R.id.tv_note);
		mDlgProgress = new ProgressDialog(getContext());
		// Runs on every stake change and re-enables both buttons first. It then disables "add" at
		// the maximum or at the coin balance, and "reduce" at the minimum. Example: 250 coins
		// gives a unit of 10 and a range of 10 to 100. A stake of 100 disables "add" and shows 150
		// coins left. mBtnCoins is assigned below this line, which is fine only because the text
		// first changes later, in updateLayoutUserNodes().
		mTvChip.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				int num = Integer.valueOf(s.toString());
				int myCoins = CMainApp.mOffer.queryPoints();
				mBtnAddChip.setEnabled(true);
				mBtnReduceChip.setEnabled(true);
				if (num >= mMaxChipNum || num >= myCoins) {
					mBtnAddChip.setEnabled(false);
				} 
				if (num <= mMinChipNum) {
					mBtnReduceChip.setEnabled(false);
				}
				mBtnCoins.setText(String.valueOf(myCoins-num));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mTvRank = (TextView) findViewById(R.id.tv_rank);
		mBtnCoins = (Button) findViewById(R.id.btn_coins);
		mBtnCoins.setOnClickListener(this);
	}

	/**
	 * 刷新主UI.
	 */
	private void updateLayoutUserNodes() {
		mTvNote.setText(mDataNote);
		mTvChip.setText(String.valueOf(mChipNum));
		// The rows are rebuilt from scratch on each refresh, from the static list.
		mLayoutUserNodes.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		Iterator<ChaUserNode> iter = mDataUserNodes.iterator();
		String userId = CSocial.getInstance().getUserId();
		while (iter.hasNext()) {
			final ChaUserNode cun = iter.next();
			View view = inflater.inflate(R.layout.cha_user_list_node, null);
			// The player's own row is found by matching the user id to the node's email. That row
			// is yellow, shows no bonus, hides its challenge button and saves its rank.
			boolean isSelf = userId.equals(cun.email);
			
			TextView tvNick = (TextView) view.findViewById(R.id.tv_node_nick);
			tvNick.setText(cun.nick + ": "+cun.msg);
			if (isSelf) {
				tvNick.setTextColor(Color.YELLOW);
			}
			TextView tvNodeDesc1 = (TextView) view.findViewById(R.id.tv_node_desc1);
			if (isSelf) {
				// Wins are a_win + p_win, and losses are (a_total - a_win) + p_lose. Example:
				// a_total 10, a_win 6, p_win 2, p_lose 3 shows "8_win, 7_lose".
				tvNodeDesc1.setText((cun.a_win+cun.p_win)+"_win, "
						+(cun.a_total-cun.a_win+cun.p_lose)+"_lose");
			} else {
				tvNodeDesc1.setText((cun.a_win+cun.p_win)+"_win, "
						+(cun.a_total-cun.a_win+cun.p_lose)+"_lose, +"
						+cun.win_bonus+"%");
			}
			TextView tvNodeRank = (TextView) view.findViewById(R.id.tv_node_rank);
			tvNodeRank.setText("NO. "+cun.rank);
			
			Button btnChallenge = (Button) view.findViewById(R.id.btn_node_challenge);
			btnChallenge.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					tryDoChallenge(cun);
				}
			});
			if (isSelf) {
				btnChallenge.setVisibility(View.INVISIBLE);
				CMainApp.mSetting.setValueInt("K_CHA_MY_RANK", cun.rank);
			}
			mLayoutUserNodes.addView(view);
		}
		mTvRank.setText(R.string.title_arena);
	}

	protected void tryDoChallenge(final ChaUserNode cun) {
		// The stake is read back from the text view, so it includes any add or reduce clicks.
		mChipNum = Integer.valueOf(mTvChip.getText().toString());
		int nCoins = CMainApp.mOffer.queryPoints();
		int costCoins = mChipNum + 0;
		if (nCoins < costCoins) {
			GameActivity.ShowAdOfferNoCoinsDlg(costCoins);
		} else {
			// Picks a random level from 1 to 56 inclusive.
			final int nLevel = new Random().nextInt(56)+1;
			String userId = CSocial.getInstance().getUserId();
			
			final Context context = getContext();
			if (mDlgProgress != null) {
				mDlgProgress.setMessage(context.getString(R.string.msg_cha_request));
				mDlgProgress.show();
				// Non-cancelable, so the player cannot leave the wait while the request is
				// pending.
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
					try{
						JSONObject jsonObj = new JSONObject(response);
						// An "rtn" of "0" is the only reply treated as success. Any other value,
						// or JSON that fails to parse, shows a server-error toast.
						if (jsonObj.optString("rtn", "").equalsIgnoreCase("0")) {
							int hisTick = jsonObj.optInt("time", 0);
							//用来配置ChaGameScene场景.
							CMainApp.mSetting.setValueInt("K_CUR_CHA_LEVEL", nLevel);
							// This key also becomes the default stake the next time
							// initDataItemNodes() or getChipNum() runs.
							CMainApp.mSetting.setValueInt("K_CUR_CHA_CHIP_NUM", mChipNum);
							CMainApp.mSetting.setValueInt("K_CUR_CHA_WIN_BONUS", cun.win_bonus);
							CMainApp.mSetting.setValueInt("K_CUR_CHA_HIS_TICK", hisTick);
							CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_EMAIL", cun.email);
							CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_NICK", cun.nick);
							
							// The scene switch and stake deduction happen before the listener is
							// told which opponent was picked.
							gotoGameScene();
							if (mListener != null) {
								mListener.onChaChooseUser(cun);
							}
						} else {
							DZSocialCommon.showToast(R.string.msg_error_server);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DZSocialCommon.showToast(R.string.msg_error_server);
					}
					if (mDlgProgress != null) {
						mDlgProgress.dismiss();
					}
				}
				
				@Override
				public void onHttpRequestFail(int errorCode) {
					if (mDlgProgress != null) {
						mDlgProgress.dismiss();
					}
					DZSocialCommon.showToast(R.string.msg_error_network);
				}
			});
		}
	}
	
	/** 转场, 消耗金币, 关闭Dialog. */
	protected void gotoGameScene() {
		// Switches to the challenge scene, deducts the stake by passing a negative amount and
		// closes the dialog, all at most once.
		if (!mLevelSelected) {
			mLevelSelected = true;
			GameActivity.gotoChallengeGameScene();
			CMainApp.mOffer.updatePoints(0 - mChipNum);
			CSndManager.make().gotoPlaySound("sounds/snd_clicked.ogg");
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// No range check is made here. The bounds rely on the TextWatcher disabling the buttons at
		// the limits.
		if (v.equals(mBtnAddChip)) {
			mChipNum += mChipNumUnit;
			mTvChip.setText(String.valueOf(mChipNum));
		} else if (v.equals(mBtnReduceChip)) {
			mChipNum -= mChipNumUnit;
			mTvChip.setText(String.valueOf(mChipNum));
		} else if (v.equals(mBtnCoins)) {
			CSocial.getInstance().showItemBox("110104");
		}
	}
	
	private void tryLoadAllUserInfo() {
		long tick = System.currentTimeMillis();
		// Reuses the cache only if it is non-empty and less than MS_LOAD_ALL_USER_INFO_INTERVAL
		// old. Otherwise the timestamp is stamped before the request, so a failed request still
		// delays the next reload of a non-empty list.
		if (mDataUserNodes != null && !mDataUserNodes.isEmpty()
				&& tick - mLastLoadAllUserInfoTick < MS_LOAD_ALL_USER_INFO_INTERVAL) {
			updateLayoutUserNodes();
		} else {
			mLastLoadAllUserInfoTick = tick;
			String userId = CSocial.getInstance().getUserId();
			String userPass = CSocial.getInstance().getUserPass();
			
			final Context context = getContext();
			if (mDlgProgress != null) {
				mDlgProgress.setMessage(context.getString(R.string.msg_loading));
				mDlgProgress.show();
			}
			mDataNote = context.getString(R.string.msg_loading);
			String deviceId = CMainApp.getIMEI();
			IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
			ihr.addFixedParam("email", userId);
			ihr.addFixedParam("imei", deviceId);
			ihr.addFixedParam("gameid", "105");
			ihr.addFixedParam("b", userPass);
			// The vrf parameter is the MD5 of deviceId, userId and the script name, joined by "+".
			ihr.addFixedParam("vrf", CUtility.getMD5(deviceId+"+"+userId+"+queryOpponent.php"));
			String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
			urlApi += "competition/queryOpponent.php";
			ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
				@Override
				public void onHttpRequestSucc(String response) {
					boolean bLayoutUpdated = false;
					try{
						JSONObject jsonObj = new JSONObject(response);
						if (jsonObj.optString("rtn", "").equalsIgnoreCase("0")) {
							// The list is cleared only on a successful reply, so error replies
							// keep the old rows.
							mDataUserNodes.clear();
							String[] saUserMsg = getContext().getResources().getStringArray(R.array.sa_user_msg);
							JSONArray data = jsonObj.optJSONArray("data");
							if (data != null && data.length()>0) {
								for (int i=0; i<data.length(); i++) {
									JSONObject tmpObj = data.getJSONObject(i);
									ChaUserNode cun = new ChaUserNode();
									cun.email = tmpObj.optString("e");
									cun.nick = tmpObj.optString("n");
									if (cun.nick != null && cun.nick.length()>0) {
										// The nickname and message arrive URL-encoded in GBK. An
										// empty nickname becomes "Doudou", and an empty message
										// gets a random entry from the sa_user_msg array.
										cun.nick = URLDecoder.decode(cun.nick, "gbk");
									} else {
										cun.nick = "Doudou";
									}
									cun.msg = tmpObj.optString("m");
									if (cun.msg != null && cun.msg.length()>0) {
										cun.msg = URLDecoder.decode(cun.msg, "gbk");
									} else {
										cun.msg = saUserMsg[new Random().nextInt(saUserMsg.length)];
									}
									
									// Maps the short server keys to a_total, a_win, a_lose, p_win,
									// p_lose and rank.
									cun.a_total = tmpObj.optInt("n1");
									cun.a_win = tmpObj.optInt("s1");
									cun.a_lose = tmpObj.optInt("f1");
									cun.p_win = tmpObj.optInt("s0");
									cun.p_lose = tmpObj.optInt("f0");
									cun.rank = tmpObj.optInt("r");
									mDataUserNodes.add(cun);
								}
							}
							
							mDataNote = jsonObj.optString("note");
							if (mDataNote != null && mDataNote.length()>0) {
								mDataNote = URLDecoder.decode(mDataNote, "gbk");
							} else {
								mDataNote = S_CHIP_TIPS;
							}
							// The maximum bonus defaults to 100 when "mb" is missing.
							int maxBonus = jsonObj.optInt("mb", 100);
							int myRank = jsonObj.optInt("r");
							updateRankBonus(mDataUserNodes, myRank, maxBonus);
							
							updateLayoutUserNodes();
							bLayoutUpdated = true;
						} else {
							mDataNote = context.getString(R.string.msg_error_server);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mDataNote = context.getString(R.string.msg_error_server);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (mDlgProgress != null) {
						mDlgProgress.dismiss();
					}
					// Makes sure every non-success path redraws the UI with the error note.
					if (!bLayoutUpdated) {
						updateLayoutUserNodes();
					}
				}
				
				@Override
				public void onHttpRequestFail(int errorCode) {
					if (mDlgProgress != null) {
						mDlgProgress.dismiss();
					}
					mDataNote = context.getString(R.string.msg_error_network);
					updateLayoutUserNodes();
				}
			});
			// Redraws at once, showing the loading note and the current rows while the request is
			// pending.
			updateLayoutUserNodes();
		}
	}
	
	/** 计算更新: 每个OppUserNode的bonus%. */
	private void updateRankBonus(final ArrayList<ChaUserNode> userNodes,
			int userRank, final int maxBonus) {
		// Needs at least two nodes, because the step divides by size - 1. With fewer nodes,
		// win_bonus is left as it was.
		if (userNodes.size() > 1) {
			int maxRank = 0;
			int minRank = Integer.MAX_VALUE;
			for (int i=0; i<userNodes.size(); i++) {
				maxRank = Math.max(userNodes.get(i).rank, maxRank);
				minRank = Math.min(userNodes.get(i).rank, minRank);
			}
			// Example: 5 nodes with ranks 1 to 5, maxBonus 100 and userRank 3 give a step of 25.
			// Ranks 1 and 2 (better than the user) get 100 and 75. Rank 3 gets 0. Ranks 4 and 5
			// get (5-4+1)*25 = 50 and 25.
			int rankStep = maxBonus / (userNodes.size()-1);
			for (int i=0; i<userNodes.size(); i++) {
				if (userNodes.get(i).rank < userRank) {
					userNodes.get(i).win_bonus = (maxRank - userNodes.get(i).rank) * rankStep;
				} else if (userNodes.get(i).rank > userRank) {
					userNodes.get(i).win_bonus = (maxRank - userNodes.get(i).rank+1) * rankStep;
				} else {
					userNodes.get(i).win_bonus = 0;
				}
			}
		}
	}

	/**
	 * 根据UserCoins,动态计算 mMaxChipNum, mMinChipNum,
	 * mChipNumUnit, mChipNum.
	 */
	private synchronized void initDataItemNodes() {
		int nCoins;
		mChipNumUnit = 1;
		nCoins = CMainApp.mOffer.queryPoints();
		final int MY_COINS = nCoins;
		// The unit grows tenfold for each division until the coins are 100 or fewer. Example: 2500
		// coins goes to 250 (unit 10), then 25 (unit 100). That gives a range of 100 to 1000 and a
		// default stake of 200.
		while (nCoins > 100) {
			mChipNumUnit *= 10;
			nCoins /= 10;
		}
		mMaxChipNum = 10 * mChipNumUnit;
		mMinChipNum = 1 * mChipNumUnit;
		
		int nChipNum = CMainApp.mSetting.getValueInt(
				"K_CUR_CHA_CHIP_NUM", 2*mChipNumUnit);
		// Clamps the saved stake into the range and also caps it by the balance. A value below the
		// minimum is raised to the minimum without the balance cap.
		if (nChipNum > mMaxChipNum) {
			mChipNum = Math.min(mMaxChipNum, MY_COINS);
		} else if (nChipNum < mMinChipNum) {
			mChipNum = mMinChipNum;
		} else {
			mChipNum = Math.min(nChipNum, MY_COINS);
		}
	}
	
	/**
	 * 动态更新缓存中的输赢情况.
	 * @param iswin
	 * @param email 对手.
	 */
	public static void updateCachedDataUserNodes(boolean iswin, String email) {
		// Called after a game, with iswin from the player's side. The opponent's p_lose or p_win
		// goes up. The player's a_win or a_lose goes up, along with a_total. The loop stops once
		// both nodes are found.
		if (mDataUserNodes != null) {
			String userId = CSocial.getInstance().getUserId();
			int nComp = 0;
			for (int i=0; i<mDataUserNodes.size(); i++) {
				if (mDataUserNodes.get(i).email.equals(email)) { //匹配对手.
					if (iswin) {
						mDataUserNodes.get(i).p_lose++;
					} else {
						mDataUserNodes.get(i).p_win++;
					}
					nComp++;
				} else if (mDataUserNodes.get(i).email.equals(userId)) { //匹配自己.
					if (iswin) {
						mDataUserNodes.get(i).a_win++;
					} else {
						mDataUserNodes.get(i).a_lose++;
					}
					mDataUserNodes.get(i).a_total++;
					nComp++;
				}
				if (nComp>=2) break;
			}
		}
	}
	
	/**
	 * 根据UserCoins,按initDataItemNodes()的方式计算筹码数.
	 * @return mChipNum.
	 */
	public static int getChipNum() {
		int nCoins;
		int mChipNumUnit = 1;
		nCoins = CMainApp.mOffer.queryPoints();
		final int MY_COINS = nCoins;
		while (nCoins > 100) {
			mChipNumUnit *= 10;
			nCoins /= 10;
		}
		final int mMaxChipNum = 10 * mChipNumUnit;
		final int mMinChipNum = 1 * mChipNumUnit;
		
		int nChipNum = CMainApp.mSetting.getValueInt(
				"K_CUR_CHA_CHIP_NUM", 2*mChipNumUnit);
		int ret;
		if (nChipNum > mMaxChipNum) {
			ret = Math.min(mMaxChipNum, MY_COINS);
		} else if (nChipNum < mMinChipNum) {
			ret = mMinChipNum;
		} else {
			ret = Math.min(nChipNum, MY_COINS);
		}
		return ret;
	}
	
	public static boolean isDialogShowing() {
		return mShowing;
	}
	
	@Override
	public void dismiss() {
		// Also closes the progress dialog, so it does not outlive this one.
		super.dismiss();
		mShowing = false;
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}
	
	@Override
	public void show() {
		// The flag is set before the window appears, so isDialogShowing() is already true while
		// show() runs.
		mShowing = true;
		super.show();
	}
	
	/**
	 * Called with the chosen opponent after the scene switch, and only when the challenge request
	 * succeeds.
	 */
	public interface IChaChooseUserListener {
		void onChaChooseUser(ChaUserNode user);
	}
	
}
