package com.calvodor.sdkbase.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.RKPushMessageListener;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudBaseErrorCode;
import com.calvodor.sdkbase.RKCloudErrorCode;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.BaseHttpManager;
import com.calvodor.sdkbase.http.RKCloudHttpKit;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;
import com.calvodor.sdkbase.thirdpush.ThirdPartPushManager;
import com.calvodor.sdkbase.util.CommonConfig;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What RKCloud stands on: login with getProfile.do, the session and limits the answer carries, the
 * push connection, the per-type message callbacks and logout.
 */
public class RKCloudImpl {
	private static final String TAG = RKCloudImpl.class.getSimpleName();
	private static final String SDK_VERSION = "3.0.0";
	private static final String KEY_DEVICE_ID = "key_device_id";

	public static Context context;
	public static String rootHost;
	public static int rootPort;
	public static RKCloudHttpKit rkCloudHttpKit;
	public static CommonConfig config;

	private static volatile boolean initSuccess = false;
	private static String userName;
	private static String pwd;
	private static String uid;
	private static String session;
	private static String pushToken;
	private static String notificationDisplayName;

	private static int maxNumOfCreateGroups;
	private static int maxNumOfGroupUsers;
	private static long mediaMmsMaxSize;
	private static int audioMmsMaxDuration;
	private static int videoMmsMaxDuration;
	private static long revokeMessageTimeout;
	private static boolean supportHistoryMessage;

	private static InitCallBack mInitCallBack;
	private static RKCloudFatalExceptionCallBack mFatalExceptionCallBack;
	private static final HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = new HashMap<Integer, RKCloud.MessageCallBack>();

	private static ThirdPartPushManager.ThirdPush thirdPush;
	private static LPS lps;
	private static final String LPS_TYPE = LPS.PREFIX_TYPE + "rkcloud";
	private static final RKPushMessageListener pushListener = new RKPushMessageListener() {
		@Override
		public void onReciveMessage(String type, String message) {
			BaseMessageManager.getInstance().onReceivedMessage(message);
		}

		@Override
		public void onConnectionChange(String type, ConnectState connectState) {
			RKCloudLog.d(TAG, "push connection " + connectState);
			// What was queued while the push connection was down is fetched once it is up.
			if (connectState == ConnectState.CONNECTED && initSuccess) {
				rkCloudHttpKit.getMessage();
			}
		}

		@Override
		public void onReciveAuthResult(String type, boolean result) {
			RKCloudLog.d(TAG, "push auth result " + result);
		}
	};

	/** 发送自定义消息的结果回调 */
	public interface RKCloudSendUserMsgCallBack {
		void onSuccess(Object obj);

		void onFailed(int errorCode);

		void onThreadProgress(Progress progress);
	}

	public static void setRootHost(String url, int port) {
		rootHost = url;
		rootPort = port;
		if (rkCloudHttpKit != null) {
			rkCloudHttpKit.setRootHost(url, port);
		}
	}

	public static void setDebugMode(boolean isDebug) {
		RKCloudLog.setDebug(isDebug);
		LPS.setDebug(isDebug);
	}

	public static boolean getDebugMode() {
		return RKCloudLog.isDebug();
	}

	public static void setRKCloudLogCallBack(RKCloudLogCallBack impl) {
		com.calvodor.sdkbase.RKCloudLog.setRKCloudLogCallBack(impl);
	}

	/**
	 * Sends getProfile.do; the answer arrives in onProfileResult on the HTTP thread, which calls
	 * initCallBack.
	 */
	public static void init(Context ctx, String name, String password, InitCallBack initCallBack) {
		context = ctx.getApplicationContext();
		config = new CommonConfig(context);
		rkCloudHttpKit = RKCloudHttpKit.getInstance();
		mInitCallBack = initCallBack;
		LogoutManager.getInstance().systemWakeUp(context);
		BaseHttpManager.getInstance().setCallBack(new BaseHttpManager.CallBack() {
			@Override
			public void doCallBack(Result result) {
				onProfileResult(result);
			}
		});
		rkCloudHttpKit.getMyProfile(getDeviceId(), name, password, context.getPackageName(), "android",
				Build.VERSION.RELEASE, SDK_VERSION, Build.MANUFACTURER, Build.MODEL, "");
	}

