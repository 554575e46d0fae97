/*
 * Places calls through the native SIP layer and media through a PeerConnectionClient kept in
 * callInfo. register and dail start the native engine on first use; after unInitializeVe, the next
 * register or dail starts it again. ICE settings, the RTCP flag, renderers and capture format are
 * stored and applied only when newPeerConnection builds a client; ConfigVideo also changes the
 * live one. hold, SetCamera and muteVideo act on the current client and do nothing without one.
 * Native events arrive in onEvent, implemented by the subclass.
 */
package com.zaldavia.jni.impl;

import android.content.Context;

import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.sipjni.ZaldaViaSipJNI;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * ZaldaViaJNI on the native SIP library (registration, calls, text) and a PeerConnectionClient
 * (SDP, media). Native events arrive in onEvent, which ZaldaViaJNIImpl implements.
 */
public abstract class AbstractZaldaViaJNI implements ZaldaViaJNI, ZaldaViaSipJNI.StatusListener {
	protected static final String TAG = "ZaldaViaJNI";
	/**
	 * Passed to rk_register as the registration's expiry on every register.
	 */
	private static final int REGISTER_EXPIRES = 3600;
	/**
	 * Transport argument given to both rk_register and rk_dial_direct.
	 */
	private static final int TRANSPORT_TCP = 0;

	/**
	 * Shared with ConnectionEvent and the subclass; newPeerConnection also locks on it.
	 */
	protected final CallInfo callInfo = new CallInfo();
	protected final ZaldaViaSipJNI zaldaViaSipJni = ZaldaViaSipJNI.getInstance();
	protected final LooperExecutor looperExecutor = new LooperExecutor();
	/**
	 * Volatile because ConnectionEvent reads it on the looperExecutor thread while changeListener
	 * may write it from another.
	 */
	protected volatile ZaldaViaJNI.StatusListener listener;
	/**
	 * Never assigned here; each new PeerConnectionClient gets whatever this holds when
	 * newPeerConnection runs, so it must be set before the first offer or answer.
	 */
	protected ConnectionEvent peerConnectionEvent;

	/**
	 * Read and written only inside the two synchronized methods, so rk_initialize runs once
	 * between uninitializations.
	 */
	private boolean initialized = false;
	private String iceServer;
	private String iceUser;
	private String icePwd;
	private boolean rtcp;
	private SurfaceViewRenderer localRender;
	private SurfaceViewRenderer remoteRender;
	/**
	 * Default capture format until ConfigVideo changes it; applied to each new client.
	 */
	private int videoWidth = 640;
	private int videoHeight = 480;
	private int videoFps = 15;

	/**
	 * The event thread starts here, before any call, so ConnectionEvent can post to it at once.
	 */
	protected AbstractZaldaViaJNI() {
		looperExecutor.setName("zaldavia_engine_event");
		looperExecutor.requestStart();
	}

	private synchronized void initializeVe() {
		if (!initialized) {
			zaldaViaSipJni.rk_initialize(this);
			initialized = true;
		}
	}

	/** Releases the native engine after a call; the next call initializes it again. */
	protected synchronized void unInitializeVe() {
		if (initialized) {
			zaldaViaSipJni.rk_uninitialize();
			initialized = false;
		}
	}

	@Override
	public void changeListener(ZaldaViaJNI.StatusListener listener, Context context) {
		this.listener = listener;
	}

	@Override
	public void initMediaServer(String iceServer, String iceUser, String icePwd) {
		this.iceServer = iceServer;
		this.iceUser = iceUser;
		this.icePwd = icePwd;
	}

	@Override
	public void rkcall_media_rtcp(boolean enable) {
		rtcp = enable;
	}

	@Override
	public void setcallerid(String uid, String name) {
		callInfo.callerUid = uid;
		callInfo.callerName = name;
	}

	@Override
	public int register(String callId, String uid, String pwd, String server) {
		// reset keeps isVideo, so the video flag below is the one the last newPeerConnection set.
		callInfo.reset();
		initializeVe();
		// "host:5060" gives hostPort[0]="host" and port 5060; a server without ":" throws on
		// hostPort[1], a non-numeric port throws NumberFormatException.
		String[] hostPort = server.split(":");
		callInfo.regId = zaldaViaSipJni.rk_register(uid, pwd, Integer.parseInt(hostPort[1]), hostPort[0],
				REGISTER_EXPIRES, TRANSPORT_TCP, callInfo.isVideo ? 1 : 0);
		RKCloudLog.i(TAG, "register callId=" + callId + ", regId=" + callInfo.regId);
		return callInfo.regId;
	}

