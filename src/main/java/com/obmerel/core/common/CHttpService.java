/*
 * Runs each HTTP GET built by a request object on a shared cached thread pool and hands its
 * outcome to the main looper. A request object collects fixed query params. Then requestUrl builds
 * the full URL, fetches it on a worker and passes the body or a failure code to deliver, which
 * calls the listener on the main thread.
 */
package com.obmerel.core.common;

import android.os.Handler;
import android.os.Looper;

import com.obmerel.core.idl.IHttpService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET requests run on a worker thread; the listener hears the result on the main looper.
 * A failed connection is reported as error code -1, any HTTP status other than 200 as that status.
 */
public class CHttpService implements IHttpService {
	private static final String TAG = "CHttpService";
	/**
	 * A cached pool gives each request an idle or new worker, so a slow request does not hold up
	 * the others.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public IHttpRequest createHttpRequest() {
		return new CHttpRequest();
	}

	private class CHttpRequest implements IHttpRequest {
		private final StringBuilder mParams = new StringBuilder();

		public synchronized void addFixedParam(String name, String value) {
			if (mParams.length() > 0) mParams.append('&');
			mParams.append(name).append('=').append(value);
		}
		public synchronized void requestUrl(String url, String unused1, int unused2, final IHttpRequestEvent listener) {
			// The URL is fixed at call time, so params added later only affect later sends; with a
			// url ending "?a=1" and params "b=2", the result ends "?a=1&b=2".
			final String fullUrl = mParams.length() <= 0 ? url
					: url + (url.indexOf('?') < 0 ? "?" : "&") + mParams;
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					int code = -1;
					String body = null;
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
						try {
							code = conn.getResponseCode();
							// Only a 200 reply reads a body; any other status leaves body null, so
							// the listener gets that status as its error code.
							if (code == HttpURLConnection.HTTP_OK) body = readText(conn.getInputStream());
						} finally {
							conn.disconnect();
						}
					} catch (IOException e) {
						MyLog.e(TAG, fullUrl + ": " + e);
						// This also covers a read failure after a 200, so a non-null body only
						// comes from a full read.
						code = -1;
					}
					deliver(listener, body, code);
				}
			});
		}
	}

	private void deliver(final IHttpRequestEvent listener, final String body, final int code) {
		// With no listener the outcome is dropped, but the request has still been sent.
		if (listener == null) return;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (body != null) listener.onHttpRequestSucc(body);
				else listener.onHttpRequestFail(code);
			}
		});
	}

	private static String readText(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
