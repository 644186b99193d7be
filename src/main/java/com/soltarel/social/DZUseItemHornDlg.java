/*
 * Dialog for writing a horn message and sending it to the social server as one use of the horn
 * prop. A text watcher counts down the characters left from 160. The commit button checks the
 * trimmed text and builds a signed request. A progress dialog covers that request until one of its
 * two callbacks dismisses it. A static flag, set by show and cleared by dismiss, lets other code
 * ask whether such a dialog is open.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

// Writes a horn message and sends it with one horn prop
public class DZUseItemHornDlg extends Dialog implements View.OnClickListener {
	private static final String TAG = "DZUseItemHornDlg";

	/**
	 * Only drives the remaining-characters counter shown in tv_buffer_len.
	 */
	private static final int MSG_MAX_LENGTH = 160;
	private static final String PROP_ID_HORN = "100003";

	/**
	 * Static, so every instance shares it: it holds whatever the last show or dismiss of any
	 * instance set.
	 */
	private static boolean mShowing = false;

	private EditText mEtMsg = null;
	private TextView mTvBufferLen = null;
	private Button mBtnCommit = null;
	private ProgressDialog mDlgProgress = null;

	public DZUseItemHornDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	private void initDialog() {
		// The layout must be set before resetLayout, whose findViewById calls would otherwise
		// return null.
		this.setContentView(R.layout.dz_use_item_horn);

		resetLayout();
	}

	private void resetLayout() {
		MyLog.i(TAG, "resetLayout");
		mDlgProgress = new ProgressDialog(getContext());
		mDlgProgress.setMessage(getContext().getString(R.string.msg_connecting_server));

		mEtMsg = (EditText) this.findViewById(R.id.et_msg);

		mTvBufferLen = (TextView) this.findViewById(R.id.tv_buffer_len);
		mTvBufferLen.setText(String.valueOf(MSG_MAX_LENGTH));

		mEtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts down from 160: 150 characters show 10, and 160 or more show 0.
				int nLen = s.length();
				if (nLen < MSG_MAX_LENGTH) {
					mTvBufferLen.setText("" + (MSG_MAX_LENGTH - nLen));
				} else {
					mTvBufferLen.setText("0");
				}
			}
		});

		mBtnCommit = (Button) this.findViewById(R.id.btn_commit);
		mBtnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnCommit)) {
			// Trimmed, so a message of only spaces counts as empty and sends nothing.
			String hornMsg = mEtMsg.getEditableText().toString().trim();
			if (hornMsg.length() > 0) {
				doSendHorn(hornMsg);
			} else {
				DZSocialCommon.showToast(R.string.msg_error_empty_content);
			}
		}
	}

	private void doSendHorn(String hornMsg) {
		final String userId = CSocial.getInstance().getUserId();
		final String userPass = CSocial.getInstance().getUserPass();
		final String deviceId = CMainApp.getIMEI();

		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("b", userPass);
		// Digest of the device id, user id and prop id joined by "+", sent beside those same
		// values.
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+" + PROP_ID_HORN));
		ihr.addFixedParam("propid", PROP_ID_HORN);
		ihr.addFixedParam("gameid", "105");
		try {
			// Percent-encoded from its GBK bytes; if that charset were unsupported, the trace is
			// printed and the request goes out without msg.
			ihr.addFixedParam("msg", URLEncoder.encode(hornMsg, "gbk"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL) + "props/useProp.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				mDlgProgress.dismiss();
				try {
					JSONObject json = new JSONObject(response);
					// Only an rtn equal to "0", in any case, counts as success. A missing rtn
					// reads as "" and, like unparsable JSON, falls through to the failure toast.
					if (json.optString("rtn", "").equalsIgnoreCase("0")) {
						DZSocialCommon.showToast(R.string.msg_use_horn_succ);
						DZUseItemHornDlg.this.dismiss();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DZSocialCommon.showToast(R.string.msg_use_horn_fail);
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				mDlgProgress.dismiss();
				DZSocialCommon.showToast(R.string.msg_use_horn_fail);
			}
		});
		// Shown after the request is handed over; each callback dismisses it before its toast.
		mDlgProgress.show();
	}

	public static boolean isDialogShowing() {
		return mShowing;
	}

	@Override
	public void dismiss() {
		mShowing = false;
		super.dismiss();
	}

	@Override
	public void show() {
		mShowing = true;
		super.show();
	}
}
