package com.calvodor.chat.interfaces;

import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;

import java.util.List;
import java.util.Map;

/** 收到消息的回调 */
public interface RKCloudChatReceivedMsgCallBack {
	public void onReceivedMsg(RKCloudChatBaseChat chatObj, RKCloudChatBaseMessage msgObj);

	public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs);

	/** The message (by serial) changed, e.g. revoked or its receipt arrived. */
	public void onMsgHasChanged(String msgSerialNum);
}
