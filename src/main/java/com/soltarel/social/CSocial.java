/*
 * Keeps one shared social state: the stored user id and password digest, loaded from stats, and a
 * login flag set from the server's reply. Requests go through CMainApp's HTTP service, whose
 * replies arrive on the main thread. Dialogs are posted to the current activity's UI thread and
 * are skipped when one of the same kind is open or no activity is set. Login and score requests
 * both send the stored user with an MD5 check value, while the horn request sends only the game
 * and device ids.
 */
package com.soltarel.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The social facade: the stored user and the login state (read from the GL thread too), the
 * social dialogs, each built and shown on the UI thread of the current Activity, and the score and
 * horn requests to the game's server.
 */
public class CSocial {
	private static final String TAG = "CSocial";
	private static final String K_SOCIAL_USER_ID = "K_SOCIAL_USER_ID";
	private static final String K_SOCIAL_USER_PASS = "K_SOCIAL_USER_PASS";
	/**
	 * How long the latest horn message stays up, passed to showHorn.
	 */
	private static final int HORN_DURATION = 6000; // in ms

	// {prop id, id of its "name:description" string, id of its icon}; the ids are literals, as
	// DZItemBoxDlg finds the first prop with ==
	public static final String[][] DZ_ITEM_NODE_IDs = {
		{"100001", String.valueOf(R.string.DZ_ITEM_1), String.valueOf(R.drawable.dz_ads_cancel)},
		{"100002", String.valueOf(R.string.DZ_ITEM_2), String.valueOf(R.drawable.dz_ads_close)},
		{"100003", String.valueOf(R.string.DZ_ITEM_3), String.valueOf(R.drawable.dz_icon_horn)},
		{"110104", String.valueOf(R.string.DZ_ITEM_4), String.valueOf(R.drawable.dz_get_coins)},
		{"110105", String.valueOf(R.string.DZ_ITEM_5), String.valueOf(R.drawable.dz_unlock)},
		{"110110", String.valueOf(R.string.DZ_ITEM_6), String.valueOf(R.drawable.dz_coin_s)},
		{"110111", String.valueOf(R.string.DZ_ITEM_7), String.valueOf(R.drawable.dz_coin_h)},
		{"110112", String.valueOf(R.string.DZ_ITEM_8), String.valueOf(R.drawable.dz_big_present)},
	};

	private static CSocial mInstance = null;

	private volatile String mUserId = "";
	private volatile String mUserPass = "";
	private volatile boolean mLogin = false;
	private volatile int mLoginState = 0;

	/**
	 * Lazy and synchronized so all threads share one instance; the first call reads stats, so
	 * CMainApp.mStats must be set by then.
	 */
	public static synchronized CSocial getInstance() {
		if (mInstance == null) {
			mInstance = new CSocial();
		}
		return mInstance;
	}

	private CSocial() {
		loadUser();
	}

	private void loadUser() {
		// A user never stored reads as empty, which initSocial treats as no user at all.
		mUserId = CMainApp.mStats.getValueStr(K_SOCIAL_USER_ID, "");
		mUserPass = CMainApp.mStats.getValueStr(K_SOCIAL_USER_PASS, "");
	}

