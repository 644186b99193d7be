/*
 * Lets the user choose how many of one prop to exchange for points, and sends that exchange to the
 * server. The prop is looked up by mPropId in DZExchangeBoxDlg.mDataItemNodes. A text watcher caps
 * the quantity at MSG_MAX_PROP_NUM and keeps mCoins equal to price times quantity. Pressing OK
 * takes mCoins from the point balance before the request is sent, and gives them back if the
 * server rejects the exchange or replies with JSON that cannot be parsed. Failed requests are
 * retried after 10 s and then after 30 s. A static flag, set when a dialog is built and cleared on
 * dismiss, is what canCreateInstance reads.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class DZExchangePropDlg extends Dialog implements View.OnClickListener {
	private static final String TAG = "DZExchangePropDlg";

	/*
	 * data members
	 */
	private static int S_INSTANCE_NUM = 0;
	/**
	 * Upper limit on the quantity typed into mEtPropNum; larger entries are rewritten to this
	 * value.
	 */
	private static final int MSG_MAX_PROP_NUM = 10;

	private EditText mEtPropNum = null;
	private TextView mTvDqbNum = null;
	private Button mBtnOk = null;
	private Button mBtnCancel = null;

	private String mPropId = "";
	/**
	 * Total cost of the current quantity (price × quantity). It is the amount deducted, sent as
	 * "dqb" and hashed into "vrf".
	 */
	private int mCoins = 0;

	private ProgressDialog mDlgProgress = null;

	private String mTitleCoin = "";

	/**
	 * Set only by cancel(), so isCancel() lets a caller tell a user cancel apart from the dismiss
	 * that follows a successful exchange.
	 */
	private boolean mCancel = false;
	/**
	 * Number of failed request attempts so far, which chooses the next step in onHttpRequestFail:
	 * 0 waits 10 s, 1 waits 30 s, 2 or more gives up.
	 */
	private int mRetryTimes = 0;

	/*
	 * member functions
	 */
	public DZExchangePropDlg(Context context) {
		super(context);
		initDialog();
	}

	public DZExchangePropDlg(Context context, int theme, String propId) {
		super(context, theme);
		mPropId = propId;
		initDialog();
	}

	protected DZExchangePropDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}

	private void initDialog() {
		this.setContentView(R.layout.dz_item_buy_prop);

		// Stores 1 rather than adding to the count, so S_INSTANCE_NUM works as an "a dialog
		// exists" flag.
		updateInstanceNum(1);

		resetLayout();
	}

	@Override
	public void dismiss() {
		// Clears the flag before the real dismiss so canCreateInstance() allows a new dialog
		// afterwards; cancel() also reaches here through Dialog.cancel.
		updateInstanceNum(0);
		super.dismiss();
	}

	private void resetLayout() {
		MyLog.i(TAG, "resetLayout");
		// If the map is null or has no entry for mPropId, nothing is filled in: the buttons get no
		// listeners and mDlgProgress stays null.
		if (DZExchangeBoxDlg.mDataItemNodes != null) {
			if (DZExchangeBoxDlg.mDataItemNodes.containsKey(mPropId)) {
				mTitleCoin = " " + this.getContext().getResources().getString(R.string.title_coin);

				final String titleCost = this.getContext().getResources().getString(R.string.title_cost);

				mDlgProgress = new ProgressDialog(getContext());

				mBtnOk = (Button) this.findViewById(R.id.btn_ok);
				mBtnOk.setOnClickListener(this);
				mBtnCancel = (Button) this.findViewById(R.id.btn_cancel);
				mBtnCancel.setOnClickListener(this);

				final DZPropNode itemProp = DZExchangeBoxDlg.mDataItemNodes.get(mPropId).itemProp;
				final ImageView ivIcon = (ImageView) this.findViewById(R.id.iv_icon);
				ivIcon.setImageResource(itemProp.dz_prop_icon);

				TextView tvDesc = (TextView) this.findViewById(R.id.tv_item1_desc);
				tvDesc.setText(itemProp.dz_prop_desc);

				TextView tvPromotion = (TextView) this
						.findViewById(R.id.tv_item1_promotion);
				tvPromotion.setText(titleCost
						+ String.valueOf(itemProp.dz_prop_ex_price) + mTitleCoin);

				TextView tvPrice = (TextView) this.findViewById(R.id.tv_item1_price);
				tvPrice.setVisibility(View.GONE);

				mTvDqbNum = (TextView) this.findViewById(R.id.tv_dqb_num);
				mTvDqbNum.setText("0" + mTitleCoin);

				mEtPropNum = (EditText) this.findViewById(R.id.et_prop_num);
				mEtPropNum.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						String msg = String.valueOf(mCoins) + mTitleCoin;
						try {
							// Empty or non-numeric text throws here; the catch keeps the label at
							// the previous mCoins, which is left unchanged. Example: price 50 and
							// input "12" gives num = 10, mCoins = 500, label "500" plus the coin
							// title.
							int num = Integer.valueOf(s.toString());
							if (num > MSG_MAX_PROP_NUM) {
								// Setting the text runs this watcher again with "10", which works
								// out the same cost before the outer call finishes.
								mEtPropNum.setText(String.valueOf(MSG_MAX_PROP_NUM));
								num = MSG_MAX_PROP_NUM;
							}

							mCoins = itemProp.dz_prop_ex_price * num;
							msg = String.valueOf(mCoins) + mTitleCoin;
						} catch (Exception e) {
							e.printStackTrace();
						}
						mTvDqbNum.setText(msg);
					}
				});
				// Setting "1" fires the watcher, so mCoins and the label start at one unit's
				// price.
				mEtPropNum.setText("1");
			}
		}
	}

	public boolean isCancel() {
		return mCancel;
	}

	@Override
	public void cancel() {
		mCancel = true;
		super.cancel();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnOk)) {
			// Points are checked and deducted before the request goes out; the response handler
			// refunds them when the exchange does not go through.
			if (CMainApp.mOffer.queryPoints() >= mCoins) {
				CMainApp.mOffer.updatePoints(0 - mCoins);
				this.doExchangeProp();
			} else {
				DZSocialCommon.showToast(R.string.msg_error_need_coin);
			}
		} else if (v.equals(mBtnCancel)) {
			this.cancel();
		}
	}

	private void doExchangeProp() {
		final Context context = getContext();
		final String userId = CSocial.getInstance().getUserId();
		final String userPass = CSocial.getInstance().getUserPass();
		final String deviceId = CMainApp.getIMEI();

		final IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("propid", mPropId);
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("b", userPass);
		ihr.addFixedParam("dqb", String.valueOf(mCoins));
		ihr.addFixedParam("num", mEtPropNum.getEditableText().toString());
		ihr.addFixedParam("gameid", "105");

		// Signature over device id, user id, prop id and coin total joined by "+", in the same
		// order as the matching request parameters.
		final String vrf = CUtility.getMD5(deviceId + "+" + userId + "+" + mPropId
				+ "+" + String.valueOf(mCoins));
		ihr.addFixedParam("vrf", vrf);

		final String urlApi = CMainApp.getRemoteConfigUrl(1008) + "props/exchangeProp.php";
		// A named local class lets retry() pass myEvent.this, so every retry reuses the same
		// request object ihr and the same listener.
		class myEvent implements IHttpService.IHttpRequestEvent {

			@Override
			public void onHttpRequestSucc(String response) {
				try {
					final JSONObject jsonObj = new JSONObject(response);

					// Only rtn equal to "0" counts as success; a missing rtn defaults to "" and
					// takes the failure branch.
					if (jsonObj.optString("rtn", "").equalsIgnoreCase("0")) {
						final String ktick = "K_LAST_USER_EXCHANGE_TICK_BASE_"
								+ userId + mPropId;
						CMainApp.mStats.setValueStr(ktick, String.valueOf(System
								.currentTimeMillis()));

						// When the server omits "interval", "3600000" is stored. Both stats keys
						// end in userId + mPropId, so the time and interval are kept per user and
						// prop.
						final String interval = jsonObj.optString("interval", "3600000");
						CMainApp.mStats.setValueStr("K_INTERVAL_USER_EXCHANGE_TICK_BASE_"
								+ userId + mPropId, interval);

						onExchangePropSucc();
					} else {
						onExchangePropFail();
						CMainApp.mOffer.updatePoints(mCoins);
					}
				} catch (JSONException e) {
					CMainApp.mOffer.updatePoints(mCoins);
					e.printStackTrace();

					Toast.makeText(context,
							context.getResources().getString(R.string.msg_error_server),
							Toast.LENGTH_SHORT).show();
				}

				// Runs after both success and failure; a successful exchange has already dismissed
				// the main dialog in onExchangePropSucc.
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				if (mRetryTimes == 0) {
					mRetryTimes++;
					retry(10 * 1000);
				} else if (mRetryTimes == 1) {
					mRetryTimes++;
					retry(30 * 1000);
				} else if (mRetryTimes >= 2) {
					onExchangePropFail();
				}

				// The progress dialog is closed even when a retry is scheduled, so retries run
				// without it.
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
			}

			private void retry(final long delay) {
				// A Handler built without a Looper binds to the looper of the thread running this
				// callback, which therefore needs one.
				final Handler retryHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ihr.requestUrl(urlApi, "", 0, myEvent.this);
						super.handleMessage(msg);
					}
				};
				retryHandler.sendEmptyMessageDelayed(0, delay);
			}
		}

		ihr.requestUrl(urlApi, "", 0, new myEvent());

		// The progress dialog is shown after the request is issued; mDlgProgress is non-null here
		// because OK only has a listener when resetLayout found the prop.
		mDlgProgress.setMessage(context.getResources().getString(R.string.msg_connecting_server));
		mDlgProgress.show();
	}

	private void onExchangePropSucc() {
		DZSocialCommon.showToast(R.string.msg_exchange_prop_succ);
		dismiss();
	}

	private void onExchangePropFail() {
		DZSocialCommon.showToast(R.string.msg_error_server);
	}

	/**
	 * True only while no dialog is alive between construction and dismiss, since the flag is only
	 * ever set to 1 or 0.
	 */
	public static synchronized boolean canCreateInstance() {
		return (S_INSTANCE_NUM == 0);
	}

	private synchronized void updateInstanceNum(int num) {
		S_INSTANCE_NUM = num;
	}
}
