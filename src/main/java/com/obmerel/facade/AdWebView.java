/*
 * A WebView whose loadUrl first fetches the URL through the app's HTTP service and hands it to the
 * real WebView.loadUrl only on success, hiding itself on failure.
 */
package com.obmerel.facade;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obmerel.core.idl.IHttpService;

public class AdWebView extends WebView {
	
	public AdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AdWebView(Context context) {
		super(context);
	}

	@Override
	public final void loadUrl(final String url) {
		final WebSettings settings = this.getSettings();
		// Serves a cached copy when one exists and otherwise loads from the network.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		this.setBackgroundColor(Color.TRANSPARENT);
		final IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.requestUrl(url, "", 0, new IHttpService.IHttpRequestEvent(){

			@Override
			public void onHttpRequestSucc(String respContent) {
				// Calls the WebView implementation directly so this override is not re-entered;
				// the fetched content itself is ignored.
				AdWebView.super.loadUrl(url);
			}
			// INVISIBLE hides the banner but keeps its space in the layout.
			@Override
			public void onHttpRequestFail(int errorCode) {
				/* INVISIBLE */
				AdWebView.this.setVisibility(View.INVISIBLE);
			}
			
		});
	}
	
}
