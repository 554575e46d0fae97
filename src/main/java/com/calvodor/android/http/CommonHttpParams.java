package com.calvodor.android.http;

import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/** Hands out the default HTTP parameters; each call gives a new set that the caller may change. */
public class CommonHttpParams {
	private static final CommonHttpParams INSTANCE = new CommonHttpParams();

	public static CommonHttpParams getInstance() {
		return INSTANCE;
	}

	public HttpParams getHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		return params;
	}
}
