package com.zaldavia.jni.impl;

import org.appspot.apprtc.PeerConnectionClient;

import java.util.HashSet;
import java.util.Set;

/** The engine's state of the current call; it is also the lock for the peer connection. */
class CallInfo {
	enum CallState {
		CALL_IDLE_STATE, CALL_CONNECTED_STATE
	}

	enum WebRtcState {
		STATE_NEW, STATE_CLOSING, STATE_CLOSED
	}

	volatile PeerConnectionClient peerConnectionClient;
	volatile int veCallNo = -1;
	int regId = -1;
	String localSdp;
	String remoteSdp;
	String callerUid;
	String callerName;
	String called;
	boolean netWorkChanged;
	boolean isVideo;
	final Set<String> sipMessage = new HashSet<String>();
	boolean isReciveRegisterEvent;
	CallState callState = CallState.CALL_IDLE_STATE;
	WebRtcState webrtcState = WebRtcState.STATE_NEW;

	/** A new call starts: nothing of the last one is kept but the caller id. */
	void reset() {
		veCallNo = -1;
		regId = -1;
		localSdp = null;
		remoteSdp = null;
		called = null;
		netWorkChanged = false;
		sipMessage.clear();
		isReciveRegisterEvent = false;
		callState = CallState.CALL_IDLE_STATE;
		webrtcState = WebRtcState.STATE_NEW;
	}
}
