/*
 * Mutable description of a single HTTP call: target, method, text parameters, files, callback and
 * extra data, all read by the task that runs it. The constructor used picks the method: the
 * host-taking one keeps POST, and the url-only one switches to GET. The cancel flag is shared
 * between threads.
 */
package com.calvodor.android.http;

import com.calvodor.android.http.listener.HttpCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public class Request {
	public static enum RequestType{
		TEXT,
		FILE
	}
		
	public static enum Method{
		POST,
		GET
	}
	
	/**
	 * If this is empty when a RequestTask is built, the task fills it with a generated id. The
	 * executor uses it as the key for cancellation.
	 */
	public String requesterId;
	public RequestType requestType = RequestType.TEXT;
	// for post
	public Method method = Method.POST;
	public HashMap<String, String> params = new HashMap<String, String>();
	// just for file
	public HashMap<String, File> files = new HashMap<String, File>();
	public String filePath;
	public int type;
	
	public String url;
	public HttpHost host;
	public HttpCallback mHttpCallback;
	public Map<String, Object> extraData = new HashMap<String, Object>();
	
	/**
	 * The executor's cancel methods set this flag, and RequestTask reads it on the worker thread
	 * before and after the network call.
	 */
	private volatile boolean isCancel = false;
	
	public synchronized boolean isCancel() {
		return isCancel;
	}
	
	public synchronized void setCalcel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	
	/**
	 * for POST
	 */
	public Request(int requesterType, HttpHost host, String url) {
		super();
		this.type = requesterType;
		this.host = host;
		this.url = url;
	}
	
	/**
	 * for GET
	 */
	public Request(int requesterType, String url) {
		super();
		this.type = requesterType;
		this.url = url;
		// Only this constructor sets GET, and it leaves host null. RequestTask logs only url for
		// GET, so the null host is never dereferenced there.
		this.method = Method.GET;
	}
}