	// At each start: logs the stored user in again, as DZLoginDlg does, without any UI
	public void initSocial() {
		loadUser();
		// Both are cleared before anything is sent; with no stored user the method returns here,
		// leaving the state at 0 and sending nothing.
		mLogin = false;
		mLoginState = 0;
		if (mUserId.length() <= 0) {
			return;
		}
		MyLog.i(TAG, "initSocial, login " + mUserId);

		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", mUserId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("password", mUserPass);
		// The check value is the MD5 of "imei+" followed by the device id.
		ihr.addFixedParam("vrf", CUtility.getMD5("imei+" + deviceId));
		ihr.addFixedParam("imsi", CMainApp.getIMSIPrefix());

		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL) + "userLogin.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// The user counts as logged in only when the reply's rtn field is "0" (case
					// ignored); bad JSON or a failed request leaves the user logged out.
					setLogin(json.optString("rtn", "").equalsIgnoreCase("0"));
				} catch (JSONException e) {
					e.printStackTrace();
					setLogin(false);
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				setLogin(false);
			}
		});
		// State 1 marks the login as sent; the reply changes only mLogin, not this state.
		setLoginState(1);
	}

	// userPass is the MD5 of the password, as sent to the server
	public void trackUser(String userId, String userPass) {
		// Kept both in memory and in stats, so the next initSocial logs this user in; the login
		// flag is left as it is.
		mUserId = userId;
		mUserPass = userPass;
		CMainApp.mStats.setValueStr(K_SOCIAL_USER_ID, userId);
		CMainApp.mStats.setValueStr(K_SOCIAL_USER_PASS, userPass);
	}

	public String getUserId() {
		return mUserId;
	}

	public String getUserPass() {
		return mUserPass;
	}

	public boolean isLogin() {
		return mLogin;
	}

	public void setLogin(boolean login) {
		mLogin = login;
	}

	public int getLoginState() {
		return mLoginState;
	}

	public void setLoginState(int state) {
		mLoginState = state;
	}

	public void showItemBox(String propId) {
		showItemBox(propId, null);
	}

	public void showItemBox(final String propId, final DialogInterface.OnDismissListener listener) {
		// Without a current activity no dialog is built and the listener never runs.
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked on the UI thread, so a second call queued while the box is open is
				// dropped.
				if (!DZItemBoxDlg.isDialogShowing()) {
					DZItemBoxDlg dlg = new DZItemBoxDlg(act, R.style.Theme_SocialDialog, propId);
					dlg.setOnDismissListener(listener);
					dlg.show();
				}
			}
		});
	}

	public void showExchangeBox(final String propId, final DialogInterface.OnDismissListener listener) {
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!DZExchangeBoxDlg.isDialogShowing()) {
					DZExchangeBoxDlg dlg = new DZExchangeBoxDlg(act, R.style.Theme_SocialDialog, propId);
					dlg.setOnDismissListener(listener);
					dlg.show();
				}
			}
		});
	}

	public void showFeedback() {
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!DZFeedbackDlg.isDialogShowing()) {
					DZFeedbackDlg dlg = new DZFeedbackDlg(act, R.style.Theme_SocialDialog);
					dlg.show();
				}
			}
		});
	}

	public void showItemTips() {
		showGameCenter(DZGameCenterDlg.ENTRY_ITEM_TIPS);
	}

	public void showLeaderboard() {
		showGameCenter(DZGameCenterDlg.ENTRY_LEADERBOARD);
	}

	public void showMore() {
		showGameCenter(DZGameCenterDlg.ENTRY_MORE);
	}

	private void showGameCenter(final int entry) {
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!DZGameCenterDlg.isDialogShowing()) {
					DZGameCenterDlg dlg = new DZGameCenterDlg(act, R.style.Theme_SocialDialog);
					dlg.show();
					dlg.setEntrance(entry);
				}
			}
		});
	}

	// Submits the score of the game just over and shows the player's rank
	public void showUserRank() {
		// Reads the score the game left in settings, 0 if none was set.
		submitScore(CMainApp.mSetting.getValueInt("K_CUR_SCORE", 0), true);
	}

	// Without bShowRank the score is sent and the reply ignored; with it, a progress dialog waits
	// for the reply and the rank is shown
	public void submitScore(final int score, boolean bShowRank) {
		// The score is sent even with no activity, and the reply is dropped.
		if (!bShowRank) {
			sendScore(score, null);
			return;
		}
		// When the rank is wanted but there is no activity, the score is not sent at all.
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ProgressDialog dlgProgress = new ProgressDialog(act);
				dlgProgress.setMessage(act.getString(R.string.msg_committing_score));
				dlgProgress.show();
				sendScore(score, new IHttpService.IHttpRequestEvent() {
					@Override
					public void onHttpRequestSucc(String response) {
						// Replies come on the main thread, so the progress dialog is closed here
						// directly.
						dlgProgress.dismiss();
						try {
							JSONObject json = new JSONObject(response);
							if (json.optString("rtn", "").equalsIgnoreCase("0")) {
								String msg = act.getString(R.string.msg_commit_score_succ_1);
								// The rank fills the format slot of the success message; a reply
								// without a rank shows 0.
								DZSocialCommon.showToast(String.format(msg, json.optInt("rank", 0)));
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached both for an rtn other than "0" and for unparsable JSON.
						DZSocialCommon.showToast(R.string.msg_commit_score_fail);
					}

					@Override
					public void onHttpRequestFail(int errorCode) {
						dlgProgress.dismiss();
						DZSocialCommon.showToast(R.string.msg_commit_score_fail);
					}
				});
			}
		});
	}

	private void sendScore(int score, IHttpService.IHttpRequestEvent listener) {
		// Read once so the params and the check value use the same id even if trackUser runs
		// meanwhile.
		String userId = mUserId;
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		// This is the same stored digest the login sends as "password", here under "b".
		ihr.addFixedParam("b", mUserPass);
		ihr.addFixedParam("score", String.valueOf(score));
		// The check value is the MD5 of the device id, "+", the user id and "+submitScore"; device
		// "d1" and user "u" hash "d1+u+submitScore".
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+submitScore"));

		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL) + "submitScore.php";
		ihr.requestUrl(urlApi, "", 0, listener);
	}

	public void showLatestHorn() {
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("imei", CMainApp.getIMEI());

		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL) + "latestHorn.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// The message is URL-decoded as GBK before rtn is checked; it shows only if
					// rtn is "0" and the decoded text is not empty.
					String msg = URLDecoder.decode(json.optString("msg", ""), "gbk");
					if (json.optString("rtn", "").equalsIgnoreCase("0") && msg.length() > 0) {
						DZSocialCommon.showHorn(msg, HORN_DURATION);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// A failed horn request is dropped without telling the player.
			@Override
			public void onHttpRequestFail(int errorCode) {
			}
		});
	}
}
