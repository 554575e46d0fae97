package com.calvodor.sdkbase;

/** Answer of a Request, called on the HTTP thread. */
public interface HttpCallback {
	public void onThreadResponse(Result result);

	public void onThreadProgress(Progress progress);
}
