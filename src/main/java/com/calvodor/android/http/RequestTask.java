/*
 * Runnable that performs one Request through HttpUtil.processRequest, stores the Result, and
 * passes it to the request's callback on the worker thread. Cancellation is checked both before
 * and after the network call. A cancel that arrives during the call does not stop the call itself,
 * but it suppresses the callback. The constructor makes sure each request has an id so the
 * executor can track it.
 */
package com.calvodor.android.http;

import android.text.TextUtils;
import android.util.Log;

import com.calvodor.android.lps.util.RKCloudLog;

import java.util.Locale;

/**
 * 封装Http请求
 * 
 */
public class RequestTask implements Runnable {
	private static final String TAG = RequestTask.class.getSimpleName();
	private final Request request;
	private Result result;

	public RequestTask(Request request) {
		this.request = request;
		if (TextUtils.isEmpty(request.requesterId)) {
			request.requesterId = getNextRequestId();
		}
	}

	/**
	 * Counter shared by every task. It is only touched inside the synchronized getNextRequestId.
	 */
	private static int SERIAL = 0;

	/**
	 * 生成请求ID
	 */
	private static synchronized String getNextRequestId() {
		// The serial runs 1 to 99. At 99 it resets to 0 and is then incremented, so the next id
		// ends in 1. The result looks like "<millis>_1".
		if (SERIAL >= 99) {
			SERIAL = 0;
		}
		SERIAL++;
		return String.format(Locale.US, "%d_%d", System.currentTimeMillis(), SERIAL);
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * Stays null until run has finished the HTTP call. It also stays null if the request was
	 * cancelled before starting.
	 */
	public Result getResult() {
		return result;
	}

	@Override
	public void run() {
		if (request.isCancel()) {
			RKCloudLog.log(Log.WARN, TAG, "requestId "+request.requesterId+", was cancelEd_11111111");
			return;
		}

		RKCloudLog.log(Log.DEBUG, TAG, String.format("--run--start new DoRquestThread url=%s", 
				(request.method==Request.Method.GET ? request.url : request.host.getHostName()+request.url)));
		
		result = HttpUtil.processRequest(request);
		// A cancel during processRequest drops the callback, although the result stays stored in
		// the task.
		if (request.isCancel()) {
			RKCloudLog.log(Log.WARN, TAG, "requestId "+request.requesterId+", was cancelEd_22222222");
			
			return;
		}
		if(request.mHttpCallback!=null){
			request.mHttpCallback.onThreadResponse(result);
		}else{
			RKCloudLog.log(Log.WARN, TAG, "requestId "+request.requesterId+", http callback was null.");
		}
		RKCloudLog.log(Log.DEBUG, TAG, String.format("DoRquestThread--run--end new DoRquestThread url=%s", 
				(request.method==Request.Method.GET ? request.url : request.host.getHostName()+request.url)));
	}
}
