// Stand-in for WebRTC (not available here): only the members the SDK calls.
package org.webrtc;

public class IceCandidate {
	public final String sdp;

	public IceCandidate(String sdp) {
		this.sdp = sdp;
	}
}
