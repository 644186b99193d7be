/*
 * Feedback dialog built on the horn-message layout. It shows how many of MSG_MAX_LENGTH characters
 * remain and sends non-empty text to the server, at most once per MSG_MIN_INTERVAL. The time of
 * the last send is kept in CMainApp.mStats under "last_feedback_tick". A static mShowing flag
 * tracks show and dismiss.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import java.net.URLEncoder;

public class DZFeedbackDlg extends Dialog implements View.OnClickListener {
	private static final String TAG = "DZUseItemHornDlg";

	/*
	 * data members
	 */
	private static final int MSG_MAX_LENGTH = 160;
	/**
	 * 10 × 60 × 1000 = 600000 ms between feedback sends.
	 */
	private static final int MSG_MIN_INTERVAL = 10 * 60 * 1000; // in ms

	private static boolean mShowing = false;

	private EditText mEtMsg = null;
	private TextView mTvBufferLen = null;
	private Button mBtnCommit = null;

	/*
	 * member functions
	 */

	public DZFeedbackDlg(Context context) {
		super(context);
		initDialog();
	}

	public DZFeedbackDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	protected DZFeedbackDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}

	private void initDialog() {
		this.setContentView(R.layout.dz_use_item_horn);

		resetLayout();
	}

	private void resetLayout() {
		MyLog.i(TAG, "resetLayout");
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
				int nLen = s.length();
				// The counter stops at 0 but the text is not cut; for example, 170 characters
				// shows "0".
				if (nLen < MSG_MAX_LENGTH) {
					mTvBufferLen.setText("" + (MSG_MAX_LENGTH - nLen));
				} else {
					mTvBufferLen.setText("0");
				}
			}
		});

		mBtnCommit = (Button) this.findViewById(R.id.btn_commit);
		mBtnCommit.setOnClickListener(this);
		// Clears the button's icons and sets the feedback title, since the layout's commit button
		// is reused here.
		mBtnCommit.setCompoundDrawables(null, null, null, null);
		mBtnCommit.setText(R.string.title_feedback);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnCommit)) {
			String hornMsg = mEtMsg.getEditableText().toString().trim();

			// The trimmed text is only used for the empty check; the text sent below is the
			// untrimmed field content.
			if (hornMsg.length() > 0) {
				String lastTick = CMainApp.mStats.getValueStr("last_feedback_tick", "0");
				// With the default "0" the difference is the whole current time, so the first send
				// always passes. Within the interval, the same toast is shown and the dialog
				// closes without sending.
				if ((System.currentTimeMillis() - Long.valueOf(lastTick)) < MSG_MIN_INTERVAL) {
					DZSocialCommon.showToast(R.string.msg_feedback);
					this.dismiss();
				} else {
					final String userId = CSocial.getInstance().getUserId();
					final String deviceId = CMainApp.getIMEI();

					IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
					ihr.addFixedParam("email", userId);
					ihr.addFixedParam("imei", deviceId);
					ihr.addFixedParam("gameid", "105");
					ihr.addFixedParam("ver", String.valueOf(CMainApp.getVersionCode()));
					ihr.addFixedParam("msg", URLEncoder.encode(mEtMsg.getEditableText().toString()));

					String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
					urlApi = urlApi + "fankui.php";
					// A null listener means the response is ignored; the tick below is saved
					// whatever the request's outcome.
					ihr.requestUrl(urlApi, "", 0, null);

					CMainApp.mStats.setValueStr("last_feedback_tick", String
							.valueOf(System.currentTimeMillis())); // set last send feedback tick

					DZSocialCommon.showToast(R.string.msg_feedback);
					this.dismiss();
				}
			} else {
				DZSocialCommon.showToast(R.string.msg_error_empty_content);
			}
		}
	}

	public static boolean isDialogShowing() {
		return mShowing;
	}

	@Override
	public void dismiss() {
		// Cleared in dismiss() and set in show(), so isDialogShowing() reflects dialogs opened and
		// closed through these overrides.
		mShowing = false;
		super.dismiss();
	}

	@Override
	public void show() {
		mShowing = true;
		super.show();
	}
}