	@Override
	public int dail(String target, String server, String userPwd, String callId, String cmd, String sdp) {
		initializeVe();
		String[] hostPort = server.split(":");
		// The limit of 2 keeps a password containing ':' whole: "u:p:q" gives user "u" and
		// password "p:q".
		String[] user = userPwd.split(":", 2);
		callInfo.localSdp = sdp;
		// The native dial has no SDP parameter: the SDP goes as the display name of the INVITE.
		callInfo.veCallNo = zaldaViaSipJni.rk_dial_direct(user[0], user[1], hostPort[0],
				Integer.parseInt(hostPort[1]), TRANSPORT_TCP, target + cmd, sdp, callInfo.isVideo ? 1 : 0);
		RKCloudLog.i(TAG, "dail callId=" + callId + ", callNo=" + callInfo.veCallNo);
		return callInfo.veCallNo;
	}

	@Override
	public void answer(int callNo) {
		// The video flag is the one the last newPeerConnection recorded from the offer or answer.
		zaldaViaSipJni.rk_answer(callNo, "", callInfo.isVideo ? 1 : 0);
	}

	@Override
	public void hangup(int callNo) {
		// Non-negative numbers are calls the native engine knows.
		if (callNo >= 0) {
			zaldaViaSipJni.rk_hangup(callNo);
			return;
		}
		// Nothing was dialed, so the engine has no call to end: the call is free now.
		try {
			// Goes through the same onEvent as native reports, so the subclass handles it like any
			// type 1 event.
			onEvent(1, new JSONObject().put("callNo", -1).put("state", 0).toString());
		} catch (JSONException e) {
			RKCloudLog.e(TAG, "hangup", e);
		}
	}

	@Override
	public void hold(int callNo, int hold) {
		// Read once into a local because newPeerConnection may replace the volatile field at any
		// time.
		PeerConnectionClient client = callInfo.peerConnectionClient;
		if (client != null) {
			client.setAudioEnabled(hold == 0);
		}
	}

	@Override
	public void SendText(int callNo, String text) {
		// The recipient is callInfo.called, not taken from callNo; reset sets it to null.
		zaldaViaSipJni.rk_send_text(callNo, callInfo.called, text, "");
	}

	@Override
	public void createOffer(boolean isVideo) {
		// Each offer closes and replaces any current connection.
		newPeerConnection(isVideo).createOffer();
	}

	@Override
	public void createAnswer(String remoteSdp) {
		createAnswer(remoteSdp, false);
	}

	@Override
	public void createAnswer(String remoteSdp, boolean iceRestart) {
		// Only an ICE restart with an existing client reuses it; otherwise a new client is built,
		// with video exactly when the offer contains "m=video", so an audio-only offer gets an
		// audio-only client.
		PeerConnectionClient client = iceRestart && callInfo.peerConnectionClient != null
				? callInfo.peerConnectionClient : newPeerConnection(remoteSdp.contains("m=video"));
		callInfo.remoteSdp = remoteSdp;
		// The remote text is always applied as an OFFER, and it must be set before createAnswer.
		client.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, remoteSdp));
		client.createAnswer();
	}

	private PeerConnectionClient newPeerConnection(boolean isVideo) {
		// The lock keeps concurrent callers from interleaving the close of the old client with the
		// install of the new one.
		synchronized (callInfo) {
			callInfo.isVideo = isVideo;
			if (callInfo.peerConnectionClient != null) {
				// The replaced client's close ends the call only if webrtcState is STATE_CLOSING
				// when its close callback runs.
				callInfo.peerConnectionClient.close();
			}
			PeerConnectionClient client = new PeerConnectionClient(peerConnectionEvent, isVideo, iceServer, iceUser,
					icePwd, rtcp, localRender, remoteRender);
			client.changeCaptureFormat(videoWidth, videoHeight, videoFps);
			callInfo.peerConnectionClient = client;
			callInfo.webrtcState = CallInfo.WebRtcState.STATE_NEW;
			return client;
		}
	}

	@Override
	public int getCurrentCallno() {
		// -1 after reset and before any dial.
		return callInfo.veCallNo;
	}

	@Override
	public void setVideoDisplay(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
		// Only the next newPeerConnection uses these; a running client keeps its own renderers.
		this.localRender = localRender;
		this.remoteRender = remoteRender;
	}

	@Override
	public void ConfigVideo(int camera, int width, int height, int fps) {
		// Stored so later clients start with this format.
		videoWidth = width;
		videoHeight = height;
		videoFps = fps;
		PeerConnectionClient client = callInfo.peerConnectionClient;
		if (client != null) {
			client.changeCaptureFormat(width, height, fps);
		}
	}

	@Override
	public void SetCamera(int callNo, int camera, int orientation) {
		PeerConnectionClient client = callInfo.peerConnectionClient;
		if (client != null) {
			client.switchCamera(camera, orientation);
		}
	}

	@Override
	public void muteVideo(boolean mute) {
		PeerConnectionClient client = callInfo.peerConnectionClient;
		if (client != null) {
			// Mute true disables video sending.
			client.setVideoEnabled(!mute);
		}
	}
}
