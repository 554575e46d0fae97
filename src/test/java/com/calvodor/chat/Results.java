package com.calvodor.chat;

import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;

import java.util.concurrent.ConcurrentHashMap;

/** What each chat request answered, by key: the success object ("ok" for none) or the error code. */
class Results extends ConcurrentHashMap<String, Object> {
	RKCloudChatRequestCallBack of(String key) {
		return new RKCloudChatRequestCallBack() {
			@Override
			public void onSuccess(Object obj) {
				put(key, obj == null ? "ok" : obj);
			}

			@Override
			public void onFailed(int errCode, Object obj) {
				put(key, errCode);
			}

			@Override
			public void onProgress(int value) {
			}
		};
	}
}
