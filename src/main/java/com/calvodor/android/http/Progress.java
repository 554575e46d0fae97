/*
 * Immutable holder that pairs a request type and requester id with an integer progress value,
 * exposed only through getters.
 */
package com.calvodor.android.http;

public class Progress {
	private String requesterId = null;
	private int type;
	private int value = 0;

	public Progress(int type, String requesterId, int value) {
		this.type = type;
		this.requesterId = requesterId;
		this.value = value;
	}
	
	public int getRequestType() {
		return type;
	}
	
	public String getRequestId() {
		return requesterId;
	}
	
	public int getProgress() {
		return value;
	}
}
