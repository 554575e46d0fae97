/*
 * Runs one multi-party audio or video meeting at a time for the SDK. dial checks its input and
 * asks the HTTP API for the room's routing data. It then registers with the native engine, creates
 * a local offer when registration succeeds, and dials the room with that offer. Engine events
 * arrive through onEvent and are handled in order on a LooperExecutor thread. Some callbacks are
 * posted to a Handler on the main looper; others are invoked directly from the thread that
 * delivers the event. The call state, engine call number, routing fields and hangup reason are
 * shared across these paths, and switchToIdle resets them. init must run before dial, because it
 * creates the executor, audio manager and DAO the other methods use.
 */
package com.calvodor.multiVoice.impl;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.multiVoice.RKCloudMeetingCallState;
import com.calvodor.multiVoice.RKCloudMeetingConfState;
import com.calvodor.multiVoice.RKCloudMeetingControlInterface;
import com.calvodor.multiVoice.RKCloudMeetingErrorCode;
import com.calvodor.multiVoice.RKCloudMeetingInfo;
import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;
import com.calvodor.multiVoice.RKCloudMeetingManager;
import com.calvodor.multiVoice.RKCloudMeetingMuteType;
import com.calvodor.multiVoice.RKCloudMeetingRole;
import com.calvodor.multiVoice.RKCloudMeetingType;
import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.RKCloudMeetingUserState;
import com.calvodor.multiVoice.RKCloudVMRslType;
import com.calvodor.multiVoice.RKMeetingCameraDevice;
import com.calvodor.multiVoice.RKVMVideoQuality;
import com.calvodor.multiVoice.dao.MeetingDao;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.multiVoice.util.AESUtils;
import com.calvodor.multiVoice.util.MeetingAudioUtils;
import com.calvodor.multiVoice.util.Util;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudErrorCode;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class RKCloudMeetingManagerImpl extends RKCloudMeetingManager implements ZaldaViaJNI.StatusListener,RKCloud.MessageCallBack {
	
	private final static String TAG = RKCloudMeetingManagerImpl.class.getSimpleName();

	/**
	 * Message codes for mHandler. Each one selects a branch in handleMessage, and none of them is
	 * 0, so a Message left with what 0 matches no branch.
	 */
	private final static int MSG_WHAT_EVENT_CALL_STATE = 0x01;	
	private final static int MSG_WHAT_EVENT_USER_STATE = 0x02;
	private final static int MSG_WHAT_RK_GET_MEETING_INFO = 0x03;
	private final static int MSG_WHAT_RK_PARSE_MEETING_RESULT = 0x04;
	private final static int MSG_WHAT_EVENT_MEETING_STATE = 0x05;
	
	private final static long TASK_INTERVAL_TIME = 5 *60 * 1000;
	/**
	 * Dial timeout in seconds. DialTimer multiplies it by 1000, so a hangup is forced 15,000 ms
	 * after the timer starts unless the answer event (activity 4) stops the timer first.
	 */
	private final static int TASK_DIAL_TIME_OUT = 15;
	
	/**
	 * Singleton created lazily by getInstance or getInnerInstance. Both methods synchronize on the
	 * class, so they always hand out the same object.
	 */
	private static RKCloudMeetingManagerImpl mInstance;
	
	/**
	 * Callback passed to the latest dial. It receives call-state changes, member and meeting-state
	 * changes, attendee syncs and the results of the room control requests.
	 */
	private RKCloudMeetingStateCallBack mCallStateCallBack;
	
	private AudioManager mAudioManager;
	private ZaldaViaJNI mEngine = null;
	
	/**
	 * Engine call number of the active meeting, or -1 when there is none. realDial sets it, every
	 * state event overwrites it from callNo, and hold and the private mute do nothing while it is
	 * -1.
	 */
	private int mIaxNo = -1;
	/**
	 * Id returned by register. processRegisterEvent ignores register events that carry any other
	 * id.
	 */
	private int mRegid = -1;
	/**
	 * mRs, mTlsPort, mTcpPort and mPreFix come from the get-room reply. mRs + ":" + mTcpPort is
	 * the server address used both to register and to dial.
	 */
	private String mRs;
	private int mTlsPort;
	private int mTcpPort;
	private String mPreFix;
	
	/**
	 * The id exactly as passed to dial. It is sent with the meeting-info request, while mMeetingId
	 * holds the room value the server returned.
	 */
	private String uiRoomId;
	private int meetingType;
	private String mMeetingId;
	/**
	 * Built in getRoom as prefix + room + a role suffix. For example, prefix "p" and room "42"
	 * give "p42_00" for a guest and "p42_01" for any other role.
	 */
	private String mRoomId;
	
	/**
	 * AES-encrypted JSON copy of the routing data built in getRoom; switchToIdle clears it.
	 */
	private String mEncryptlMeetingInfo;
	private String iceServer;
	private String authpwd;
	private String authnm;
	private LooperExecutor looperExecutor;
	private String mExtension;
	private int mMeetingType;
	/**
	 * Current meeting call state. While it is IDLE, the event handlers, getMeetingInfo,
	 * getAttendeeInfos and the meeting-info sync all return early.
	 */
	private int mCurrCallState = RKCloudMeetingCallState.MEETING_CALL_IDLE;
	/**
	 * Wall-clock milliseconds when the answer event arrived; 0 before that and after switchToIdle.
	 */
	private long mStartTime = 0;
	/**
	 * Whether the local user is muted. processUserChanged updates it for the local account, and
	 * parseMeetingInfos uses it when it has to create the local user's entry itself.
	 */
	private boolean mCurrUserIsMute = false;
	
	private String mCallId;
	
	private int mCameraId = -1;
	/**
	 * Orientation used to order the capture dimensions in createVideoView and passed to the engine
	 * in setCamera.
	 */
	private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private SurfaceViewRenderer mRemoteSurfaceView;
	/**
	 * Static capture size. createVideoView swaps the two values so the longer side follows
	 * mOrientation.
	 */
	private static int mCaptureWidth;
	private static int mCaptureHeight;
	
	/**
	 * Reason reported with HANGUP when the engine's activity-0 event arrives. hangup sets it to
	 * RK_SUCCESS, the dial timer to MEETING_CONF_DIAL_TIMEOUT, and register failure, answer and
	 * switchToIdle set it to RK_NOT_NETWORK.
	 */
	private int mHangupReason = RKCloudErrorCode.RK_SUCCESS;
	private long mLastDialTime = 0;
	private long mLastJoinTime = 0;
	/**
	 * Kept so that cancelHttpRequest can cancel a get-room request that is still pending; none of
	 * the other requests are stored.
	 */
	private Request getRoomRequest;
	
	/**
	 * Stores the attendee list. It is created in init and cleared on every dial and in
	 * switchToIdle.
	 */
	private MeetingDao mMeetingDao;
	/**
	 * Role chosen in dial. It only decides the "_00" or "_01" suffix of mRoomId.
	 */
	private RKCloudMeetingRole roleType = RKCloudMeetingRole.RKMEETING_ROLE_GUEST;
	/**
	 * Non-null from the get-room success until the answer event or switchToIdle stops it.
	 */
	private DialTimer mDialTimer;
	
	private RKCloudMeetingManagerImpl()
	{
		// Only the engine is fetched here; the audio manager, DAO and executor stay null until
		// init runs.
		mEngine = ZaldaViaJNI.getInstance();
	}
	
	/**
	 * 获取唯一SDK实例对象
	 * @return {@link RKCloudMeetingManager}
	 */
	public synchronized static RKCloudMeetingManager getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new RKCloudMeetingManagerImpl();
		}
		return mInstance;
	}
	
	/**
	 * Same singleton as getInstance, but typed as the implementation class so internal callers can
	 * reach init, unInit and createVideoView.
	 */
	public synchronized static RKCloudMeetingManagerImpl getInnerInstance()
	{
		if (null == mInstance)
		{
			mInstance = new RKCloudMeetingManagerImpl();
		}
		return mInstance;
	}
	
	
	
	/**
	 * Needs RKCloud's context. Calling it again stops the previous dispatcher thread and replaces
	 * both the executor and the DAO, so only the newest executor runs queued work.
	 */
	public void init()
	{
		if(mAudioManager == null)
		{
			mAudioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
		}
		mMeetingDao = new MeetingDao(RKCloud.getContext());
		
		if (null != looperExecutor) {
			looperExecutor.requestStop();
		}
		
		looperExecutor = new LooperExecutor();
		looperExecutor.setName("metting_call_event_dispatcher");
		looperExecutor.requestStart();
		
		// Chosen once per init: 1 when the device has more than one camera, 0 with exactly one,
		// and -1 when Util reports no camera hardware.
		mCameraId=getDefaultCameraId();
		// Registers this object for MULTIVIDEO push messages, which then reach onMessageReceive.
		RKCloud.setMessageCallBack(RKCloudModelType.MULTIVIDEO, this);
	}
	
	/**
	 * Stops the dispatcher and resets all meeting state. onEvent, onMessageReceive, hangup and
	 * realDial all queue work on the executor, so init must run again before any of them is used.
	 */
	public void unInit() {
		if (null != looperExecutor) {
			looperExecutor.requestStop();
			looperExecutor = null;
		}
		
		switchToIdle();
	}
	
	@SuppressLint("NewApi")
	private int getDefaultCameraId()
	{

		if (Util.checkCameraHardware())
		{
			int numberOfCameras = Camera.getNumberOfCameras();
			if (numberOfCameras > 1)
			{
				// has front camera
				return 1;
			}
			return 0;
		}
		return -1;

	}
	@Override
	public void onMessageReceive(final ArrayList<String> messages) {	
		// The list is copied inside the queued task and handed on only when it is non-empty; a
		// null or empty list is dropped.
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (messages != null && messages.size() > 0) {
					List<String> lists = new ArrayList<String>();
					lists.addAll(messages);
					processRecievedMsgs(lists);
				}
				
			}
		});
	}
	
	/**
	 * Each message is parsed as JSON, and only those whose "type" is "INV" are turned into
	 * invitation beans. A message that is not valid JSON, or has no "type", has its stack trace
	 * printed and is skipped without stopping the loop.
	 */
	private void processRecievedMsgs(List<String> messages) {
		
		RKCloudLog.d(TAG, "----------processRecievedMsgs--begin----------");
		
		int length = messages.size();
		ArrayList<RKCloudMeetingInvitedInfoBean> invitedList = new ArrayList<RKCloudMeetingInvitedInfoBean>(length);
		
		RKCloudMeetingInvitedInfoBean bean = null;
		for (int i = 0; i < length; i++)
		{
			String message = messages.get(i);
			try
			{
				JSONObject jsonObject = new JSONObject(message);
				String type = jsonObject.getString("type"); 
				if("INV".equals(type)){
					
					bean= RKCloudMeetingInvitedInfoBean.parseJson(message);
					if (bean != null)
					{
						invitedList.add(bean);
					}
				}
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		RKCloudLog.d(TAG, "----------processRecievedMsgs--end----------");
	}

	

	@Override
	public void dial(String meetingId, RKCloudMeetingRole meetingRole,RKCloudMeetingType meetingType, 
			RKCloudVMRslType rslType,RKCloudMeetingStateCallBack callback) {
		
		// Rejects an empty id, an id longer than 50 characters, or a missing callback. For
		// example, a 51-character id gives HANGUP with RK_PARAMS_ERROR, but only when a callback
		// exists to receive it.
		if (TextUtils.isEmpty(meetingId)||meetingId.length()>50 || callback == null)
		{
			RKCloudLog.w(TAG, "dial--some params is error.");
			if (null != callback)
			{
				callback.onCallStateCallback(RKCloudMeetingCallState.MEETING_CALL_HANGUP, RKCloudErrorCode.RK_PARAMS_ERROR);
			}
			
			return;
		}
		
		if (!RKCloud.isSDKInitSuccess())
		{
			RKCloudLog.w(TAG, "dial--SDK has not been initialized.");
			callback.onCallStateCallback(RKCloudMeetingCallState.MEETING_CALL_HANGUP, RKCloudErrorCode.RK_SDK_UNINIT);

			return;
		}
		
		
		
		// A negative engine call number means the engine has no call in progress, which is the
		// only case where a new meeting may start.
		final int callNo = mEngine.getCurrentCallno();
		if (callNo < 0)
		{
			// The engine is idle but this object still holds a non-IDLE state, so the old fields
			// are reset before they are reused.
			if (RKCloudMeetingCallState.MEETING_CALL_IDLE != mCurrCallState)
			{
				RKCloudLog.w(TAG, String.format("dial--iax is idle, but curr call state is %d, so need to reset call infos.", mCurrCallState));
				switchToIdle();
			} 
			
			mMeetingType = meetingType.getMeetingType();
			this.roleType = meetingRole;
			mCallStateCallBack = callback;
			mCallId = Util.createNewCallId();
			// The dialing state is set and reported with no reason before the room request goes
			// out.
			mCurrCallState = RKCloudMeetingCallState.MEETING_CALL_RINGBACK;
			callback.onCallStateCallback(mCurrCallState, RKCloudMeetingErrorCode.MEETING_CONF_NO_REASON);
			mLastDialTime = System.currentTimeMillis();
			// The previous meeting's attendees are removed so the new meeting starts with an empty
			// table.
			mMeetingDao.clearAllDatas();
			
			// Makes this object the engine's listener, so register, state and conference events
			// reach onEvent.
			mEngine.changeListener(this,RKCloud.getContext());
			
			getRoom(meetingId,meetingType,rslType);
		} else {
			// The engine already has a call. The callback gets HANGUP with reason 9 when this
			// object's state is not IDLE (logged as an existing meeting) and 8 when it is IDLE
			// (logged as another call).
			int errorReson = 0;
			if (mCurrCallState != RKCloudMeetingCallState.MEETING_CALL_IDLE)
			{
				RKCloudLog.w(TAG, String.format("dial--curr time has meeting, iaxNo=%d, so return.", callNo));
				errorReson = 9;
			} else {
				RKCloudLog.w(TAG, String.format("dial--curr time has av call, iaxNo=%d, so return.", callNo));
				errorReson = 8;
			}
			callback.onCallStateCallback(RKCloudMeetingCallState.MEETING_CALL_HANGUP, errorReson);
		}
	}

	@Override
	public long getMeetingProgressTime(){
		// Milliseconds since connect, and 0 until then.
		if(mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE || mStartTime == 0){
			return 0;
		}else{
			// For example, with mStartTime at 10,000 and the clock at 70,000, this returns 60,000
			// ms.
			return System.currentTimeMillis() - mStartTime;
		}
	}
	
	@Override
	public Map<String,RKCloudMeetingUserBean> getAttendeeInfos(){
		// Returns a new empty map while idle; otherwise it returns whatever the DAO holds, which
		// is filled by the meeting-info sync and by member events.
		if(mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE){
			return new HashMap<String,RKCloudMeetingUserBean>();
		}else{
			return mMeetingDao.queryAllUserBeans();
		}
	}
	
	/**
	 * Stores the dial id as uiRoomId and mExtension, then asks the API for routing data. Only
	 * video meetings add "type" and "rsltype" to the request. Result 0 leads to registration, 4008
	 * ends the dial with MEETING_CONF_BE_KICKED, and any other code ends it with RK_NOT_NETWORK.
	 */
	private void getRoom(String meetingId,RKCloudMeetingType meetingType,RKCloudVMRslType rslType){
		RKCloudLog.d(TAG, "----------getRoom--begin----------");
		
		this.uiRoomId = meetingId;
		mExtension = meetingId;
		this.meetingType = meetingType.getMeetingType();
        getRoomRequest = new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM, RKCloud.getAPIHost(), MeetingHttpRequestUrl.GET_ROOM_URL);
        getRoomRequest.params = new HashMap<String,String>();
		getRoomRequest.params.put("room", meetingId);
		getRoomRequest.params.put("uname", RKCloud.getUserName());
		
		if(meetingType == RKCloudMeetingType.MEETING_TYPE_VIDEO){
			getRoomRequest.params.put("type", String.valueOf(meetingType.getMeetingType()));
			getRoomRequest.params.put("rsltype", String.valueOf(rslType.getRslType()));
		}
		
		getRoomRequest.mHttpCallback = new HttpCallback(){

			@Override
			public void onThreadResponse(Result result) {
				if (result.getResultCode() == 0)
				{
					JSONObject content= new JSONObject();
					try
					{
						JSONObject jsonobject = new JSONObject(result.getJsonResult());
						// "rs", "prefix" and "room" are required, and getString throws if any is
						// missing. The other fields fall back to defaults, such as tcp 3046 and
						// wss 4443.
						RKCloudMeetingManagerImpl.this.mTlsPort=jsonobject.optInt("tls");
						RKCloudMeetingManagerImpl.this.mRs=jsonobject.getString("rs");
						RKCloudMeetingManagerImpl.this.mPreFix=jsonobject.getString("prefix");
						RKCloudMeetingManagerImpl.this.mMeetingId=jsonobject.getString("room");
						mRoomId= mPreFix + mMeetingId;
						if(roleType == RKCloudMeetingRole.RKMEETING_ROLE_GUEST)
						{
							mRoomId+="_"+"00";
						}else
						{
							mRoomId+="_"+"01";
						}
						RKCloudMeetingManagerImpl.this.mTcpPort=jsonobject.optInt("tcp",3046);
						RKCloudMeetingManagerImpl.this.iceServer=jsonobject.optString("ice", "127.0.0.1:0000");
						RKCloudMeetingManagerImpl.this.authnm=jsonobject.optString("authnm", "j");
						RKCloudMeetingManagerImpl.this.authpwd=jsonobject.optString("authpwd", "j");
						
						content.put("rs", RKCloudMeetingManagerImpl.this.mRs);
						content.put("ice", RKCloudMeetingManagerImpl.this.iceServer);
						content.put("authnm", RKCloudMeetingManagerImpl.this.authnm);
						content.put("authpwd", RKCloudMeetingManagerImpl.this.authpwd);
						content.put("prefix", RKCloudMeetingManagerImpl.this.mPreFix);
						content.put("room", RKCloudMeetingManagerImpl.this.mMeetingId);
						content.put("tls", RKCloudMeetingManagerImpl.this.mTlsPort);
						content.put("tcp", RKCloudMeetingManagerImpl.this.mTcpPort);
						content.put("wss", jsonobject.optInt("wss", 4443));
						
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					// the ice credentials stay out of the log
					RKCloudLog.w(TAG, "roomInfo : rs=" + mRs + ", prefix=" + mPreFix + ", room=" + mMeetingId + ", tcp=" + mTcpPort);
					// Runs after the try block, so the encrypted copy and registration use
					// whatever fields were read before any parse error.
					mEncryptlMeetingInfo = AESUtils.aesEncrypt(content.toString());
					mEngine.initMediaServer(iceServer,authnm,authpwd);
					mEngine.rkcall_media_rtcp(false);
					mEngine.setcallerid(RKCloud.getUserName(), RKCloud.getUserName());
					// The timer starts before register, so a registration or dial that never
					// reaches the answer event is hung up after 15 seconds with
					// MEETING_CONF_DIAL_TIMEOUT.
					mDialTimer = new DialTimer();
					mDialTimer.start();
					// The returned id is compared with the "id" of later register events; events
					// with any other id are dropped.
					mRegid=mEngine.register(mCallId, RKCloud.getUserName(),RKCloud.getPwd()==null?"12345":RKCloud.getPwd(),mRs+":"+mTcpPort);
				}else if (result.getResultCode() == 4008)
				{
					RKCloudLog.w(TAG, "dial--get room error, errorcode:" + result.getResultCode());
					sendCallStateMessage(RKCloudMeetingCallState.MEETING_CALL_HANGUP, RKCloudMeetingErrorCode.MEETING_CONF_BE_KICKED);
					switchToIdle();
				}else{
					RKCloudLog.w(TAG, "dial--get room error, errorcode:" + result.getResultCode());
					sendCallStateMessage(RKCloudMeetingCallState.MEETING_CALL_HANGUP, RKCloudErrorCode.RK_NOT_NETWORK);
					switchToIdle();
				}
			}

			@Override
			public void onThreadProgress(Progress progress) {
				
			}
			
		};
        RKCloud.multiVoiceRequest(getRoomRequest);
		
		RKCloudLog.d(TAG, "----------getRoom--end----------");
	}
	
	
	/**
	 * 获取会议实例信息
	 * @return 会议实例信息
	 */
	@Override
	public RKCloudMeetingInfo getMeetingInfo(){
		RKCloudLog.d(TAG, "----------getMeetingInfo--begin----------");
		
		if(mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE){
			RKCloudLog.d(TAG, "getMeetingInfo--- mCurrCallState has idle");
			return null;
		}
		// Snapshot of the call state, the dial id and the meeting type; it returns null while
		// idle.
		RKCloudMeetingInfo obj =  new RKCloudMeetingInfoImpl();
		obj.callState = mCurrCallState;
		obj.extension = mExtension;
		obj.meetingType = this.meetingType;
		RKCloudLog.d(TAG, "----------getMeetingInfo--end----------");
		return obj;
	}
	
	/**
	 * Does nothing until getRoom has stored mMeetingId. The response is dropped if the call went
	 * idle in the meantime, so a late reply cannot refill the attendee table after a hangup.
	 */
	private void syncMeetingInfo()
	{
		RKCloudLog.d(TAG, "----------syncMeetingInfo--begin----------");
		if(TextUtils.isEmpty(mMeetingId)){
			return;
		}

			Request req=new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM_INFO, RKCloud.getAPIHost(), MeetingHttpRequestUrl.GET_MEETINGINFO_URL);
			req.params = new HashMap<String,String>();
			req.params.put("room", this.uiRoomId);
			req.mHttpCallback = new HttpCallback() {
				
				@Override
				public void onThreadResponse(Result result)
				{
					if (result.getResultCode() == 0)
					{
						if (mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE)
						{
							return;
						}
						RKCloudLog.d(TAG, "syncMeetingInfo-->"+result.getJsonResult());
						try
						{
							JSONObject jsonobject = new JSONObject(result.getJsonResult());
							JSONObject jsResult = new JSONObject(jsonobject.getString("result"));
							// isNull is true when the inner object has no "result" key or has it
							// set to null; only then is the "result" string posted to the main
							// thread for parsing.
							if(jsResult.isNull("result"))
							{
								Message msg = mHandler.obtainMessage();
								msg.what = MSG_WHAT_RK_PARSE_MEETING_RESULT;
								msg.obj = jsonobject.getString("result");
								msg.sendToTarget();
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
					}
					
				}
				
				@Override
				public void onThreadProgress(Progress progress) {
		
				}
			};
			RKCloud.multiVoiceRequest(req);
		

		
		RKCloudLog.d(TAG, "----------syncMeetingInfo--end----------");
	}
	
	/**
	 * Builds attendee beans from the "mbs" array, with the local user always first. If the local
	 * user is not listed, an entry is made for them as a guest who is in the meeting, with audio
	 * and video states 2 and the current mute flag. The DAO is replaced with the list and the
	 * callback is told a sync happened. For example, members bob and the local user give [local
	 * user, bob].
	 */
	private void parseMeetingInfos(String meetingInfo){
		RKCloudLog.d(TAG, "----------parseMeetingInfos--begin----------");
		
		List<RKCloudMeetingUserBeanImpl> attendees = null;
		boolean hasCurrAccount = false;

		boolean hasMeetingInfo = true;
		JSONObject obj;
		try
		{
			obj = new JSONObject(meetingInfo);
			// A missing "mbs" gives an empty string, which JSONArray rejects. The exception is
			// caught below, so the table ends up holding only the local user's entry.
			JSONArray usersJsonArr= new JSONArray(((obj.has("mbs") ? obj.getString("mbs") : "")));
			
			int length = usersJsonArr.length();
			if(length>0){
				attendees = new ArrayList<RKCloudMeetingUserBeanImpl>(length);
				
				for(int i =0 ;i<length;i++){
					JSONObject item = new JSONObject(usersJsonArr.getJSONObject(i).toString());
					
					RKCloudMeetingUserBeanImpl bean= new RKCloudMeetingUserBeanImpl();
					bean.setAttendeeAccount((item.has("un") ? item.getString("un") : ""));
					// A missing "role" or "ste" defaults to 0.
					bean.role= item.has("role") ? item.getInt("role") : 0;
					bean.memberState=item.has("ste") ? item.getInt("ste") : 0;
					if(item.has("mute")){
						// A mute value of 0 means audio on (state 2). Any other value means audio
						// off (state 1) and is also reported as a muted member. vmute maps the
						// same way to video and a video-muted member.
						if (item.getInt("mute")==0) {
							bean.audioState=2;
						} else {
							bean.audioState=1;
							if (mCallStateCallBack != null) {
								mCallStateCallBack.onConfMemberStateChangeCallBack(bean.getAttendeeAccount(), RKCloudMeetingUserState.MEETING_USER_STATE_MUTE);
							}
						}
					}
					if(item.has("vmute")){
						if (item.getInt("vmute")==0) {
							bean.videoState=2;
						} else {
							bean.videoState=1;
							if (mCallStateCallBack != null) {
								mCallStateCallBack.onConfMemberStateChangeCallBack(bean.getAttendeeAccount(), RKCloudMeetingUserState.MEETING_USER_STATE_VMUTE);
							}
						}
					}
					
					// The local account is matched case-insensitively, and the bean is inserted at
					// index 0 rather than appended.
					if(bean.getAttendeeAccount().equalsIgnoreCase(RKCloud.getUserName())){
						hasCurrAccount = true;
						attendees.add(0, bean);
					} else {
						attendees.add(bean);
					}
				}
			}
		} catch (Exception e)
		{
			// Beans parsed before the exception are kept, and the local-user entry is still added
			// after them.
			RKCloudLog.w(TAG, "parseMeetingInfos--exception info="+e.getMessage());
			hasMeetingInfo = false;
		}
		
		
		if(attendees == null)
		{
			attendees=new ArrayList<RKCloudMeetingUserBeanImpl>();
		}
		
		if(!hasCurrAccount){
			RKCloudMeetingUserBeanImpl bean= new RKCloudMeetingUserBeanImpl();
			bean.setAttendeeAccount(RKCloud.getUserName());
			bean.role=RKCloudMeetingRole.RKMEETING_ROLE_GUEST.getMeetingRoleType();
			bean.memberState=RKCloudMeetingUserState.MEETING_USER_STATE_IN;
			bean.audioState=2;
			bean.videoState=2;
			bean.setMute(mCurrUserIsMute);
			attendees.add(0, bean);
		}
		
		mMeetingDao.syncAllUserInfos(attendees);
		if(mCallStateCallBack != null){
			mCallStateCallBack.onConfStateSYNCallBack();
		}
		
		RKCloudLog.d(TAG, "----------parseMeetingInfos--end----------");
	}
	
	/**
	 * Applies one member change to the DAO, then always forwards it to the callback. IN adds a
	 * user with audio and video state 2, OUT and KICKOUT delete the user, MUTE/UNMUTE set
	 * audio_state to 1 or 2, and BEMUTE sets it to 3. The video states follow the same pattern in
	 * video_state. A state outside these, such as the 0 that handleMessage uses for unknown codes,
	 * changes nothing in the DAO.
	 */
	private void processUserChanged(String account, int state){
		
		if(RKCloudMeetingUserState.MEETING_USER_STATE_IN == state) {
			RKCloudMeetingUserBeanImpl userBean= new RKCloudMeetingUserBeanImpl();
			userBean.setAttendeeAccount(account);
			userBean.memberState=RKCloudMeetingUserState.MEETING_USER_STATE_IN;
			userBean.audioState=2;
			userBean.videoState=2;
			mMeetingDao.addUser(userBean);
		}else if (RKCloudMeetingUserState.MEETING_USER_STATE_OUT == state || RKCloudMeetingUserState.MEETING_USER_STATE_KICKOUT == state) {
			mMeetingDao.delUser(account);
		} else if(RKCloudMeetingUserState.MEETING_USER_STATE_MUTE ==state || RKCloudMeetingUserState.MEETING_USER_STATE_UNMUTE == state){
			
			ContentValues cv = new ContentValues();
			cv.put("audio_state", RKCloudMeetingUserState.MEETING_USER_STATE_MUTE == state ? 1 : 2);
			mMeetingDao.updateUser(account, cv);
			// For example, a MUTE for the local account sets mCurrUserIsMute to true, and a later
			// UNMUTE sets it back to false.
			if(account.equalsIgnoreCase(RKCloud.getUserName())){
				mCurrUserIsMute =  (RKCloudMeetingUserState.MEETING_USER_STATE_MUTE == state);
			}
		}else if(RKCloudMeetingUserState.MEETING_USER_STATE_BEMUTE == state){
			ContentValues cv = new ContentValues();
			cv.put("audio_state", 3);
			mMeetingDao.updateUser(account, cv);
			if(account.equalsIgnoreCase(RKCloud.getUserName())){
				mCurrUserIsMute =  (RKCloudMeetingUserState.MEETING_USER_STATE_BEMUTE == state);
			}
		}else if(RKCloudMeetingUserState.MEETING_USER_STATE_VMUTE ==state || RKCloudMeetingUserState.MEETING_USER_STATE_UNVMUTE == state){
			
			ContentValues cv = new ContentValues();
			cv.put("video_state", RKCloudMeetingUserState.MEETING_USER_STATE_VMUTE == state ? 1 : 2);
			mMeetingDao.updateUser(account, cv);
		}else if(RKCloudMeetingUserState.MEETING_USER_STATE_BEVMUTE == state){
			ContentValues cv = new ContentValues();
			cv.put("video_state", 3);
			mMeetingDao.updateUser(account, cv);
		}
		
		if(mCallStateCallBack != null){
			mCallStateCallBack.onConfMemberStateChangeCallBack(account, state);
		}
	}
	
	// --------------------------------------------------------------------------
	// 私有变量和辅助函数
	// --------------------------------------------------------------------------
	
	private Handler mHandler = new Handler(RKCloud.getContext().getMainLooper(), new Handler.Callback()
	{
		
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == MSG_WHAT_EVENT_CALL_STATE)
			{
				if (null != mCallStateCallBack)
				{
					mCallStateCallBack.onCallStateCallback(msg.arg1, msg.arg2);
				}
			}else if(msg.what == MSG_WHAT_EVENT_USER_STATE) {
				
				// Map built in processConfEvent with "userName" and "state", where "state" is the
				// raw conference code.
				HashMap<String, String> confState = (HashMap<String, String>) msg.obj;
				String account=confState.get("userName");
				int state = Integer.parseInt(confState.get("state"));
				
				// map the conference member state to the callback member state
				int realState = 0;
				// For example, code 4 becomes MEETING_USER_STATE_MUTE, and processUserChanged then
				// writes audio_state 1. Codes outside 1–7 leave realState at 0.
				switch (state) {
					case 1:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_IN;
						break;
					case 2:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_OUT;
						break;
					case 3:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_UNMUTE;
						break;
					case 4:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_MUTE;
						break;
					case 5:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_VMUTE;
						break;
					case 6:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_UNVMUTE;
						break;
					case 7:
						realState = RKCloudMeetingUserState.MEETING_USER_STATE_KICKOUT;
						break;
					default:
						break;
				}
			
				processUserChanged(account, realState);
				
			}else if(msg.what == MSG_WHAT_RK_GET_MEETING_INFO){
				// The sync message is delayed 500 ms after the answer event, so it may arrive
				// after the call has gone idle and is then dropped.
				if(mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE){
					return false;
				}
				syncMeetingInfo();
				
			}else if(msg.what == MSG_WHAT_RK_PARSE_MEETING_RESULT){
				parseMeetingInfos((String)msg.obj);
			} else if(msg.what == MSG_WHAT_EVENT_MEETING_STATE) {
				HashMap<String, String> confState = (HashMap<String, String>) msg.obj;
				int state = Integer.parseInt(confState.get("state"));
				
				if (null != mCallStateCallBack) {
					
					int confStatusCode = 0;
					
					// Codes 8, 9 and 10 map to END, MUTE and UNMUTE. Any other code is passed to
					// the callback as 0.
					switch (state) {
						case 8:
							confStatusCode = RKCloudMeetingConfState.MEETING_STATE_END;
							break;
						case 9:
							confStatusCode = RKCloudMeetingConfState.MEETING_STATE_MUTE;
							break;
						case 10:
							confStatusCode = RKCloudMeetingConfState.MEETING_STATE_UNMUTE;
							break;
						default:
							break;
					}
					
					mCallStateCallBack.onConfStateChangeCallBack(confStatusCode);
					
				}
			} 
			// Returning false leaves the message to Handler's own handleMessage as well; nothing
			// is overridden there.
			return false;
		}

	});
	
	/**
	 * Posts the state and reason as arg1 and arg2, so onCallStateCallback runs on the main thread
	 * rather than on the executor or HTTP thread.
	 */
	private void sendCallStateMessage(int callState, int stateReason) 
	{
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_WHAT_EVENT_CALL_STATE;
		msg.arg1 = callState;
		msg.arg2 = stateReason;
		msg.sendToTarget();
	}
	
	/**
	 * Resets every per-meeting field, stops the dial timer, restores normal audio mode and drops
	 * any pending meeting-info sync. It relies on the DAO and audio manager that init creates.
	 */
	private void switchToIdle(){
		mExtension = null;
		// This reason stays in effect until hangup or the dial timer sets its own.
		mHangupReason = RKCloudErrorCode.RK_NOT_NETWORK;
		mCurrCallState = RKCloudMeetingCallState.MEETING_CALL_IDLE;
		mStartTime = 0;
		mIaxNo = -1;
		mRs = null;
		mRoomId = null;
		mMeetingId = null;
		mPreFix = null;
		
		mCurrUserIsMute = false;
		mEncryptlMeetingInfo = null;
		mMeetingDao.clearAllDatas();
		mLastDialTime = 0;
		mLastJoinTime = 0;
		if (null != mDialTimer) {
			mDialTimer.stop();
			
			mDialTimer = null;
		}
		
		setAudioMode(false);
		
			mHandler.removeMessages(MSG_WHAT_RK_GET_MEETING_INFO);
		
	}
	
	/**
	 * The engine's dial is queued on the executor, and mIaxNo takes its return value. When called
	 * from onEvent, which already runs on the executor, the dial runs after the current task ends.
	 */
	private void realDial(final String roomid,final String rsHost,final String user, final String sdp) {

		RKCloudLog.d(TAG, "----------realDial--begin----------");
		
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String cmd1="/nortp";
				// dail receives the call id created in dial and the offer text as its last
				// argument. The logged "cid" is cmd1, not mCallId.
				mIaxNo= mEngine.dail(roomid,rsHost,user, mCallId, cmd1,sdp);
				RKCloudLog.d(TAG, String.format("dial--roomid=%s,rsHost=%s,cid=%s, iaxno=%s", roomid,rsHost,cmd1,mIaxNo));
				
			}
		});
		RKCloudLog.d(TAG, "----------realDial--end----------");
	}
	
	/**
	 * Only the get-room request is kept, so this cancels nothing once routing data has arrived.
	 */
	private void cancelHttpRequest() {
		if (getRoomRequest != null) {
			getRoomRequest.cancelRequest();
			getRoomRequest = null;
		}
	}
	
	@Override
	public void hangup()
	{
		RKCloudLog.d(TAG, "----------hangup--begin----------");
		
		cancelHttpRequest();
		looperExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				RKCloudLog.d(TAG, String.format("hangup--iaxno=%s", mIaxNo));
				
				mHangupReason = RKCloudErrorCode.RK_SUCCESS;
				mEngine.hangup(mIaxNo);
			}
		});
		
		RKCloudLog.d(TAG, "----------hangup--end----------");
	}
	
	public void createVideoView(){
		// The local renderer goes only to the engine; the remote one is kept for
		// getRemoteRenderer.
		SurfaceViewRenderer localSurfaceView  = new SurfaceViewRenderer(RKCloud.getContext());
		mRemoteSurfaceView = new SurfaceViewRenderer(RKCloud.getContext());
		mEngine.setVideoDisplay(localSurfaceView, mRemoteSurfaceView);
		
		// For example, a 640×480 capture in portrait becomes width 480 and height 640, and in any
		// other orientation width 640 and height 480.
		int maxDimension = Math.max(mCaptureWidth, mCaptureHeight);
		int minDimension = Math.min(mCaptureWidth, mCaptureHeight);
		if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mCaptureHeight=maxDimension;
			mCaptureWidth=minDimension;
		} else {
			mCaptureWidth=maxDimension;
			mCaptureHeight=minDimension;
		}

	}	
	
	/**
	 * mIaxNo is checked both before queuing and again inside the task, because a state event may
	 * reset it before the task runs. A holdstatus of true is sent as 1, false as 0.
	 */
	private void hold(final boolean holdstatus){
		if (-1 == mIaxNo) {
			return;
		}
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (-1 != mIaxNo) {
					RKCloudLog.d(TAG, String.format("hold--iaxno=%s, holdstatus=%s", mIaxNo,holdstatus));
					mEngine.hold(mIaxNo,holdstatus?1:0);
				}
			}
		});
		

	}
	
	@Override
	public void meetingClose(String meetingId){
		RKCloudLog.d(TAG, "----------meetingClose--begin----------");
		
		if(TextUtils.isEmpty(mMeetingId)){
			return;
		}
		
		Request req=new Request(MeetingHttpRequestType.MULTI_MEDIA_CLOSE_MEETING, RKCloud.getAPIHost(), MeetingHttpRequestUrl.CLOSE_MEETING_URL);
		req.params = new HashMap<String,String>();
		req.params.put("uname", RKCloud.getUserName());
		req.params.put("room", meetingId);
		
		req.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result)
			{
				int errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
				switch (result.getResultCode()) {
				case 0:
					errorCode = RKCloudErrorCode.RK_SUCCESS;
					RKCloudLog.d(TAG, "meetingClose success-->"+result.getJsonResult());
					break;
				case 4007:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NO_AUTH;
					RKCloudLog.d(TAG, "meetingClose failed-->"+result.getJsonResult());
					break;

				default:
					RKCloudLog.d(TAG, "meetingClose failed-->"+result.getJsonResult());
					break;
				}
				
				if(mCallStateCallBack != null){
					mCallStateCallBack.onConfControlResultCallBack(RKCloudMeetingControlInterface.MEETING_CONTROL_CLOSE, errorCode);
				}
				
			}
			@Override
			public void onThreadProgress(Progress progress) {
	
			}
		};
		RKCloud.multiVoiceRequest(req);

		
		RKCloudLog.d(TAG, "----------meetingClose--end----------");
	}
	
	@Override
	public void meetingMute(String meetingId,boolean isMute){
		RKCloudLog.d(TAG, "----------meetingMute--begin----------");
		if(TextUtils.isEmpty(mMeetingId)){
			return;
		}
		
		Request req = new Request(MeetingHttpRequestType.MULTI_MEDIA_MUTE_MEETING, RKCloud.getAPIHost(),MeetingHttpRequestUrl.MUTE_MEETING_URL);
		req.params = new HashMap<String,String>();
		req.params.put("uname", RKCloud.getUserName());
		req.params.put("room", meetingId);
		if(isMute){
			req.params.put("mutestate", "1");
		}else{
			req.params.put("mutestate", "0");
		}
		
		req.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result)
			{
				int errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
				switch (result.getResultCode()) {
				case 0:
					errorCode = RKCloudErrorCode.RK_SUCCESS;
					RKCloudLog.d(TAG, "meetingMute success-->"+result.getJsonResult());
					break;
				case 4007:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NO_AUTH;
					
					break;
				case 4009:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_UNMUTE_FAILED;
					break;

				default:
					RKCloudLog.d(TAG, "meetingMute failed-->"+result.getJsonResult());
					break;
				}
				
				if(mCallStateCallBack != null){
					mCallStateCallBack.onConfControlResultCallBack(RKCloudMeetingControlInterface.MEETING_CONTROL_MUTE, errorCode);
				}
				
			}
			@Override
			public void onThreadProgress(Progress progress) {
	
			}
		};
		RKCloud.multiVoiceRequest(req);
		
		
		RKCloudLog.d(TAG, "----------meetingMute--end----------");
	}
	
	@Override
	public void lookVideo(String meetingId, String destname, boolean isLook){
		RKCloudLog.d(TAG, "----------lookVideo--begin----------");
		if(TextUtils.isEmpty(mMeetingId)){
			return;
		}
		
		Request req = new Request(MeetingHttpRequestType.MULTI_MEDIA_LOOK_MB_VIDEO, RKCloud.getAPIHost(),MeetingHttpRequestUrl.LOOK_MB_VIDEO_URL);
		req.params = new HashMap<String,String>();
		req.params.put("uname", destname);
		req.params.put("room", meetingId);
		req.params.put("ctluname", RKCloud.getUserName());
		
		if(isLook){
			req.params.put("lookstate", "1");
		}else{
			req.params.put("lookstate", "0");
		}
		
		req.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result)
			{
				int errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
				switch (result.getResultCode()) {
				case 0:
					errorCode = RKCloudErrorCode.RK_SUCCESS;
					RKCloudLog.d(TAG, "lookVideo success-->"+result.getJsonResult());
					break;
				case 4007:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NO_AUTH;
					break;

				default:
					RKCloudLog.d(TAG, "lookVideo failed-->"+result.getJsonResult());
					break;
				}
				
				if(mCallStateCallBack != null){
					mCallStateCallBack.onConfControlResultCallBack(RKCloudMeetingControlInterface.MEETING_CONTROL_VIDEO_LOOK, errorCode);
				}
				
			}
			@Override
			public void onThreadProgress(Progress progress) {
	
			}
		};
		RKCloud.multiVoiceRequest(req);

		
		RKCloudLog.d(TAG, "----------lookVideo--end----------");
	}
	
	@Override
	public void kickOut(String meetingId, String destname, boolean isKick){
		RKCloudLog.d(TAG, "----------kickOut--begin----------");
		if(TextUtils.isEmpty(mMeetingId)){
			return;
		}
		
		Request req = new Request(MeetingHttpRequestType.MULTI_MEDIA_KICK_MEMBER, RKCloud.getAPIHost(),MeetingHttpRequestUrl.KICK_MEMBER_URL);
		req.params = new HashMap<String,String>();
		req.params.put("uname", destname);
		req.params.put("room", meetingId);
		req.params.put("ctluname", RKCloud.getUserName());
		if(isKick){
			req.params.put("kickstate", "1");
		}else{
			req.params.put("kickstate", "0");
		}
		
		req.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result)
			{
				int errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
				switch (result.getResultCode()) {
				case 0:
					errorCode = RKCloudErrorCode.RK_SUCCESS;
					RKCloudLog.d(TAG, "kickOut success-->"+result.getJsonResult());
					break;
				case 4002:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NOT_EXIST;
					break;
				case 4007:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NO_AUTH;
					break;

				default:
					RKCloudLog.d(TAG, "kickOut failed-->"+result.getJsonResult());
					break;
				}
				
				if(mCallStateCallBack != null){
					mCallStateCallBack.onConfControlResultCallBack(RKCloudMeetingControlInterface.MEETING_CONTROL_KICK, errorCode);
				}
				
			}
			@Override
			public void onThreadProgress(Progress progress) {
	
			}
		};
		RKCloud.multiVoiceRequest(req);
		
		RKCloudLog.d(TAG, "----------kickOut--end----------");
	}
	
	@Override
	public void mute(String destname,boolean isMute,RKCloudMeetingMuteType muteType, String meetingId){
		
		RKCloudLog.d(TAG, "----------mute--begin----------");
		if(TextUtils.isEmpty(mMeetingId)){
			return;
		}
		
		Request req = new Request(MeetingHttpRequestType.MULTI_MEDIA_MUTE_MB_MEDIA, RKCloud.getAPIHost(),MeetingHttpRequestUrl.MUTE_MB_MEDIA_URL);
		req.params = new HashMap<String,String>();
		req.params.put("uname", destname);
		req.params.put("room", meetingId);
		req.params.put("ctluname", RKCloud.getUserName());
		if(isMute){
			req.params.put("mutestate", "1");
		}else{
			req.params.put("mutestate", "0");
		}
		if(RKCloudMeetingMuteType.MEETING_MUTE_TYPE_AUDIO == muteType){
			req.params.put("mediatype", "0");
		}else if(RKCloudMeetingMuteType.MEETING_MUTE_TYPE_VIDEO == muteType){
			req.params.put("mediatype", "1");
		}
		
		req.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result)
			{
				int errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
				switch (result.getResultCode()) {
				case 0:
					errorCode = RKCloudErrorCode.RK_SUCCESS;
					RKCloudLog.d(TAG, "mute success-->"+result.getJsonResult());
					break;
				case 4002:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NOT_EXIST;
					break;
				case 4007:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_NO_AUTH;
					break;
				case 4010:
				case 4012:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_UNMUTE_FAILED;
					break;
				case 4011:
					errorCode = RKCloudMeetingErrorCode.MEETING_CONF_UNVMUTE_FAILED;
					break;

				default:
					RKCloudLog.d(TAG, "mute failed-->"+result.getJsonResult());
					break;
				}
				
				if(mCallStateCallBack != null){
					mCallStateCallBack.onConfControlResultCallBack(RKCloudMeetingControlInterface.MEETING_CONTROL_MEDIA_MUTE, errorCode);
				}
				
			}
			@Override
			public void onThreadProgress(Progress progress) {
	
			}
		};
		RKCloud.multiVoiceRequest(req);
		
		RKCloudLog.d(TAG, "----------mute--end----------");
	}
	
	/**
	 * Mutes the local user through a text command on the engine call instead of the API. For
	 * example, isMute true with AUDIO sends "CNF AMUTE <own name>". ALL sends the same audio
	 * command and also mutes local video through muteVideo. Nothing is sent while mIaxNo is -1.
	 */
	private void mute(boolean isMute, RKCloudMeetingMuteType muteType){
		
		RKCloudLog.d(TAG, "----------mute--begin----------");
		String cmd=null;
		switch (muteType) {
		case MEETING_MUTE_TYPE_ALL:
		case MEETING_MUTE_TYPE_AUDIO:
		{
			if (-1 == mIaxNo) {
				return;
			}
			if (isMute) {
				cmd=String.format("CNF AMUTE %s", RKCloud.getUserName());
			} else {
				cmd=String.format("CNF UNAMUTE %s", RKCloud.getUserName());
			}
			mEngine.SendText(mIaxNo, cmd);
			RKCloudLog.d(TAG, String.format("mute--mutestatus:%s, cid:%s", isMute,cmd));
			if (muteType == RKCloudMeetingMuteType.MEETING_MUTE_TYPE_ALL) {
				mEngine.muteVideo(isMute);
			}
			break;
		}
			
		case MEETING_MUTE_TYPE_VIDEO:
			if (-1 == mIaxNo) {
				return;
			}
			if (isMute) {
				cmd=String.format("CNF VMUTE %s", RKCloud.getUserName());
			} else {
				cmd=String.format("CNF UNVMUTE %s", RKCloud.getUserName());
			}
			mEngine.SendText(mIaxNo, cmd);
				RKCloudLog.d(TAG, String.format("vmute--mutestatus:%s, cid:%s", isMute,cmd));
			break;
		default:
			break;
		}
		RKCloudLog.d(TAG, "----------mute--end----------");
	}
	
	@Override
	public void onEvent(final int type, final String jsonString)
	{
		looperExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				RKCloudLog.i(TAG, String.format("onEvent--type=%s, json=%s", type, jsonString));
				switch (type)
				{
				case 0:
					processRegisterEvent(jsonString);
					break;
				case 1:
					procesStateEvent(jsonString);
					break;
				case 4:
					processConfEvent(jsonString);
					break;
				case 100:
					// local offer is ready, dial into the room with it
					realDial(mRoomId, mRs+":"+mTcpPort, RKCloud.getUserName()+":"+RKCloud.getPwd(), jsonString);
					break;

				default:
					break;
				}
				
			}
		});
	}
	
	/**
	 * Register events are processed only while a meeting is active and only when their id matches
	 * the one from register. On reply 0 in a video meeting, the views, the preparing state and low
	 * quality are set up before the offer is created. The offer flag is true for a video meeting.
	 */
	private void processRegisterEvent(String eventStr){
		RKCloudLog.d(TAG, "----------processRegisterEvent--begin----------");
		
		if(mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE){
			RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
			return;
		}
		RKCloudLog.d(TAG, "processRegisterEvent--eventstring=" + eventStr);
		try
		{
			JSONObject obj = new JSONObject(eventStr); 
			int id= obj.optInt("id");
			if (id != mRegid) {
				RKCloudLog.w(TAG, "recive register event, but register id not equals, recId : " + id +", regId : "+mRegid);
				return;
			}
			
			int reply= obj.getInt("reply");
			if(reply == 0){
				if(mMeetingType == RKCloudMeetingType.MEETING_TYPE_VIDEO.getMeetingType()){
					createVideoView();
					// Called directly on the executor thread, unlike the call states that go
					// through sendCallStateMessage.
					mCallStateCallBack.onCallStateCallback(RKCloudMeetingCallState.MEETING_CALL_PREPARING, RKCloudMeetingErrorCode.MEETING_CONF_NO_REASON);
					setVideoQuality(RKVMVideoQuality.VIDEO_QUALITY_LOW);
				}
				
				mEngine.createOffer(mMeetingType==RKCloudMeetingType.MEETING_TYPE_VIDEO.getMeetingType());
			}else{
				RKCloudLog.w(TAG, "register failed.");
				// The failure is reported with RK_NOT_NETWORK once the engine's activity-0 event
				// arrives.
				mHangupReason = RKCloudErrorCode.RK_NOT_NETWORK;
				mEngine.hangup(mIaxNo);
			}
		} catch (Exception e) {  
			// A malformed event is only logged; the dial timer still ends the call if nothing else
			// does.
			RKCloudLog.e(TAG, "register json error." + e.getMessage(), e);
		}
		
		RKCloudLog.d(TAG, "----------processRegisterEvent--end----------");
	}
	
	private void procesStateEvent(String eventStr)
	{
		RKCloudLog.d(TAG, "----------procesStateEvent--begin----------");
		if (mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE){
			RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
			return;
		}
		RKCloudLog.d(TAG, "procesStateEvent--eventcontent=" + eventStr);
		// Square brackets are swapped for other characters first, so the JSON parser never reads
		// array syntax in the event text.
		eventStr = eventStr.replace("[", "^");
		eventStr = eventStr.replace("]", "*");

		try
		{
			JSONObject obj = new JSONObject(eventStr); 
			
			final int curState = obj.getInt("activity"); 

			// Every state event refreshes the engine call number, so a later hangup or mute
			// targets the call the engine reported.
			mIaxNo = obj.getInt("callNo");
			
			switch (curState)
			{
			case 4:
			{	
				if(null != mDialTimer)
				{
					mDialTimer.stop();
					mDialTimer=null;
				}

				// On answer, the dial timer is stopped so it cannot hang up a connected meeting.
				// The audio mode is switched, the start time is recorded, and the first attendee
				// sync is scheduled 500 ms later.
				setAudioMode(true);
				mHangupReason = RKCloudErrorCode.RK_NOT_NETWORK;
				mStartTime = System.currentTimeMillis();
				mCurrCallState = RKCloudMeetingCallState.MEETING_CALL_ANSWER;
				sendCallStateMessage(mCurrCallState, RKCloudMeetingErrorCode.MEETING_CONF_NO_REASON);
				
				mHandler.sendEmptyMessageDelayed(MSG_WHAT_RK_GET_MEETING_INFO, 500);
			}
				break;
				
			// Activity 0 means the call ended. The reason reported is RK_SUCCESS after a local
			// hangup, MEETING_CONF_DIAL_TIMEOUT after the dial timeout, and RK_NOT_NETWORK
			// otherwise, the value that switchToIdle and connect leave.
			case 0:
			{
				cancelHttpRequest();
				mCurrCallState = RKCloudMeetingCallState.MEETING_CALL_HANGUP;
				sendCallStateMessage(RKCloudMeetingCallState.MEETING_CALL_HANGUP, mHangupReason);
				switchToIdle();
			}
				break;
				
				
			default:
				break;
			}
			
			if (mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_HANGUP)
			{
				switchToIdle();
			} 
			
		} catch (Exception e)
		{
			// Any parse failure, such as a missing "activity" or "callNo", is treated as a lost
			// call: HANGUP with RK_NOT_NETWORK is reported and the state is reset.
			RKCloudLog.i(TAG, "procesStateEvent--exception info=" + e.getMessage());
			sendCallStateMessage(RKCloudMeetingCallState.MEETING_CALL_HANGUP, RKCloudErrorCode.RK_NOT_NETWORK);
			switchToIdle();
		}
		
		
		RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
	}
	
	private void processLogEvent(String eventStr)
	{
		RKCloudLog.i(TAG, "IAX LOG: " + eventStr);
	}
	
	private void processConfEvent(String cmdContent)
	{
		RKCloudLog.d(TAG, "----------processConfEvent--begin----------");
		if (mCurrCallState == RKCloudMeetingCallState.MEETING_CALL_IDLE){
			RKCloudLog.d(TAG, "processConfEvent--current call status has idle.");
			return;
		}
		RKCloudLog.d(TAG, "processConfEvent--content:" + cmdContent);
		
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(cmdContent);
			String info = jsonObject.getString("info");
			if (info.startsWith("CNF")) {
				String[] cmd=info.split(" ");
				if(null!=mCallStateCallBack) {
					// Text with fewer than six fields, or a non-numeric code, throws a
					// RuntimeException that the catch below handles, so nothing is posted.
					int state = Integer.parseInt(cmd[5]);
					Message msg = mHandler.obtainMessage();
					
					switch (state) {
					
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						
						HashMap<String, String> memberState = new HashMap<String, String>();
						memberState.put("userName", cmd[4]);
						memberState.put("state", cmd[5]);
						
						msg.what = MSG_WHAT_EVENT_USER_STATE;
						msg.obj = memberState;
						break;
					}
					
					case 8: 
					case 9:
					case 10: {
						
						HashMap<String, String> meetingState = new HashMap<String, String>();
						meetingState.put("state", cmd[5]);
						
						msg.what = MSG_WHAT_EVENT_MEETING_STATE;
						msg.obj = meetingState;
						break;
					}
					// Any other code leaves msg.what at 0, which handleMessage ignores, so the
					// message posted below has no effect.
					default:
						break;
					}
					
					mHandler.sendMessage(msg);
				}
				
			}
		} catch (JSONException | RuntimeException e)
		{
			e.printStackTrace();
		}
		
		
		RKCloudLog.d(TAG, "----------processConfEvent--end----------");
	}

	

	
	/**
	 * Needs the audio manager from init. For a call, the speaker is turned off and the mode from
	 * MeetingAudioUtils is set only when it differs from the current one. Otherwise the mode goes
	 * back to MODE_NORMAL with the speaker off.
	 */
	private void setAudioMode(boolean isCall)
	{
		if (isCall)
		{
			
			mAudioManager.setSpeakerphoneOn(false);
			int mode = MeetingAudioUtils.getAudioMode();
			if (mAudioManager.getMode() != mode)
			{
				mAudioManager.setMode(mode);
			}
		} else
		{
			mAudioManager.setMode(AudioManager.MODE_NORMAL);			
			mAudioManager.setSpeakerphoneOn(false);
		}
	}
	

	@Override
	public void setVideoQuality(RKVMVideoQuality videoQuality)
	{
		switch (videoQuality) {
		case VIDEO_QUALITY_HIGH:
			mEngine.ConfigVideo(0, 1280, 720, 25);
			break;
		case VIDEO_QUALITY_LOW:
			mEngine.ConfigVideo(0, 352, 288, 15);
			break;
		case VIDEO_QUALITY_MEDIUM:
			mEngine.ConfigVideo(0, 640, 480, 15);
			break;
			
		default:
			break;
		}
		
	}


	@Override
	public int setCamera(RKMeetingCameraDevice cameraDevice) {
		RKCloudLog.d(TAG, "----------setCamera--begin----------");
		if(!Util.checkCameraHardware()){
			RKCloudLog.w(TAG, "setCamera--has not camera hardware.");
			return mCameraId;
		}

		RKCloudLog.d(TAG, String.format("setCamera--iaxno=%s,cameraId=%s", mIaxNo,mCameraId));
		mEngine.SetCamera(mIaxNo, cameraDevice.getCamera(), mOrientation);
		RKCloudLog.d(TAG, "----------setCamera--end----------");
		return mCameraId = cameraDevice.getCamera();
	}


	@Override
	public SurfaceViewRenderer getRemoteRenderer() {
		return mRemoteSurfaceView;
	}
	/**
	 * One-shot dial timeout. start schedules a single task on a new Timer thread, and stop cancels
	 * it; stop expects start to have run, because timer is null before then.
	 */
	private class DialTimer
	{
		private Timer timer = null;
		public DialTimer()
		{
		}
		public void start()
		{
			RKCloudLog.d(TAG, "start---dialtimer schedule begin");

			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					RKCloudLog.i(TAG, "start---dialtimer schedule run");
					// Runs on the Timer thread. The reason is set before the hangup, so the
					// activity-0 event that follows reports MEETING_CONF_DIAL_TIMEOUT.
					mHangupReason = RKCloudMeetingErrorCode.MEETING_CONF_DIAL_TIMEOUT;
					mEngine.hangup(mIaxNo);
				}
			}, TASK_DIAL_TIME_OUT * 1000);

			RKCloudLog.d(TAG, "start---dialtimer schedule end");
		}

		public void stop()
		{
			timer.cancel();
			RKCloudLog.d(TAG, "stop---dialtimer cancle");

		}
	}
	
	

	

}
