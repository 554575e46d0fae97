package com.calvodor.android.http.listener;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;

/** Answer of an android.http Request, called on the thread that ran it. */
public interface HttpCallback {
	public void onThreadResponse(Result result);

	public void onThreadProgress(Progress progress);
}