	private static String getDeviceId() {
		String id = config.getString(KEY_DEVICE_ID, null);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			config.put(KEY_DEVICE_ID, id);
		}
		return id;
	}

	private static void onProfileResult(Result result) {
		if (result.type != BaseHttpRequestType.BASE_GET_PROFILE) {
			RKCloudLog.d(TAG, "update profile result=" + result.getResultCode());
			return;
		}
		InitCallBack callBack = mInitCallBack;
		int code = result.getResultCode();
		if (code != ResponseCode.OK) {
			RKCloudLog.w(TAG, "login failed, errcode=" + code);
			if (callBack != null) {
				callBack.onFailed(toErrorCode(code));
			}
			return;
		}
		JSONObject lpsInfo;
		try {
			JSONObject profile = new JSONObject(result.getJsonResult()).getJSONObject("result");
			@SuppressWarnings("unchecked")
			HashMap<String, String> obj = (HashMap<String, String>) result.obj;
			userName = obj.get("userName");
			pwd = obj.get("pwd");
			session = profile.getString("ss");
			uid = profile.getString("uid");
			maxNumOfCreateGroups = profile.optInt("maxgroups");
			maxNumOfGroupUsers = profile.optInt("maxgroupusers");
			mediaMmsMaxSize = profile.optLong("mmsmaxsize");
			audioMmsMaxDuration = profile.optInt("audiomaxduration");
			videoMmsMaxDuration = profile.optInt("videomaxduration");
			revokeMessageTimeout = profile.optLong("revoketimeout");
			supportHistoryMessage = profile.optInt("hismsg") == 1;
			lpsInfo = profile.optJSONObject("lps");
		} catch (JSONException e) {
			RKCloudLog.e(TAG, "login answer error, info=" + e.getMessage(), e);
			if (callBack != null) {
				callBack.onFailed(RKCloudErrorCode.RK_NOT_NETWORK);
			}
			return;
		}
		initSuccess = true;
		rkCloudHttpKit.getMessage();
		if (lpsInfo != null) {
			startPush(lpsInfo);
		}
		thirdPush = ThirdPartPushManager.getPush();
		thirdPush.requestToken();
		if (callBack != null) {
			callBack.onSuccess();
		}
	}

	private static int toErrorCode(int serverCode) {
		switch (serverCode) {
		case ResponseCode.ACCOUNT_OR_PWD_ERROR:
			return RKCloudBaseErrorCode.BASE_ACCOUNT_PW_ERROR;
		case ResponseCode.AUTH_SERVERKEY_ERROR:
			return RKCloudBaseErrorCode.BASE_CLOUD_KEY_AUTH_FAIL;
		case ResponseCode.AUTH_ERROR:
			return RKCloudBaseErrorCode.BASE_APP_KEY_AUTH_FAIL;
		case ResponseCode.BANNED_USER:
			return RKCloudBaseErrorCode.BASE_ACCOUNT_BANNED;
		default:
			return RKCloudErrorCode.RK_NOT_NETWORK;
		}
	}

	private static void startPush(JSONObject info) {
		String clientId = info.optString("clientid");
		String ip = info.optString("host");
		String port = info.optString("port");
		String password = info.optString("pwd");
		String topic = info.optString("topic");
		LPS.registerNPSMessageListener(LPS_TYPE, pushListener);
		if (lps != null) {
			lps.unInit();
		}
		lps = new LPS(LPS_TYPE);
		lps.init(context, clientId, ip, port, password, topic);
		lps.startLPS(clientId, ip, port, password, topic);
	}

	/** The push connection, or null before login. */
	public static LPS getLPS() {
		return lps;
	}

	public static void unInit() {
		if (!initSuccess) {
			return;
		}
		initSuccess = false;
		HttpHost host = rkCloudHttpKit.getApiHost();
		LogoutManager.getInstance().logout(context, host.getHostName(), host.getPort(),
				pushToken == null ? "" : pushToken, session);
		if (lps != null) {
			lps.unInit();
			LPS.unRegisterNPSMessageListener(LPS_TYPE, pushListener);
			lps = null;
		}
		if (thirdPush != null) {
			thirdPush.stopPush(pushToken);
			thirdPush = null;
		}
		rkCloudHttpKit.destroyClient();
		config.remove("key_max_message_id");
		config.remove("key_max_lps_message_id");
		session = null;
		uid = null;
		userName = null;
		pwd = null;
		pushToken = null;
	}

	/** A push token from ThirdPartPushManager goes to the server with updateMyProfile. */
	public static void onReceiveToken(String token) {
		if (!initSuccess || TextUtils.isEmpty(token)) {
			return;
		}
		pushToken = token;
		rkCloudHttpKit.updateMyProfile(session, getDeviceId(), userName, pwd, context.getPackageName(), "android",
				Build.VERSION.RELEASE, SDK_VERSION, Build.MANUFACTURER, Build.MODEL, "", token);
	}

	/** A request answered 1011 (invalid session) or 1999 (banned) is told to the app. */
	public static void httpResponseOnAccountAbnormal(int resultCode) {
		RKCloudLog.w(TAG, "account abnormal, errcode=" + resultCode);
		RKCloudFatalExceptionCallBack callBack = mFatalExceptionCallBack;
		if (callBack != null) {
			callBack.onRKCloudFatalException(resultCode);
		}
	}

	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack listener) {
		BaseHttpManager.getInstance().setOnRKCloudReceivedUserDefinedMsgCallBack(listener);
	}

	public static void setMessageCallBack(int modelType, RKCloud.MessageCallBack callBack) {
		synchronized (messageCallBacks) {
			messageCallBacks.put(modelType, callBack);
		}
	}

	public static HashMap<Integer, RKCloud.MessageCallBack> getMessageCallBacks() {
		synchronized (messageCallBacks) {
			return new HashMap<Integer, RKCloud.MessageCallBack>(messageCallBacks);
		}
	}

	public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
		mFatalExceptionCallBack = callBack;
	}

	public static boolean isSDKInitSuccess() {
		return initSuccess;
	}

	public static HttpHost getAPIHost() {
		return rkCloudHttpKit == null ? null : rkCloudHttpKit.getApiHost();
	}

	public static String getUserName() {
		return userName;
	}

	public static String getPwd() {
		return pwd;
	}

	public static String getUid() {
		return uid;
	}

	public static String getSession() {
		return session;
	}

	public static int getMaxNumOfCreateGroups() {
		return maxNumOfCreateGroups;
	}

	public static int getMaxNumOfGroupUsers() {
		return maxNumOfGroupUsers;
	}

	public static long getMediaMmsMaxSize() {
		return mediaMmsMaxSize;
	}

	public static int getAudioMmsMaxDuration() {
		return audioMmsMaxDuration;
	}

	public static int getVideoMmsMaxDuration() {
		return videoMmsMaxDuration;
	}

	public static long getRevokeMessageTimeout() {
		return revokeMessageTimeout;
	}

	public static boolean isSupportHistoryMessage() {
		return supportHistoryMessage;
	}

	public static void setHuaweiPushAppId(String appId) {
		ThirdPartPushManager.setHuaweiAppId(appId);
	}

	public static void setMiPushAppIdAndAppKey(String appId, String appKey) {
		ThirdPartPushManager.setMiPushAppIdAndAppKey(appId, appKey);
	}

	public static void setNotificationDisplayName(String displayName) {
		notificationDisplayName = displayName;
	}

	public static String notificationDisplayName() {
		return notificationDisplayName;
	}
}
