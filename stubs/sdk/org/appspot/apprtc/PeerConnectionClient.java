// Stand-in for the AppRTC peer connection (WebRTC is not available here): it makes a textual SDP
// of the media asked for, reports it, and reports close. No media flows.
package org.appspot.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

public class PeerConnectionClient {
	public interface PeerConnectionEvents {
		void onLocalDescription(SessionDescription sdp);

		void onIceCandidate(IceCandidate candidate);

		void onIceConnected();

		void onIceFailed();

		void onPeerConnectionClosed();

		void onPeerConnectionStatsReady(StatsReport[] reports);
	}

	/** For the host's checks: the peer connection made last. */
	public static volatile PeerConnectionClient last;

	private final PeerConnectionEvents events;
	private final boolean video;
	private final String iceServer;
	private SessionDescription remote;
	private boolean videoEnabled = true;
	private boolean audioEnabled = true;
	private boolean videoSourceRunning = true;
	private int width;
	private int height;
	private int fps;
	private int camera;
	private int orientation;

	public PeerConnectionClient(PeerConnectionEvents events, boolean video, String iceServer, String iceUser,
			String icePwd, boolean rtcp, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
		this.events = events;
		this.video = video;
		this.iceServer = iceServer;
		last = this;
	}

	private String sdp(String setup) {
		StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\n")
				.append("s=-\r\nt=0 0\r\na=setup:").append(setup).append("\r\n")
				.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n")
				.append(audioEnabled ? "a=sendrecv\r\n" : "a=recvonly\r\n");
		if (video) {
			sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n")
					.append("a=imageattr:96 send [x=").append(width).append(",y=").append(height).append("]\r\n")
					.append("a=framerate:").append(fps).append("\r\n")
					.append(videoEnabled && videoSourceRunning ? "a=sendrecv\r\n" : "a=recvonly\r\n");
		}
		if (iceServer != null) {
			sb.append("a=ice-server:").append(iceServer).append("\r\n");
		}
		return sb.toString();
	}

	private void report(Runnable r) {
		new Thread(r, "pc-events").start();
	}

	public void createOffer() {
		String text = sdp("actpass");
		report(() -> events.onLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, text)));
	}

	public void createAnswer() {
		String text = sdp("active");
		report(() -> events.onLocalDescription(new SessionDescription(SessionDescription.Type.ANSWER, text)));
	}

	/**
	 * This only stores the description. Unlike WebRTC, nothing is applied to a connection, so no
	 * ICE candidate or ICE connected event ever follows.
	 */
	public void setRemoteDescription(SessionDescription sdp) {
		remote = sdp;
	}

	public void iceRestart() {
		createOffer();
	}

	/**
	 * This reports a single stats report once, right away, and ignores periodMs, whereas AppRTC
	 * repeats stats on a timer of that period.
	 */
	public void enableStatsEvents(boolean enable, long periodMs) {
		if (enable) {
			StatsReport[] reports = { new StatsReport("bweforvideo", System.currentTimeMillis()) };
			report(() -> events.onPeerConnectionStatsReady(reports));
		}
	}

	public void startVideoSource() {
		videoSourceRunning = true;
	}

	public void stopVideoSource() {
		videoSourceRunning = false;
	}

	public void setVideoEnabled(boolean enable) {
		videoEnabled = enable;
	}

	public void setAudioEnabled(boolean enable) {
		audioEnabled = enable;
	}

	public void changeCaptureFormat(int width, int height, int fps) {
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	public void switchCamera(int camera, int orientation) {
		this.camera = camera;
		this.orientation = orientation;
	}

	public boolean isAudioSending() {
		return audioEnabled;
	}

	public boolean isVideoSending() {
		return video && videoEnabled && videoSourceRunning;
	}

	public int[] getCaptureFormat() {
		return new int[] { width, height, fps, camera, orientation };
	}

	public void close() {
		report(events::onPeerConnectionClosed);
	}
}
