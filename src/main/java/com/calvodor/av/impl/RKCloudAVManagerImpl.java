/*
 * Runs one-to-one calls for the logged-in account. App calls such as dial, answer and hangup
 * become CallEvents for the CallStateMachine, and so do the NCR, RJC, RMC and ASR pushes that
 * arrive through RKCloud. The machine is given the LooperExecutor started in init, and its states
 * call back into this manager for server requests and pushes. Results reach the app through
 * mHandler on the main thread. init needs a logged-in account and must precede any call; unInit
 * stops taking pushes and stops the event thread.
 */
package com.calvodor.av.impl;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.calvodor.av.RKCloudAVCallInfo;
import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.db.AVCallLogDao;
import com.calvodor.av.entity.ASR;
import com.calvodor.av.entity.AVPushMsg;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.NCR;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.entity.VideoQuality;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.av.state.CallStateProcess;
import com.calvodor.av.state.IdleProcess;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.RKCloudHttpKit;
import com.calvodor.sdkbase.HttpCallback;
import com.zaldavia.jni.ZaldaViaJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * The one-to-one call manager: it drives CallStateMachine, sends NCR/RJC/RMC/ASR through the
 * server, turns AV pushes into call events and reports to the app on the main thread.
 */
public class RKCloudAVManagerImpl extends RKCloudAVManager implements RKCloud.MessageCallBack {
	private static final String TAG = RKCloudAVManagerImpl.class.getSimpleName();
	/**
	 * Created on the first getInstance; the synchronized method keeps two threads from making two
	 * managers.
	 */
	private static RKCloudAVManagerImpl mInstance;

	/** 当前呼叫状态，参见RKCloudAVCallState */
	public int mCallState = RKCloudAVCallState.AV_CALL_STATE_IDLE;
	public RKCloudAVNewCallCallBack mNewCallCallBack;
	private RKCloudAVStateCallBack mStateCallBack;

	private CallStateMachine callStateMachine;
	private LooperExecutor looperExecutor;
	private AVCallLogDao mCallLogDao;
	private AVConfigManager mConfig;
	private AudioManager mAudioManager;
	private SurfaceViewRenderer mLocalRenderer;
	private SurfaceViewRenderer mRemoteRenderer;
	/**
	 * Camera and orientation are kept so that setOrientation can reapply the current camera with
	 * the new orientation.
	 */
	private int mCamera = 1;
	private boolean mPortrait = true;
	/** Counts the in-call texts sent, so that the other end's duplicate guard lets each one through. */
	private int mSentTexts;

	/**
	 * Every report to the app goes through this handler, so the callbacks run on the main thread
	 * whichever thread sent the report.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Missed calls carry their details in the bundle and reach only the new-call callback,
			// never the state callback.
			if (msg.what == 1) {
				// 未接来电
				Bundle data = msg.getData();
				if (mNewCallCallBack != null) {
					mNewCallCallBack.onMissedCall(data.getString("name"), data.getBoolean("isVideoCall"),
							data.getLong("time"));
				}
				return;
			}
			// For RINGIN, obj holds the video flag as a Boolean; the new-call callback runs first,
			// then the state callback gets the same state with arg1 as the reason.
			if (msg.what == RKCloudAVCallState.AV_CALL_STATE_RINGIN && mNewCallCallBack != null) {
				mNewCallCallBack.onNewCall(callStateMachine.getCallInfo().remoteAccount, (Boolean) msg.obj);
			}
			if (mStateCallBack != null) {
				mStateCallBack.onStateChangeCallBack(msg.what, msg.arg1);
			}
		}
	};

	private RKCloudAVManagerImpl() {
	}

	public static synchronized RKCloudAVManagerImpl getInstance() {
		if (mInstance == null) {
			mInstance = new RKCloudAVManagerImpl();
		}
		return mInstance;
	}

	/** Opens the account's call log and settings and starts taking AV pushes. */
	public void init() {
		Context context = RKCloud.getContext();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Settings and the call log are kept per account, lower-cased in the US locale: logging in
		// as Alice or as alice opens rkcloud_av_alice.db both times.
		mConfig = new AVConfigManager(context, RKCloud.getUserName().toLowerCase(Locale.US));
		mCallLogDao = new AVCallLogDao(context);
		mCallLogDao.openDB(String.format(Locale.US, "rkcloud_av_%s.db", RKCloud.getUserName().toLowerCase(Locale.US)));
		// A second init stops the earlier event thread before replacing it and the state machine
		// built on it.
		if (looperExecutor != null) {
			looperExecutor.requestStop();
		}
		looperExecutor = new LooperExecutor();
		looperExecutor.setName("av_call_event_dispatcher");
		looperExecutor.requestStart();
		callStateMachine = new CallStateMachine(this, looperExecutor);
		// Pushes are taken only once the state machine exists, so a push after init finds it
		// ready.
		RKCloud.setMessageCallBack(RKCloudModelType.AV, this);
	}

