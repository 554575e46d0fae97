package com.calvodor.sdkbase.http;

import android.content.Context;

import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.GetMessage;

/** The facade RKCloudHttpKit calls: requests go to SynRequest, message fetches to GetMessage. */
public class HttpKit {
	private static HttpKit mInstance;
	private final Context mContext;

	private HttpKit(Context context) {
		mContext = context;
	}

	public static synchronized HttpKit getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new HttpKit(context);
		}
		return mInstance;
	}

	public void execute(Request req) {
		SynRequest.getInstance(mContext).execute(req);
	}

	public void getMessageExecute(Request req) {
		GetMessage.getInstance(mContext).execute(req);
	}

	public Result directRequest(Request req) {
		return SynRequest.getInstance(mContext).directRequest(req);
	}

	public void abortHttpRequest(String requestId) {
		SynRequest.getInstance(mContext).abortRequest(requestId);
	}

	public void clearHttpRequest() {
		SynRequest.getInstance(mContext).interuptAllRequest();
		GetMessage.getInstance(mContext).interuptAllRequest();
	}
}
