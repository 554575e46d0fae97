/*
 * Reports a meeting request's outcome: a result object or an error code.
 */
package com.calvodor.multiVoice.interfaces;

public interface RKCloudMeetingRequestCallBack {
	abstract public void onSuccess(Object obj);
	abstract public void onFailed(int errCode);
}