	public void unInit() {
		// The push callback is removed first, so no AV push reaches the machine while the call is
		// torn down; the machine itself is kept.
		RKCloud.setMessageCallBack(RKCloudModelType.AV, null);
		switchToIdle();
		if (looperExecutor != null) {
			looperExecutor.requestStop();
			looperExecutor = null;
		}
	}

	/** AV pushes (ptype RKCloudModelType.AV): each NCR, RJC, RMC and ASR becomes a call event. */
	@Override
	public void onMessageReceive(ArrayList<String> messageList) {
		for (String message : messageList) {
			// Each message is parsed on its own; a type other than NCR, RJC, RMC and ASR is
			// skipped without an event.
			AVPushMsg msg = AVPushMsg.build(message);
			CallEvent event = new CallEvent();
			if (msg instanceof NCR) {
				// The native layer's listener is pointed at the current state machine before the
				// incoming call is handled, as dial does for outgoing calls.
				ZaldaViaJNI.getInstance().changeListener(callStateMachine, RKCloud.getContext());
				event.action = CallEvent.ACTION_EVENT_RECIVED_NCR;
				event.put(CallStateProcess.KEY_NCR_MSG, msg);
			} else if (msg instanceof RJC) {
				// The callee rejects to the caller; an RJC of the own account comes from another
				// device.
				event.action = RKCloud.getUserName().equalsIgnoreCase(((RJC) msg).srcname)
						? CallEvent.ACTION_EVENT_RECIVED_RJC_OTHER_DEVICE : CallEvent.ACTION_EVENT_RECIVED_RJC;
				event.put(CallStateProcess.KEY_RJC_MSG, msg);
			} else if (msg instanceof RMC) {
				event.action = CallEvent.ACTION_EVENT_RECIVED_RMC;
				event.put(CallStateProcess.KEY_RMC_MSG, msg);
			} else if (msg instanceof ASR) {
				event.action = CallEvent.ACTION_EVENT_RECIVED_ASR;
				event.put(CallStateProcess.KEY_RMC_ASR, msg);
			} else {
				continue;
			}
			callStateMachine.processCallEvent(event);
		}
	}

	public void sendMessage(int what, int arg) {
		// arg travels as arg1, which the handler passes to the app as the state reason.
		mHandler.sendMessage(mHandler.obtainMessage(what, arg, 0));
	}

