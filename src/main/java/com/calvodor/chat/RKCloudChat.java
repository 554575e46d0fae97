package com.calvodor.chat;

import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

/** Starts and stops the chat part, as RKCloudAV and RKCloudMeeting do for theirs. */
public class RKCloudChat {
	private static final String TAG = RKCloudChat.class.getSimpleName();
	public static RKCloudChatMessageManager rkCloudChatMessageManager;

	private RKCloudChat() {
	}

	/**
	 * After login: opens the account's chats, starts taking chat messages, fetches the notification
	 * settings and syncs the groups.
	 */
	public static void init() {
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(TAG, "RKCloud has not been init.");
			return;
		}
		rkCloudChatMessageManager = RKCloudChatMessageManagerImpl.getInstance();
		RKCloudChatMessageManagerImpl.getInstance().getMsgRemind();
		// The group list comes from the server once per login of the account.
		if (RKCloudChatConfigManager.getInstance(RKCloud.getContext()).getSyncMyGroupsLastTime() == 0) {
			RKCloudChatMessageManagerImpl.getInstance().syncMyGroups();
		}
	}

	/** Before logout: drops the account's chat settings and stops the chat part. */
	public static void unInit() {
		if (rkCloudChatMessageManager != null) {
			RKCloudChatConfigManager.unInit();
			RKCloudChatMessageManagerImpl.release();
			rkCloudChatMessageManager = null;
		}
	}
}
