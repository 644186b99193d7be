/*
 * A dialog offering two actions: jumping to the barrier game scene, or a daily check-in with the
 * social server that credits points. Every constructor runs initDialog, which inflates the layout,
 * wires both buttons, fills the message with a coin count and prepares a progress dialog. Check-in
 * needs a logged-in user; otherwise a login dialog opens instead. A logged-in check-in sends a
 * signed HTTP request whose callbacks update points, show toasts and close the progress and this
 * dialog. A static flag, kept by the show and dismiss overrides, reports visibility across all
 * instances.
 */
package com.soltarel.cha_game;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.soltarel.social.DZLoginDlg;
import com.soltarel.social.DZSocialCommon;
import com.obmerel.core.common.CPluginManager;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AdOfferNoCoinsDlg extends Dialog implements View.OnClickListener {
	/**
	 * Static, so shared by every instance: set in show, cleared in dismiss and read by
	 * isDialogShowing.
	 */
	private static boolean mShowing = false;
	private View mBtnGotoOffer = null;
	private View mBtnGotoCheckin = null;
	private ProgressDialog mDlgProgress = null;
	/**
	 * Coin count for the message; stays 0 when a constructor without coins is used.
	 */
	private int mCoins = 0;

	/**
	 * Called after super in each constructor, so the content view exists before resetLayout looks
	 * up views.
	 */
	private void initDialog() {

		setContentView(R.layout.ad_offer_no_coins_dlg);

		resetLayout();
	}

	public AdOfferNoCoinsDlg(Context context, int theme) {
		super(context, theme);

		initDialog();
	}

	public AdOfferNoCoinsDlg(Context context, int theme, int coins) {
		super(context, theme);
		mCoins = coins;
		initDialog();
	}


	protected AdOfferNoCoinsDlg(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		initDialog();
	}

	public AdOfferNoCoinsDlg(Context context) {
		super(context);

		initDialog();
	}

	private void resetLayout() {
		mBtnGotoOffer = findViewById(R.id.btn_goto_offer);
		mBtnGotoOffer.setOnClickListener(this);
		mBtnGotoCheckin = findViewById(R.id.btn_goto_checkin);
		mBtnGotoCheckin.setOnClickListener(this);

		TextView tvMsg = (TextView) findViewById(R.id.tv_msg_offer_no_coins);
		int coins = mCoins;
		// Non-positive counts fall back to 2, so a dialog built with 0 or without a coin argument
		// shows 2.
		if (coins <= 0) {
			coins = 2;
		}
		tvMsg.setText(String.format(CPluginManager.getInstance()
				.getMainContext().getResources()
				.getString(R.string.msg_offer_no_coins), coins));

		// Created once per dialog and reused for check-in; closed by the request callbacks and by
		// dismiss.
		mDlgProgress = new ProgressDialog(getContext());
		mDlgProgress.setMessage(getContext().getString(R.string.msg_loading));
	}

	@Override
	public void onClick(View v) {

		if (v.equals(mBtnGotoOffer)) {
			// This dialog is dismissed before the scene switch.
			dismiss();
			GameActivity.gotoBarrierGameScene();

		} else if (v.equals(mBtnGotoCheckin)) {
			doGotoCheckin();
		}

	}

	private void doGotoCheckin() {
		// Without login no request is sent; the user must tap check-in again after logging in.
		if (!CSocial.getInstance().isLogin()) {
			tryLogin();
			DZSocialCommon.showToast(R.string.msg_checkin_tips);

		} else {
			final Context context = getContext();
			// build the check-in request
			final String userId = CSocial.getInstance().getUserId();
			final String userPass = CSocial.getInstance().getUserPass();
			final String deviceId = CMainApp.getIMEI();
			IHttpService.IHttpRequest ihr = CMainApp.mHttpService
					.createHttpRequest();
			ihr.addFixedParam("gameid", "105");
			ihr.addFixedParam("b", userPass);
			ihr.addFixedParam("email", userId);
			ihr.addFixedParam("imei", deviceId);
			ihr.addFixedParam("ver",
					String.valueOf(CMainApp.getVersionCode()));
			// The vrf value is the MD5 of device id, user id and "105" joined by "+", e.g.
			// "D+U+105".
			ihr.addFixedParam(
					"vrf",
					CUtility.getMD5(deviceId + "+" + userId + "+"
							+ "105"));
			String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
			urlApi += "signOn.php";
			// Both callbacks close the progress dialog; only a parsed reply also dismisses this
			// dialog, so network failures leave it open for a retry.
			ihr.requestUrl(urlApi, "",
					0,
					new IHttpService.IHttpRequestEvent() {

						@Override
						public void onHttpRequestSucc(String response) {
							try {
								JSONObject jsonObj = new JSONObject(response);
								String rtn = jsonObj.optString("rtn", "");
								if (rtn.equalsIgnoreCase("0")) {
									// A missing coinadded field defaults to "0", so the points
									// update adds nothing.
									String coinsAdded = jsonObj.optString(
											"coinadded", "0");
									int coinadded = Integer
											.valueOf(coinsAdded);
									// update offer
									CMainApp.mOffer.updatePoints(coinadded);
									// show info
									String msg = String
											.format(context
													.getResources()
													.getString(
															R.string.msg_checkin_success),
													coinadded);
									DZSocialCommon.showToast(msg);

								} else {
									// Any non-zero rtn picks a toast by code, then opens item box
									// "110104"; this dialog is still dismissed below.
									if (rtn.equalsIgnoreCase("23000")) {
										DZSocialCommon
												.showToast(R.string.msg_error_checkin_too_much);
									} else {
										DZSocialCommon
												.showToast(R.string.msg_error_server);
									}
									// goto player info
									CSocial.getInstance()
											.showItemBox("110104");
								}
								dismiss();

							} catch (JSONException e) {
								e.printStackTrace();
								DZSocialCommon
										.showToast(R.string.msg_error_server);
							}
							if (mDlgProgress != null) {
								mDlgProgress.dismiss();
							}
						}

						@Override
						public void onHttpRequestFail(int errorCode) {
							DZSocialCommon
									.showToast(R.string.msg_error_network);
							if (mDlgProgress != null) {
								mDlgProgress.dismiss();
							}
						}
					});
			// Shown after the request is queued; this replaces the loading text set in
			// resetLayout.
			mDlgProgress.setMessage(context.getResources().getString(
					R.string.msg_connecting_server));
			mDlgProgress.show();
		}
	}

	private void tryLogin() {
		DZLoginDlg dlg = new DZLoginDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.show();
	}

	/**
	 * 判断当前Dialog是否显示
	 * 
	 * @return
	 */
	public static boolean isDialogShowing() {
		return mShowing;
	}
	
	@Override
	public void dismiss() {
		// Clearing the flag and the progress dialog here keeps no spinner alive once this dialog
		// closes.
		super.dismiss();
		mShowing = false;
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}
	
	@Override
	public void show() {
		// The flag is set before super.show, so it reads true while the dialog is appearing.
		mShowing = true;
		super.show();
	}
}
