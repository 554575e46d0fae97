package com.calvodor.sdkbase.impl;

/** Fixed types of the base part's requests; they are switch labels, so they are constants. */
public class BaseHttpRequestType {
	public static final int BASE_GET_PROFILE = 1;
	public static final int BASE_UPDATE_PROFILE = 2;
	public static final int BASE_GET_MESSAGE = 3;
	public static final int BASE_ACK_MESSAGE = 4;
	public static final int BASE_PUSH_MESSAGE = 5;
	public static final int BASE_SEND_USER_MESSAGE = 6;
}
