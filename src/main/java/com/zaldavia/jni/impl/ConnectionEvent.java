/*
 * Turns PeerConnectionClient callbacks into engine events. ICE candidates gathered from
 * onIceCandidate are passed with the local SDP to Util.filterLocalAndNetCandidate, whose result
 * becomes callInfo.localSdp before event 100 goes out. Candidates are dropped on every close. The
 * call-free report is posted to the engine's looperExecutor only when the engine has set
 * STATE_CLOSING, and the state moves to STATE_CLOSED.
 */
package com.zaldavia.jni.impl;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.ArrayList;
import java.util.List;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * What the peer connection reports: the local SDP as event 100, ICE connected and failed as 101
 * and 102, and the call-free event (activity 0) once the connection has closed.
 */
class ConnectionEvent implements PeerConnectionClient.PeerConnectionEvents {
	private static final String TAG = "ConnectionEvent";
	private final ZaldaViaJNIImpl engine;
	/**
	 * Holds only candidates that arrived before onLocalDescription runs; later ones are not in
	 * that SDP.
	 */
	private final List<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();

	ConnectionEvent(ZaldaViaJNIImpl engine) {
		this.engine = engine;
	}

	@Override
	public void onLocalDescription(SessionDescription sdp) {
		String content = Util.filterLocalAndNetCandidate(sdp.description, iceCandidates);
		engine.callInfo.localSdp = content;
		engine.onEvent(100, content);
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		iceCandidates.add(candidate);
	}

	@Override
	public void onIceConnected() {
		engine.onEvent(101, "");
	}

	@Override
	public void onIceFailed() {
		engine.onEvent(102, "");
	}

	@Override
	public void onPeerConnectionClosed() {
		iceCandidates.clear();
		// Only the close that call-free started frees the call; a replaced connection does not.
		if (engine.callInfo.webrtcState != CallInfo.WebRtcState.STATE_CLOSING) {
			return;
		}
		// Set before posting, so a second close callback finds STATE_CLOSED and returns early.
		engine.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSED;
		engine.looperExecutor.asyExecute(new Runnable() {
			@Override
			public void run() {
				try {
					// Sent straight to the listener, not through engine.onEvent; the listener is
					// read when the task runs, and with none the event is dropped.
					JSONObject event = new JSONObject().put("activity", 0).put("callNo", -1);
					if (engine.listener != null) {
						engine.listener.onEvent(1, event.toString());
					}
				} catch (JSONException e) {
					RKCloudLog.e(TAG, "onPeerConnectionClosed", e);
				}
			}
		});
	}

	@Override
	public void onPeerConnectionStatsReady(StatsReport[] reports) {
		// Stats go nowhere until a statistics callback has been set.
		if (engine.rkCallStatisticalCallBack != null) {
			engine.rkCallStatisticalCallBack.onStatisticalDataReciver(reports);
		}
	}
}
