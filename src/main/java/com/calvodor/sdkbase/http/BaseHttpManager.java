/*
 * Singleton that handles two kinds of events. HTTP results reach onThreadResponse, which hands
 * them unchanged to the CallBack set by setCallBack. Pushed message strings reach
 * onMessageReceive, which copies them and passes them to processReceivedMsgs. That method parses
 * each string, keeps only PPM ones and delivers them to the user-defined message listener, either
 * singly or as one JSON array. setCallBack must run before the first HTTP response, because the
 * response path calls mCallBack without a null check.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.PPM;
import com.calvodor.sdkbase.impl.PushMsg;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：平台 逻辑控制
 */
public class BaseHttpManager implements HttpCallback, RKCloud.MessageCallBack {
	private static final String TAG = BaseHttpManager.class.getSimpleName();

	private BaseHttpManager() {
	}

	private static BaseHttpManager mInstance;

	/**
	 * Creates the one instance on the first call; RKCloudHttpKit uses it as the callback for its
	 * profile requests.
	 */
	public static BaseHttpManager getInstance() {
		if (mInstance == null) {
			mInstance = new BaseHttpManager();
		}
		return mInstance;
	}

	private CallBack mCallBack;

	public interface CallBack {
		void doCallBack(Result result);
	}

	public void setCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	private RKCloudReceivedUserDefinedMsgCallBack mUserDefinedListener;

	public void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack listener) {
		this.mUserDefinedListener = listener;
		// The listener is stored before registering under the PPM type, so it is already set when pushed
		// messages reach onMessageReceive.
		RKCloud.setMessageCallBack(RKCloudModelType.PPM, this);
	}

	@Override
	public void onThreadResponse(Result result) {
		mCallBack.doCallBack(result);
	}

	@Override
	public void onThreadProgress(Progress progress) {
	}

	/**
	 * @see RKCloud.MessageCallBack#onMessageReceive(ArrayList)
	 */
	@Override
	public void onMessageReceive(ArrayList<String> messageList) {
		if (messageList != null && messageList.size() > 0) {
			List<String> lists = new ArrayList<String>();
			// Working on a copy means later changes to the caller's list do not affect the parse
			// loop.
			lists.addAll(messageList);
			processReceivedMsgs(lists);
		}
	}

	/**
	 * 处理接收的消息数据
	 */
	private synchronized void processReceivedMsgs(List<String> messagesObj) {
		if (null == messagesObj || 0 == messagesObj.size()) {
			return;
		}

		RKCloudLog.d(TAG, "processReceivedMsgs()--start");

		List<PPM> ppmList = new ArrayList<PPM>(messagesObj.size());
		PushMsg pushMsg = null;
		String type;

		// 先区分出PPM类型的消息
		for (String message : messagesObj) {
			// Strings that PushMsg cannot build are skipped, and of the rest only those whose type
			// equals PPM.TYPE are kept.
			pushMsg = PushMsg.build(message);
			if (null == pushMsg) {
				continue;
			}

			type = pushMsg.getType();
			if (PPM.TYPE.equals(type)) {
				ppmList.add((PPM) pushMsg);
			}
		}

		if (ppmList.size() > 0) {
			// Exactly one message goes to the single-message callback with its sender, content and
			// time. Two or more are sent together as one JSON array string of objects with sender,
			// content and time, and an entry whose JSON build fails is logged and left out.
			if (1 == ppmList.size()) {
				if (null != mUserDefinedListener) {
					PPM ppm = ppmList.get(0);
					mUserDefinedListener.onReceivedUserDefinedMsg(ppm.sender, ppm.content, ppm.time);
				}
			} else {
				JSONArray jsonArr = new JSONArray();
				JSONObject jsonObj = null;
				for (PPM ppm : ppmList) {
					try {
						jsonObj = new JSONObject();
						jsonObj.put("sender", ppm.sender);
						jsonObj.put("content", ppm.content);
						jsonObj.put("time", ppm.time);
						jsonArr.put(jsonObj);
					} catch (JSONException e) {
						RKCloudLog.e(TAG, "processReceivedMsgs()--create json array error, info=" + e.getMessage(), e);
					}
				}

				if (null != mUserDefinedListener) {
					mUserDefinedListener.onReceivedUserDefinedMsgs(jsonArr.toString());
				}
			}
		}
	}
}
