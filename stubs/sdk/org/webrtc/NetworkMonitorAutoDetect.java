// Stand-in for WebRTC's network monitor (not available here): it keeps the SDK's observer; no
// network change is detected on this host.
package org.webrtc;

public class NetworkMonitorAutoDetect {
	public enum ConnectionType {
		CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_3G, CONNECTION_2G,
		CONNECTION_NONE
	}

	public static class NetworkInformation {
	}

	public interface Observer {
		void onConnectionTypeChanged(ConnectionType newConnectionType);

		void onNetworkConnect(NetworkInformation networkInfo);

		void onNetworkDisconnect(int networkHandle);
	}

	private static Observer sdkObserver;

	public static void setSdkObserver(Observer observer) {
		sdkObserver = observer;
	}
}
