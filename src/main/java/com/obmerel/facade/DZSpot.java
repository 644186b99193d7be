/*
 * Non-cancelable dialog that shows an ad page in a WebView of a given size in dp (300 by 250
 * unless stated) with a 32dp close image at its top-right corner. loadAd clears mReady and loads a
 * URL; when the page finishes, mReady is set and the listener's onReceiveAd fires. Link clicks are
 * handed to the system as VIEW intents instead of navigating inside the dialog. Hiding, whether
 * from the close image or a direct call, notifies onDismissScreen.
 */
package com.obmerel.facade;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class DZSpot  extends Dialog implements View.OnClickListener {
	private DZSpotListener mListener = null;
	public static interface DZSpotListener {
		void onDismissScreen(DZSpot ad);
		void onReceiveAd(DZSpot ad);
	};
	public void setAdListener(DZSpotListener listener) {
		mListener = listener;
	}
	private RelativeLayout mRoot=null; 
	private ImageView mBtnClose=null;
	private WebView mWeb=null;
	private static final int ID_WV_WEB=1000;
	/**
	 * False from each loadAd call until onPageFinished; callers check isReady before showing the
	 * dialog.
	 */
	private boolean mReady=false;
	private String mLastUrl="";
	public boolean isReady() {
		return mReady;
	}
	public void loadAd(String url) {
		this.mReady=false;
		this.mLastUrl=url;
		if (mWeb!=null) mWeb.loadUrl(mLastUrl);
	}
	public void loadAd() {
		// Reloads the last URL only if one was set; a prior loadAd(null) or no prior call makes
		// this a no-op.
		if (mLastUrl!=null && mLastUrl.length()>0) {
			this.mReady=false;
			if (mWeb!=null) mWeb.loadUrl(mLastUrl);
		}
	}
	private Object mTag=null;
	/**
	 * Field initialisers run before the constructor bodies, so this client already exists when
	 * initDialog attaches it to the WebView.
	 */
	private WebViewClient mWebClient = new WebViewClient() {
	     @Override
	     public void onPageFinished(WebView view, String url) {
	         super.onPageFinished(view, url);
	         mReady=true;
	         if (mListener!=null) mListener.onReceiveAd(DZSpot.this);
	     }
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Open clicked links outside the dialog
			Intent intent= new Intent();        
	        intent.setAction("android.intent.action.VIEW");    
	        Uri content_url = Uri.parse(url);   
	        intent.setData(content_url);  
	        try {
	        	DZSpot.this.getContext().startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	        	e.printStackTrace();
	        }
			// Returning true stops the WebView from loading the link itself, even when no activity
			// can handle the intent.
			return true;
		}
	};
	private void initDialog(int dw, int dh) {
		setContentView(createView(dw, dh));
		resetLayout();
		// Not cancelable, so the back key does not dismiss the ad; the close image is the built-in
		// way out.
		setCancelable(false);
	}
	public DZSpot(Context context) {
		super(context);
		mTag=context;
		initDialog(300, 250);
	}
	public DZSpot(Context context, int theme) {
		super(context, theme);
		mTag=context;
		initDialog(300, 250);
	}
	public DZSpot(Context context, int theme, int dw, int dh) {
		super(context, theme);
		mTag=context;
		initDialog(dw, dh);
	}
	protected DZSpot(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mTag=context;
		initDialog(300, 250);
	}
	public Object getmTag() {return mTag;}
	@Override
	public void hide() {
		super.hide();
		if (mListener!=null) mListener.onDismissScreen(this);
	}
	private View createView(int dw, int dh) {
		// Views are built on the activity saved through CMainApp.setCurActivity, not on the
		// dialog's own context.
		Activity act = (Activity) CMainApp.getCurActivity();
		mRoot = new RelativeLayout(act);
		mRoot.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		mWeb = new WebView(act);
		mWeb.setScrollbarFadingEnabled(true);
		mWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWeb.setWebViewClient(mWebClient);
		
		// Converts dp to pixels for this display; at density 2.0 the default 300 by 250 becomes
		// 600 by 500 pixels.
		float fPx=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dw, act.getResources().getDisplayMetrics());
		float fPy=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dh, act.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(Math.round(fPx), Math.round(fPy));
		// These margins are raw pixels, not dp.
		vlp.setMargins(5, 5, 5, 5);
		vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mWeb.setLayoutParams(vlp);
		// The id lets the close image's ALIGN_TOP and ALIGN_RIGHT rules reference the WebView.
		mWeb.setId(ID_WV_WEB);
		mRoot.addView(mWeb);

		mBtnClose=new ImageView(act);
		fPx=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, act.getResources().getDisplayMetrics());
		fPy=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, act.getResources().getDisplayMetrics());
		vlp = new RelativeLayout.LayoutParams(Math.round(fPx), Math.round(fPy));
		vlp.addRule(RelativeLayout.ALIGN_TOP, mWeb.getId());
		vlp.addRule(RelativeLayout.ALIGN_RIGHT, mWeb.getId());
		mBtnClose.setScaleType(ImageView.ScaleType.FIT_XY);
		mBtnClose.setLayoutParams(vlp);
		// If the asset cannot be opened the bitmap is null and the close image shows nothing.
		Bitmap bmp = getImageFromAssetsFile(act, CMainApp.getCommonResPath()+"drawable/ic_close.png");
		mBtnClose.setImageBitmap(bmp);
		mBtnClose.setOnClickListener(this);
		mRoot.addView(mBtnClose);
		return mRoot;
	}
	private void resetLayout() {}
	@Override
	public void onClick(View v) {
		if (v==mBtnClose) {
			// Routes through the overridden hide so the listener is told of the dismissal.
			hide();
		}
	}
	private Bitmap getImageFromAssetsFile(Activity act, String fileName)
	{ 
		Bitmap image = null;
		AssetManager am = act.getAssets();
		try
		{
		InputStream is = am.open(fileName); 
		image = BitmapFactory.decodeStream(is); 
		is.close();
			}
			catch (IOException e) {
			    e.printStackTrace(); 
				}
		return image;
	} 
}
