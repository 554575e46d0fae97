/*
 * Registers at most one MQTT client per connection type and reports its progress to LPS. connect
 * drops any client of the type, then a worker thread builds the new client, registers it, connects
 * with automatic reconnect and subscribes. The callbacks and the end of doConnect check isCurrent,
 * so a client already replaced or removed changes neither the state nor the listeners. setState
 * records each type's ConnectState and passes on only real changes.
 */
package com.calvodor.android.lps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The push service behind LPS: one MQTT connection per type, to the address, client id, password
 * and topic that the login answer gives. Each message that arrives is handed to LPS's listeners.
 */
public class RKPushService extends Service {
	private static final String TAG = RKPushService.class.getSimpleName();

	/**
	 * Each map is guarded by locking the map itself; no code path holds both locks at once.
	 */
	private final Map<String, MqttClient> clients = new HashMap<>();
	private final Map<String, ConnectState> states = new HashMap<>();

	private final LPSServiceAIDL.Stub mBinder = new LPSServiceAIDL.Stub() {
		@Override
		public void connect(String type, String ip, String port, String clientId, String password, String topic) {
			disconnectType(type);
			setState(type, ConnectState.CONNECTING);
			// The blocking connect runs on its own thread, so the binder call returns with the
			// state already CONNECTING.
			new Thread(() -> doConnect(type, ip, port, clientId, password, topic), "lps-connect").start();
		}

		@Override
		public void disconnect(String type) {
			disconnectType(type);
		}

		@Override
		public int getConnectState(String type) {
			synchronized (states) {
				ConnectState state = states.get(type);
				return (state == null ? ConnectState.DISCONNECT : state).value();
			}
		}

		@Override
		public void setDebug(boolean isDebug) {
			LPS.setDebug(isDebug);
		}
	};

	private void disconnectType(String type) {
		MqttClient client;
		synchronized (clients) {
			// Removing the client first makes isCurrent false for it, so its late callbacks and a
			// doConnect still running report nothing.
			client = clients.remove(type);
		}
		if (client == null) {
			return;
		}
		setState(type, ConnectState.DISCONNECTING);
		try {
			// Whatever its state, a reconnect in progress included; a closed client tries no more.
			client.disconnectForcibly(0, 1000, client.isConnected());
			client.close();
		} catch (MqttException e) {
			LPSLog.log(Log.WARN, TAG, "disconnect--info=" + e.getMessage());
		}
		setState(type, ConnectState.DISCONNECT);
	}

	private void doConnect(String type, String ip, String port, String clientId, String password, String topic) {
		MqttClient client = null;
		try {
			// own is a final copy of the new client for the callback, which compares it with the
			// registered one.
			MqttClient own = client = new MqttClient("tcp://" + ip + ":" + port, clientId, new MemoryPersistence());
			synchronized (clients) {
				// Registered before the blocking connect, so a disconnect arriving meanwhile can
				// find and close it.
				clients.put(type, client);
			}
			client.setCallback(new MqttCallbackExtended() {
				@Override
				public void connectComplete(boolean reconnect, String serverURI) {
					// Only reconnects report here; the first connect is reported after subscribe
					// below.
					if (reconnect && isCurrent(type, own)) {
						setState(type, ConnectState.CONNECTED);
					}
				}

				@Override
				public void connectionLost(Throwable cause) {
					if (isCurrent(type, own)) {
						// A lost link goes to CONNECTING because automatic reconnect keeps trying.
						setState(type, ConnectState.CONNECTING);
					}
				}

				@Override
				public void messageArrived(String t, MqttMessage message) {
					if (isCurrent(type, own)) {
						LPS.notifiyNPSMessage(type, new String(message.getPayload(), StandardCharsets.UTF_8));
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName(clientId);
			options.setPassword(password == null ? new char[0] : password.toCharArray());
			options.setAutomaticReconnect(true);
			// The broker keeps the subscription across automatic reconnects.
			options.setCleanSession(false);
			client.connect(options);
			client.subscribe(topic, 1);
			// connect or subscribe may take long enough for the type to be disconnected or
			// connected again; in that case this client is dropped without any report.
			if (!isCurrent(type, client)) {
				client.disconnect();
				client.close();
				return;
			}
			LPS.notifyNPSAuthResult(type, true);
			setState(type, ConnectState.CONNECTED);
		} catch (MqttSecurityException e) {
			LPSLog.log(Log.WARN, TAG, "connect--auth refused, info=" + e.getMessage());
			if (isCurrent(type, client)) {
				LPS.notifyNPSAuthResult(type, false);
				setState(type, ConnectState.DISCONNECT);
			}
		} catch (MqttException e) {
			LPSLog.log(Log.WARN, TAG, "connect--failed, info=" + e.getMessage());
			// If the constructor threw, client is null, and isCurrent holds only when no client is
			// registered for the type, so the state returns to DISCONNECT.
			if (isCurrent(type, client)) {
				setState(type, ConnectState.DISCONNECT);
			}
		}
	}

	/** Whether the client is still the type's registered one; a removed client changes nothing. */
	private boolean isCurrent(String type, MqttClient client) {
		synchronized (clients) {
			return clients.get(type) == client;
		}
	}

	private void setState(String type, ConnectState state) {
		synchronized (states) {
			// Repeating the current state sends nothing; listeners are told outside the lock.
			if (states.get(type) == state) {
				return;
			}
			states.put(type, state);
		}
		LPS.notifiyNPSConnectStateChange(type, state);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Walks a copy of the keys because disconnectType writes to states while it runs; types
		// without a client return early there.
		for (String type : states.keySet().toArray(new String[0])) {
			disconnectType(type);
		}
		super.onDestroy();
	}
}
