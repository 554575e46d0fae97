/*
 * No-op HttpCallback whose two methods ignore their argument, letting a subclass override just one
 * of them.
 */
package com.calvodor.android.http.listener;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;

public class SimpleHttpCallback implements HttpCallback{

	@Override
	public void onThreadResponse(Result result) {
		
	}

	@Override
	public void onThreadProgress(Progress progress) {
		
	}

}
