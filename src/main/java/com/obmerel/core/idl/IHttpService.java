package com.obmerel.core.idl;

/**
 * HTTP GET requests. The request runs off the main thread and its result is delivered on the
 * main thread.
 */
public interface IHttpService {
	public static final String IID = "com.obmerel.core.idl.IHttpService";

	public interface IHttpRequestEvent {
		public void onHttpRequestSucc(String response);
		public void onHttpRequestFail(int errorCode);
	}

	public interface IHttpRequest {
		/** Appends name=value to the query as given; the caller encodes the value if needed. */
		public void addFixedParam(String name, String value);
		/**
		 * Sends a GET request for url with the fixed params. Every caller passes "" and 0 for the
		 * two unused arguments. The listener may be null. A request may be sent again.
		 */
		public void requestUrl(String url, String unused1, int unused2, IHttpRequestEvent listener);
	}

	public IHttpRequest createHttpRequest();
}
