/*
 * A charge dialog offering a typed amount for two online pay methods, or fixed phone-bill amounts
 * of 5, 10 and 20. Each button passes its method and amount to Billing.pay. A paid result closes
 * the dialog, while a failed one shows a toast and leaves it open. A static flag follows show and
 * dismiss, so callers can skip opening a second dialog.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.MyLog;

import standin.Billing;

// Buys DQB: the amount typed in, paid with Alipay or Tenpay, or a fixed amount paid by phone bill
public class DZChargeDlg extends Dialog implements View.OnClickListener {
	private static final String TAG = "DZChargeDlg";

	/**
	 * Shared by every instance: set in show and cleared in dismiss, which cancel also ends in.
	 */
	private static boolean mShowing = false;

	private EditText mEtDqbNum = null;
	private Button mBtnAlipay = null;
	private Button mBtnTenpay = null;
	private Button mBtnMmb5 = null;
	private Button mBtnMmb10 = null;
	private Button mBtnMmb20 = null;
	private boolean mCancel = false;

	public DZChargeDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	private void initDialog() {
		setContentView(R.layout.dz_item_charge);
		// Must follow setContentView, since the views are looked up in that layout.
		resetLayout();
	}

	private void resetLayout() {
		mEtDqbNum = (EditText) findViewById(R.id.et_dqb_num);
		mBtnAlipay = (Button) findViewById(R.id.btn_ok_alipay);
		mBtnAlipay.setOnClickListener(this);
		mBtnTenpay = (Button) findViewById(R.id.btn_ok_tenpay);
		mBtnTenpay.setOnClickListener(this);
		mBtnMmb5 = (Button) findViewById(R.id.btn_mmb_5);
		mBtnMmb5.setOnClickListener(this);
		mBtnMmb10 = (Button) findViewById(R.id.btn_mmb_10);
		mBtnMmb10.setOnClickListener(this);
		mBtnMmb20 = (Button) findViewById(R.id.btn_mmb_20);
		mBtnMmb20.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view do nothing.
		if (v.equals(mBtnAlipay)) {
			doPay("alipay", getDqbNum());
		} else if (v.equals(mBtnTenpay)) {
			doPay("tenpay", getDqbNum());
		} else if (v.equals(mBtnMmb5)) {
			doPay("mmb", 5);
		} else if (v.equals(mBtnMmb10)) {
			doPay("mmb", 10);
		} else if (v.equals(mBtnMmb20)) {
			doPay("mmb", 20);
		}
	}

	private int getDqbNum() {
		int num = 0;
		try {
			// Text that is empty, not a whole number or beyond int range gives 0, which is still
			// passed on to the pay call; "12" gives 12.
			num = Integer.valueOf(mEtDqbNum.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return num;
	}

	private void doPay(String method, int dqb) {
		MyLog.i(TAG, "doPay, " + method + " " + dqb);
		Billing.pay(method, dqb, new Billing.IPayListener() {
			@Override
			public void onPayResult(boolean paid) {
				if (paid) {
					// Only a paid result closes the dialog, and through dismiss, so mCancel stays
					// false.
					DZChargeDlg.this.dismiss();
				} else {
					DZSocialCommon.showToast(R.string.msg_trade_failed);
				}
			}
		});
	}

	public boolean isCancel() {
		return mCancel;
	}

	@Override
	public void cancel() {
		// Set before the base cancel, which dismisses the dialog, so isCancel tells a back-out
		// from a paid close.
		mCancel = true;
		super.cancel();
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
