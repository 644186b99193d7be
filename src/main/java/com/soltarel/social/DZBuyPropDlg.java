/*
 * Shows a purchase dialog for one prop, looked up by id in DZItemBoxDlg.mDataItemNodes. It
 * displays the prop's icon, description, price and discounted price, and recomputes the total DQB
 * cost as the user edits the quantity. Pressing OK sends the prop id, user credentials, device
 * IMEI, cost, quantity and an MD5 check value to a remote buyProp.php endpoint while a progress
 * dialog is shown. The JSON "rtn" field then decides between success, insufficient DQB and
 * failure. Static flags record whether an instance exists and whether one is showing, which
 * callers can read through canCreateInstance and isDialogShowing.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DZBuyPropDlg  extends Dialog
implements View.OnClickListener{	
	private static final String TAG  = "DZBuyPropDlg";
	/**
	 * Holds 1 from construction until dismiss and 0 otherwise; it is assigned rather than
	 * incremented, so it acts as a flag and not as a count.
	 */
	private static int S_INSTANCE_NUM = 0;
	private EditText mEtPropNum = null;
	private TextView mTvDqbNum = null;
	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	private String mPropId = "";
	/**
	 * Total cost of the entered quantity, recomputed by the text watcher and sent with the request
	 * both as a parameter and inside the check value.
	 */
	private float mDqb = 0.0f;
	private ProgressDialog mDlgProgress = null;
	/**
	 * Set only by cancel, so callers can tell a user cancel apart from a dismissal after a
	 * successful purchase.
	 */
	private boolean mCancel = false;
	private static boolean mShowing = false;
	
	public DZBuyPropDlg(Context context) {
		super(context);
		initDialog();
	}
	
	/**
	 * Only this constructor sets the prop id; the other two leave mPropId at its default.
	 */
	public DZBuyPropDlg(Context context, int theme, String propId) {
		super(context, theme);
		mPropId = propId;
		initDialog();
	}

	protected DZBuyPropDlg(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	private void initDialog() {
		setContentView(R.layout.dz_item_buy_prop);
		updateInstanceNum(1);
		resetLayout();
	}
	
	private void resetLayout() {
		MyLog.i(TAG, "resetLayout");
		// Without a matching entry the method returns before any view is wired, leaving the
		// buttons, progress dialog and quantity field null.
		if (DZItemBoxDlg.mDataItemNodes == null
				|| !DZItemBoxDlg.mDataItemNodes.containsKey(mPropId)) {
			return;
		}

		mDlgProgress = new ProgressDialog(getContext());
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(this);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);
		
		final DecimalFormat dcmFmt = new DecimalFormat("0.00");
		final DZPropNode itemProp = DZItemBoxDlg.mDataItemNodes
				.get(mPropId).itemProp;
		ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
		ivIcon.setImageResource(itemProp.dz_prop_icon);
		TextView tvDesc = (TextView) findViewById(R.id.tv_item1_desc);
		tvDesc.setText(itemProp.dz_prop_desc);
		String titlePrice = getContext().getString(R.string.title_price);
		String titlePromotion = getContext().getString(R.string.title_promotion);
		TextView tvPromotion = (TextView) findViewById(R.id.tv_item1_promotion);
		// Promotion line shows price times discount; for example, price 10 with discount 0.8 gives
		// 8.00 DQB.
		tvPromotion.setText(titlePromotion
				+ dcmFmt.format(itemProp.dz_prop_price * itemProp.dz_prop_discount)
				+ " DQB");
		TextView tvPrice = (TextView) findViewById(R.id.tv_item1_price);
		tvPrice.setText(titlePrice +  dcmFmt.format(itemProp.dz_prop_price) + " DQB");
		mTvDqbNum = (TextView) findViewById(R.id.tv_dqb_num);
		mTvDqbNum.setText(dcmFmt.format(0) + " DQB");
		
		mEtPropNum = (EditText) findViewById(R.id.et_prop_num);
		mEtPropNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Starts from the previous total, so input that fails to parse, such as an empty
				// field, leaves the label showing the last valid cost.
				String msg = dcmFmt.format(mDqb) + " DQB";
				try {
					// Quantity times unit price times discount; for example, entering 3 with price
					// 10 and discount 0.8 gives 24.00 DQB.
					mDqb = Integer.valueOf(s.toString()) * itemProp.dz_prop_price
							* itemProp.dz_prop_discount;
					msg = dcmFmt.format(mDqb) + " DQB";
				} catch (Exception e) {
					e.printStackTrace();
				}
				mTvDqbNum.setText(msg);
			}
		});
		// Setting the default quantity fires afterTextChanged, which fills in the initial total.
		mEtPropNum.setText("1");
	}

	public boolean isCancel() {
		return mCancel;
	}
	
	@Override
	public void cancel() {
		// Dialog.cancel dismisses the dialog, which runs the overridden dismiss and clears both
		// static flags.
		mCancel = true;
		super.cancel();
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(mBtnOk))
			doBuyProp();
		else if(v.equals(mBtnCancel))
			cancel();
	}
	
	private void doBuyProp() {
		final Context context = getContext();
		//////////////////获取用户名及密码///////////////////////////
		String userId = CSocial.getInstance().getUserId();
		String userPass = CSocial.getInstance().getUserPass();
		//////////////////准备http请求///////////////////////////
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("propid", mPropId);
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("b", userPass);
		ihr.addFixedParam("dqb", String.valueOf(mDqb));
		ihr.addFixedParam("num",
				mEtPropNum.getEditableText().toString());
		ihr.addFixedParam("gameid", "105");//游戏id
		// Check value is the MD5 of device id, user id, prop id and cost joined with "+", using
		// the same mDqb string sent as the dqb parameter.
		ihr.addFixedParam("vrf",
				CUtility.getMD5(deviceId + "+" + userId + "+" + mPropId + "+"
						+ String.valueOf(mDqb)));
		// Base URL comes from remote config, and the endpoint path is appended to it.
		String urlApi = CMainApp.getRemoteConfigUrl(1008);
		urlApi += "props/buyProp.php";

		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {

			@Override
			public void onHttpRequestSucc(String response) {
				try {
					JSONObject jObj = new JSONObject(response);
					String rtn = jObj.optString("rtn", "");
					// An rtn of "0" closes the dialog, "3" reports insufficient DQB and keeps the
					// dialog open, and any other value shows a server error.
					if (rtn.equalsIgnoreCase("0"))
						onBuyPropSucc();
					else if (rtn.equalsIgnoreCase("3"))
						DZSocialCommon
								.showToast(R.string.msg_error_need_dqb);
					else
						onBuyPropFail();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.msg_error_server),
							Toast.LENGTH_SHORT).show();
				}
				// The progress dialog is dismissed after every reply, including malformed JSON.
				if (mDlgProgress != null)
					mDlgProgress.dismiss();
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				onBuyPropFail();
				if (mDlgProgress != null)
					mDlgProgress.dismiss();
			}
		});
		// The progress dialog is shown after requestUrl returns; both callbacks dismiss it.
		mDlgProgress.setMessage(context.getResources().getString(
				R.string.msg_connecting_server));
		mDlgProgress.show();
	}
	
	private void onBuyPropSucc() {
		DZSocialCommon.showToast(R.string.msg_buy_prop_succ);
		this.dismiss();
	}
	
	private void onBuyPropFail() {
		DZSocialCommon.showToast(R.string.msg_error_server);
	}
	
	/**
	 * True when no instance has been created since the last dismiss.
	 */
	public static synchronized boolean canCreateInstance() {
		return (S_INSTANCE_NUM == 0);
	}
	
	private synchronized void updateInstanceNum(int num) {
		S_INSTANCE_NUM = num;
	}
	
	public static boolean isDialogShowing() {
		return mShowing;
	}
	
	@Override
	public void dismiss() {
		// Clearing both static flags here means any path that closes the dialog, whether purchase
		// success or cancel, lets a new instance be created.
		updateInstanceNum(0);
		mShowing = false;
		super.dismiss();
	}
	
	@Override
	public void show() {
		mShowing = true;
		super.show();
	}  
}
