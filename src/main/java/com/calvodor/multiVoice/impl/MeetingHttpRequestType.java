/*
 * Gives each meeting HTTP request kind a distinct int code, taken in declaration order from the
 * counter inherited from Type.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.sdkbase.Type;

class MeetingHttpRequestType extends Type {
	//http类型
	public static final int MULTI_VOICE_GET_ROOM = base.getAndIncrement();
	/**
	 * Each constant takes the counter's current value and then advances it, so inserting or
	 * reordering lines shifts every later code.
	 */
	public static final int MULTI_VOICE_GET_ROOM_INFO = base.getAndIncrement();
	public static final int MULTI_VOICE_PUSH_MSG = base.getAndIncrement();
	public static final int MULTI_VOICE_GET_ROOM_FILE = base.getAndIncrement();
	public static final int MULTI_MEDIA_CLOSE_MEETING = base.getAndIncrement();
	public static final int MULTI_MEDIA_MUTE_MEETING = base.getAndIncrement();
	public static final int MULTI_MEDIA_LOOK_MB_VIDEO = base.getAndIncrement();
	public static final int MULTI_MEDIA_MUTE_MB_MEDIA = base.getAndIncrement();
	public static final int MULTI_MEDIA_KICK_MEMBER = base.getAndIncrement();
}
