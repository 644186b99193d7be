package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.MyLog;
import com.obmerel.facade.CMainApp;

public class DZGameCenterDlg extends Dialog implements View.OnClickListener {
	private static final String TAG = "DZGameCenterDlg";

	/*
	 * class definition
	 */
	class DZGameCenterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Plain substring checks, so a match anywhere in the URL, query included, sends it to
			// another app.
			if (url.contains(".apk") || (url.contains(".zip"))
					|| (url.contains(".txt"))
					|| (url.contains("market://"))) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				view.loadUrl(url);
			}
			// Returning true stops the WebView's own handling, so the loadUrl in the else branch
			// is what loads in-place links.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Passes a null event; onKeyDown only looks at keyCode for back, so this goes back one
			// page or dismisses.
			DZGameCenterDlg.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			DZSocialCommon.showToast(R.string.msg_error_network);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressDlg();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressDlg();
			super.onPageStarted(view, url, favicon);
		}
	}

	/*
	 * data members
	 */
	public static final int ENTRY_LEADERBOARD = 1000;
	public static final int ENTRY_ITEM_TIPS = 1001;
	public static final int ENTRY_MORE = 1002;

	private static boolean mShowing = false;

	private WebView mWvEntry = null;
	private Button mBtnBack = null;
	private Button mBtnClose = null;
	private TextView mTvTitle = null;

	private ProgressDialog mDlgProgress = null;

	// leaderboard
	private String URL_ENTRY_LEADERBOARD = "http://social.example:8090/web/leaderboard.html";
	/**
	 * Filled from string resources in initDialog; the same applies to the other two titles.
	 */
	private String TITLE_ENTRY_LEADERBOARD = "";

	// item tips page
	private String URL_ENTRY_ITEM_TIPS = "file:///android_asset/item_tips.htm";
	private String TITLE_ENTRY_ITEM_TIPS = "";

	// more page
	private String URL_ENTRY_MORE = "http://m.example/index_en.htm";
	private String TITLE_ENTRY_MORE = "";

	/*
	 * member functions
	 */
	public DZGameCenterDlg(Context context) {
		super(context);
		initDialog();
	}

	public DZGameCenterDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	protected DZGameCenterDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}

	private void initDialog() {
		this.setContentView(R.layout.dz_game_center);

		TITLE_ENTRY_LEADERBOARD = this.getContext().getString(
				R.string.title_forum);
		TITLE_ENTRY_ITEM_TIPS = this.getContext().getString(R.string.title_tips);
		TITLE_ENTRY_MORE = this.getContext().getString(R.string.title_more);

		resetLayout();

		// The back key is handled by the onKeyDown override, which steps through page history
		// before closing.
		this.setCancelable(false);

		// Makes sure the progress dialog does not stay on screen after this dialog closes
		// mid-load.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hideProgressDlg();
			}
		});
	}

	private void resetLayout() {
		mWvEntry = (WebView) this.findViewById(R.id.wv_entry);

		WebSettings settings = mWvEntry.getSettings();
		// JavaScript is enabled for every page this dialog loads, local asset and remote alike.
		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);
		settings.setAppCacheEnabled(true);
		mWvEntry.setSoundEffectsEnabled(true);
		mWvEntry.setScrollContainer(false);
		mWvEntry.setWebViewClient(new DZGameCenterWebViewClient());

		mBtnBack = (Button) this.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnClose = (Button) this.findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(this);

		mTvTitle = (TextView) this.findViewById(R.id.tv_title);
		mDlgProgress = new ProgressDialog(this.getContext());
	}

	public void setEntrance(int entry) {
		switch (entry) {
		case ENTRY_LEADERBOARD:
			tryLoadLeaderboard();
			break;

		case ENTRY_ITEM_TIPS:
			tryLoadItemTips();
			break;

		case ENTRY_MORE:
			tryLoadItemMore();

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnBack)) {
			if (mWvEntry != null) {
				if (mWvEntry.canGoBack()) {
					mWvEntry.goBack();
				} else {
					dismiss();
				}
			}
		} else if (v.equals(mBtnClose)) {
			dismiss();
		}
	}

	private void tryLoadLeaderboard() {
		String userId = CSocial.getInstance().getUserId();
		// Adds game id, URL-encoded user id, IMEI and a timestamp as the query; the timestamp
		// changes on every call.
		String url = URL_ENTRY_LEADERBOARD + "?gameid="
				+ "105" + "&email=" + Uri.encode(userId)
				+ "&i=" + CMainApp.getIMEI() + "&ts="
				+ System.currentTimeMillis();
		// Logs only the base URL, not the query with the user id and IMEI.
		MyLog.i(TAG, "tryLoadLeaderboard, url = " + URL_ENTRY_LEADERBOARD);
		mWvEntry.loadUrl(url);

		mTvTitle.setText(TITLE_ENTRY_LEADERBOARD);
	}

	private void tryLoadItemTips() {
		mWvEntry.loadUrl(URL_ENTRY_ITEM_TIPS);

		mTvTitle.setText(TITLE_ENTRY_ITEM_TIPS);
	}

	private void tryLoadItemMore() {
		mWvEntry.loadUrl(URL_ENTRY_MORE);

		mTvTitle.setText(TITLE_ENTRY_MORE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bhandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The null check covers key events that arrive before the WebView is set.
			if (mWvEntry != null && mWvEntry.canGoBack()) {
				mWvEntry.goBack();
			} else {
				dismiss();
			}
			bhandled = true;
		} else {
			bhandled = super.onKeyDown(keyCode, event);
		}

		return bhandled;
	}

	private void showProgressDlg() {
		if (mDlgProgress != null) {
			// The message and wrap-content size are applied each time, after the dialog is shown.
			mDlgProgress.show();
			mDlgProgress.setMessage(getContext().getString(
					R.string.msg_loading));
			mDlgProgress.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private void hideProgressDlg() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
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
		// Sets the static flag before showing; it stays true until dismiss() on this class clears
		// it.
		mShowing = true;
		super.show();
	}
}
