package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpHost;

/** An HTTP request of the SDK, run by HttpKit and answered on mHttpCallback. */
public class Request {
	public static enum RequestType {
		TEXT, FILE, MESSAGE
	}

	public static enum Method {
		POST, GET
	}

	public String requesterId;
	public RequestType requestType = RequestType.TEXT;
	public Method method = Method.POST;
	public HashMap<String, String> params = new HashMap<String, String>();
	public HashMap<String, File> files;
	/** Where a FILE request stores the downloaded body. */
	public String filePath;
	public int type;
	public String url;
	public HttpHost host;
	public HttpCallback mHttpCallback;

	public Object obj;
	public String arg0;
	public String arg1;

	public long totalUploadFilesSize;
	public int processValue;

	private volatile boolean canceled = false;

	public Request(int type, HttpHost host, String url) {
		this.type = type;
		this.host = host;
		this.url = url;
	}

	/** A canceled request gets no callback. */
	public void cancelRequest() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