	public void sendMessage(int what, int arg, Object obj) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg, 0, obj));
	}

	public void sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	/** The call is over: state, audio and video go back to rest. */
	public void switchToIdle() {
		mCallState = RKCloudAVCallState.AV_CALL_STATE_IDLE;
		AVAudioHelper.getInstance().stopAudioPlayer();
		// Before init there is no AudioManager, so the audio mode is left as it is.
		if (mAudioManager != null) {
			setAudioMode(false);
		}
		mLocalRenderer = null;
		mRemoteRenderer = null;
	}

	public void setAudioMode(boolean isCall) {
		// The speaker is switched off both on entering and on leaving a call.
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMode(isCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
	}

	public void createVideoView() {
		mLocalRenderer = new SurfaceViewRenderer(RKCloud.getContext());
		mRemoteRenderer = new SurfaceViewRenderer(RKCloud.getContext());
		// The native layer draws into these views; getLocalRenderer and getRemoteRenderer return
		// them until switchToIdle clears them.
		ZaldaViaJNI.getInstance().setVideoDisplay(mLocalRenderer, mRemoteRenderer);
	}

	public boolean addCallLog(RKCloudAVCallLog log) {
		return mCallLogDao.addCallLog(log);
	}

	/** Runs the request on the call's thread and returns its answer. */
	private Result avRequest(int type, String url, HashMap<String, String> params) {
		Request req = new Request(type, RKCloud.getAPIHost(), url);
		req.params = params;
		// Callers below treat a null Result as a failure.
		return RKCloudHttpKit.getInstance().directChatRequest(req, RKCloudModelType.AV);
	}

	/** getRs.do: the relay the caller registers on. */
	public boolean requestRs(CallInfo callInfo) {
		Result result = avRequest(AVHttpRequestType.AV_GET_RS, AVHttpRequestUrl.GET_RS, new HashMap<String, String>());
		if (result == null || result.getResultCode() != ResponseCode.OK) {
			return false;
		}
		try {
			JSONObject rs = new JSONObject(result.getJsonResult());
			// rs and tcp are required, and a missing one throws, so the method returns false; ice,
			// authnm and authpwd default to empty strings.
			callInfo.rs = rs.getString("rs");
			callInfo.rsTcpPort = rs.getString("tcp");
			callInfo.iceServer = rs.optString("ice");
			callInfo.iceUser = rs.optString("authnm");
			callInfo.icePwd = rs.optString("authpwd");
			// The media server is set up only when the whole answer has parsed.
			ZaldaViaJNI.getInstance().initMediaServer(callInfo.iceServer, callInfo.iceUser, callInfo.icePwd);
			return true;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "requestRs--info=" + e.getMessage());
			return false;
		}
	}

	/** newCall.do: the server queues an NCR with the offer for the callee; returns its errcode. */
	public int newCall(CallInfo callInfo) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("callee", callInfo.remoteAccount);
		params.put("id", callInfo.mCallId);
		params.put("sdp", callInfo.localSdp);
		params.put("isvideo", callInfo.isVideoCall ? "1" : "0");
		Result result = avRequest(AVHttpRequestType.AV_NEW_CALL, AVHttpRequestUrl.NEW_CALL, params);
		return result == null ? 1 : result.getResultCode();
	}

	private void push(String dst, String type, String msg) {
		Request req = new Request(AVHttpRequestType.AV_PUSH_AV_CMD, RKCloud.getAPIHost(), AVHttpRequestUrl.PUSH_MESSAGE);
		req.params = new HashMap<String, String>();
		req.params.put("dst", dst);
		req.params.put("type", type);
		req.params.put("msg", msg);
		// The push is sent without waiting; its result is only logged, so the caller never learns
		// whether it reached dst.
		req.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				RKCloudLog.d(TAG, type + " to " + dst + " result=" + result.getResultCode());
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKCloud.avRequest(req);
	}

	/** ASR to the own account: the other devices stop ringing. */
	public void pushCalledAnswerReceivedMessage(String account, String callId) {
		ASR asr = new ASR();
		asr.callId = callId;
		asr.srcname = RKCloud.getUserName();
		asr.destname = account;
		// Push times are Unix seconds, not milliseconds.
		asr.time = System.currentTimeMillis() / 1000;
		push(account, ASR.TYPE, asr.getJson());
	}

	/** RJC to the caller: the callee rejects with the cause. */
	public void pushCalleeRejectMessage(String account, String callId, int cause) {
		RJC rjc = new RJC();
		rjc.callId = callId;
		rjc.srcname = RKCloud.getUserName();
		rjc.src = RKCloud.getUid();
		rjc.destname = account;
		rjc.cause = cause;
		rjc.time = System.currentTimeMillis() / 1000;
		push(account, RJC.TYPE, rjc.getJson());
	}

	/** RMC to the callee: the caller ended the call before it was answered. */
	public void pushCallerCancelMessage(String account, String callId, boolean isVideoCall) {
		RMC rmc = new RMC();
		rmc.callId = callId;
		rmc.srcname = RKCloud.getUserName();
		rmc.src = RKCloud.getUid();
		rmc.isVideoCall = isVideoCall;
		rmc.time = System.currentTimeMillis() / 1000;
		push(account, RMC.TYPE, rmc.getJson());
	}

	@Override
	public void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack) {
		mNewCallCallBack = newCallCallBack;
	}

	@Override
	public void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callBack) {
		mStateCallBack = callBack;
	}

	@Override
	public String getOutCallRing() {
		return mConfig.getOutCallRing();
	}

	@Override
	public boolean setOutCallRing(String ringRout) {
		mConfig.setOutCallRing(ringRout);
		// True when the stored ring now equals the requested one, and also for any null or empty
		// request, whatever getOutCallRing then returns.
		return TextUtils.equals(ringRout, mConfig.getOutCallRing()) || TextUtils.isEmpty(ringRout);
	}

	@Override
	public String getInCallRing() {
		return mConfig.getInCallRing();
	}

	@Override
	public boolean setInCallRing(String ringRout) {
		mConfig.setInCallRing(ringRout);
		return TextUtils.equals(ringRout, mConfig.getInCallRing()) || TextUtils.isEmpty(ringRout);
	}

	@Override
	public RKCloudAVCallInfo getAVCallInfo() {
		// Null before init and whenever the machine is idle.
		if (callStateMachine == null || callStateMachine.getCallState() == CallState.IDLE) {
			return null;
		}
		CallInfo callInfo = callStateMachine.getCallInfo();
		RKCloudAVCallInfo info = new RKCloudAVCallInfo();
		// callState is the manager's RKCloudAVCallState value, not the machine's CallState.
		info.callState = mCallState;
		info.peerAccount = callInfo.remoteAccount;
		info.isVideoCall = callInfo.isVideoCall;
		info.isCaller = callInfo.isCaller;
		info.callId = callInfo.mCallId;
		return info;
	}

	@Override
	public void setVideoQuality(VideoQuality quality) {
		switch (quality) {
		case VIDEO_QUALITY_HIGH:
			ZaldaViaJNI.getInstance().ConfigVideo(0, 1280, 720, 25);
			break;
		case VIDEO_QUALITY_MEDIUM:
			ZaldaViaJNI.getInstance().ConfigVideo(0, 640, 480, 15);
			break;
		// Any quality other than high and medium takes the smallest preset, 352 by 288 at 15.
		default:
			ZaldaViaJNI.getInstance().ConfigVideo(0, 352, 288, 15);
			break;
		}
	}

	/**
	 * Fails through the callback with 3001 for the own account and with 3009 while a call is
	 * going on.
	 */
	@Override
	public void dial(String targetId, boolean isVideoCall, RKCloudAVStateCallBack callBack) {
		// The callback is stored before the checks so that the rejections below reach it.
		mStateCallBack = callBack;
		// Compared ignoring case: when logged in as alice, dialling ALICE fails the same way as an
		// empty id.
		if (TextUtils.isEmpty(targetId) || targetId.equalsIgnoreCase(RKCloud.getUserName())) {
			sendMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CANNOT_CALL_OWN);
			return;
		}
		// Busy when the machine is not idle, or when the native layer still reports a call number
		// of 0 or more.
		if (callStateMachine.getCallState() != CallState.IDLE || ZaldaViaJNI.getInstance().getCurrentCallno() >= 0) {
			sendMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
			return;
		}
		mCallState = RKCloudAVCallState.AV_CALL_STATE_PREPARING;
		ZaldaViaJNI.getInstance().changeListener(callStateMachine, RKCloud.getContext());
		CallEvent event = new CallEvent();
		event.action = CallEvent.ACTION_APP_UI_DIAL_EVENT;
		event.put(IdleProcess.KEY_DIAL_ACCOUNT, targetId);
		event.put(IdleProcess.KEY_DIAL_VIDEO, isVideoCall);
		// Every dial gets a new random call id.
		event.put(IdleProcess.KEY_DIAL_CALLID, UUID.randomUUID().toString());
		callStateMachine.processCallEvent(event);
	}

	private void userEvent(int action) {
		// Answer and hang-up carry no data; what they do depends on the machine's current state.
		CallEvent event = new CallEvent();
		event.action = action;
		callStateMachine.processCallEvent(event);
	}

	@Override
	public void answer() {
		userEvent(CallEvent.ACTION_APP_UI_ANSWER_EVENT);
	}

	@Override
	public void hangup() {
		userEvent(CallEvent.ACTION_APP_UI_HANGUP_EVENT);
	}

	@Override
	public void initVideoInfo() {
		createVideoView();
	}

	@Override
	public SurfaceView getLocalRenderer() {
		return mLocalRenderer;
	}

	@Override
	public SurfaceView getRemoteRenderer() {
		return mRemoteRenderer;
	}

	/** Tells the peer (in-call message type 1, value 2 start / 4 stop) and switches the own video. */
	private void video(boolean start) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		callInfo.mIsCurrVideoOpen = start;
		ZaldaViaJNI.getInstance().muteVideo(!start);
		// seq grows with each text and nothing resets it between calls: a first start and then a
		// stop send seq 1 and seq 2.
		ZaldaViaJNI.getInstance().SendText(callInfo.iaxNo,
				"{\"type\":1,\"value\":" + (start ? 2 : 4) + ",\"seq\":" + (++mSentTexts) + "}");
	}

	@Override
	public void startVideo() {
		video(true);
	}

	@Override
	public void stopVideo() {
		video(false);
	}

	@Override
	public void setOrientation(boolean isPortrait) {
		// Reapplies the current camera so the new orientation takes effect; portrait is sent as 1,
		// landscape as 0.
		mPortrait = isPortrait;
		setCamera(mCamera);
	}

	@Override
	public void setCamera(int cameraType) {
		mCamera = cameraType;
		ZaldaViaJNI.getInstance().SetCamera(callStateMachine.getCallInfo().iaxNo, cameraType, mPortrait ? 1 : 0);
	}

	@Override
	public void mute(boolean mute) {
		// Muting is done by holding the native call, 1 on and 0 off.
		ZaldaViaJNI.getInstance().hold(callStateMachine.getCallInfo().iaxNo, mute ? 1 : 0);
	}

	@Override
	public List<RKCloudAVCallLog> getAllCallLogs() {
		// The call log methods need init, which opens the account's database.
		return mCallLogDao.queryAllCallLog();
	}

	@Override
	public boolean delAllCallLog() {
		return mCallLogDao.deleteAllCallLog();
	}

	@Override
	public boolean delCallLogById(long callId) {
		return mCallLogDao.deleteCallLog(callId);
	}

	@Override
	public boolean delCallLogByAccount(String account) {
		return mCallLogDao.deleteCallLog(account);
	}
}
