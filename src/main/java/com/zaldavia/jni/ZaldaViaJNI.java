package com.zaldavia.jni;

import android.content.Context;

import com.zaldavia.jni.impl.ZaldaViaJNIImpl;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;

import org.webrtc.SurfaceViewRenderer;

/**
 * The media engine the calls and meetings drive: SIP registration and calls on the native
 * library, media through a peer connection. Events come back through StatusListener.
 */
public interface ZaldaViaJNI {

	static ZaldaViaJNI getInstance() {
		return ZaldaViaJNIImpl.getInstance();
	}

	/**
	 * Events: 0 {"reply","id"} register result; 1 {"activity","callNo"[,"cid"]} call state; 4
	 * control text or in-call message; 100 local SDP text; 101 ICE connected; 102 ICE failed.
	 */
	interface StatusListener {
		void onEvent(int type, String jsonString);
	}

	/** The listener that gets the events from now on. */
	void changeListener(StatusListener listener, Context context);

	void initMediaServer(String iceServer, String iceUser, String icePwd);

	void rkcall_media_rtcp(boolean enable);

	void setcallerid(String uid, String name);

	/** Registers on the relay at "host:port"; returns the registration id that event 0 carries. */
	int register(String callId, String uid, String pwd, String server);

	/** Dials the target on the relay at "host:port" with "user:pwd"; returns the call number. */
	int dail(String target, String server, String userPwd, String callId, String cmd, String sdp);

	void answer(int callNo);

	/** Ends the call; a call number below 0 (nothing dialed yet) frees the call at once. */
	void hangup(int callNo);

	void hold(int callNo, int hold);

	void SendText(int callNo, String text);

	void createOffer(boolean isVideo);

	void createAnswer(String remoteSdp);

	void createAnswer(String remoteSdp, boolean iceRestart);

	/** The current call number, -1 when there is no call. */
	int getCurrentCallno();

	void setVideoDisplay(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender);

	void ConfigVideo(int camera, int width, int height, int fps);

	void SetCamera(int callNo, int camera, int orientation);

	void muteVideo(boolean mute);

	void getStatisticalData(boolean enable, RKCallStatisticalCallBack listener, long periodMs);
}
