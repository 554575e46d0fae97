// Stand-in for WebRTC (not available here): only the members the SDK calls.
package org.webrtc;

public class StatsReport {
	public final String id;
	public final double timestamp;

	public StatsReport(String id, double timestamp) {
		this.id = id;
		this.timestamp = timestamp;
	}
}
