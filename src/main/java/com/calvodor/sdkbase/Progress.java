/*
 * Carries a progress report for one HTTP request: its type, the requester's id and the current
 * progress value.
 */
package com.calvodor.sdkbase;

public class Progress {
	/**HTTP信息类型*/
	public int type = 0;
	/**请求者id*/
	public String requesterId = null;
	/**进度值*/
	public int value = 0;
	public Progress(int type, String requesterId, int value) {
		super();
		this.type = type;
		this.requesterId = requesterId;
		this.value = value;
	}
}
