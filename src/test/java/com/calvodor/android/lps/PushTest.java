/*
 * Tests push delivery through LPS against the stub server: a message pushed while logged in,
 * per-type callbacks and NMN fetch notices fed to BaseMessageManager, and that logging out stops a
 * reconnect under way. Each test logs in and waits for CONNECTED first; callbacks set with
 * setMessageCallBack are cleared at the end.
 */
package com.calvodor.android.lps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.SdkTestBase;
import com.calvodor.sdkbase.impl.BaseMessageManager;
import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Peer;

public class PushTest extends SdkTestBase {
	@Test
	public void messageArrivesByPushWhileLoggedIn() throws Exception {
		// Callbacks run on SDK threads while the test polls the size, hence a concurrent list.
		List<String> received = new CopyOnWriteArrayList<>();
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			@Override
			public void onReceivedUserDefinedMsg(String sender, String content, long time) {
				received.add(content);
			}

			@Override
			public void onReceivedUserDefinedMsgs(String msgs) {
				received.add(msgs);
			}
		});
		login("alice", "alice123");
		LPS lps = RKCloudImpl.getLPS();
		await(() -> lps.getConnectState() == ConnectState.CONNECTED);
		Peer.login(server(), "bob", "bob123").sendUserMsg("alice", "pushed");
		await(() -> received.size() == 1);
		assertEquals("pushed", received.get(0));
		// Logging out must drop the push connection to DISCONNECT.
		RKCloud.unInit();
		await(() -> lps.getConnectState() == ConnectState.DISCONNECT);
		// A screen's context is not kept: the application's is.
		new LPS("other").init(new ContextWrapper(app()), "c", "localhost", "1", "", "t");
		assertSame(app(), LPS.getContext());
	}

	@Test
	public void typedPushGoesToItsCallBackAndNmnFetchesOnce() throws Exception {
		login("alice", "alice123");
		LPS lps = RKCloudImpl.getLPS();
		await(() -> lps.getConnectState() == ConnectState.CONNECTED);
		// The push connection is stopped, so only the messages handed to the manager below are
		// delivered.
		lps.unInit();
		List<String> chat = new CopyOnWriteArrayList<>();
		List<String> meeting = new CopyOnWriteArrayList<>();
		RKCloud.setMessageCallBack(1, chat::addAll);
		RKCloud.setMessageCallBack(6, meeting::addAll);
		BaseMessageManager manager = BaseMessageManager.getInstance();
		// A push is "type,id,json"; the type 1 callback gets only the JSON part.
		manager.onReceivedMessage("1,42,{\"type\":\"MMS\"}");
		// The test expects this type 6 INV push not to reach the meeting callback.
		manager.onReceivedMessage("6,43,{\"type\":\"INV\"}");
		assertEquals(List.of("{\"type\":\"MMS\"}"), chat);
		assertTrue(meeting.isEmpty());

		// queue returns the message's id; "NMN-" plus that id makes the manager fetch, bringing
		// chat to two entries.
		long first = server().queue("alice", 1, new JSONObject().put("type", "A"));
		manager.onReceivedMessage("NMN-" + first);
		await(() -> chat.size() == 2);
		// Fetches that were asked for meanwhile end before the next message is queued.
		Thread.sleep(1500);
		long second = server().queue("alice", 1, new JSONObject().put("type", "B"));
		// Repeating the earlier id fetches nothing, so B stays queued; the new id at the next step
		// fetches it as the third entry.
		manager.onReceivedMessage("NMN-" + first);
		Thread.sleep(500);
		assertEquals(1, server().queued("alice"));
		manager.onReceivedMessage("NMN-" + second);
		await(() -> chat.size() == 3);
		assertTrue(chat.get(2).contains("\"B\""));
		RKCloud.setMessageCallBack(1, null);
		RKCloud.setMessageCallBack(6, null);
	}

	@Test
	public void logOutStopsAReconnectingClient() throws Exception {
		login("alice", "alice123");
		LPS lps = RKCloudImpl.getLPS();
		await(() -> lps.getConnectState() == ConnectState.CONNECTED);
		// With the stub's broker off, the test takes over its port.
		server().pushBroker(false);
		// The broker's port takes the automatic reconnect's connection and answers it after the log-out.
		try (ServerSocket broker = new ServerSocket(server().pushPort(), 50, InetAddress.getLoopbackAddress())) {
			broker.setSoTimeout(10000);
			// Waits up to 10 s for the client's automatic reconnect.
			try (Socket reconnecting = broker.accept()) {
				RKCloud.unInit();
				reconnecting.getOutputStream().write(new byte[] {0x20, 2, 0, 0}); // CONNACK, accepted
				Thread.sleep(500);
				// Even with an accepted CONNACK after log-out, the client stays disconnected.
				assertEquals(ConnectState.DISCONNECT, lps.getConnectState());
			}
		}
		server().pushBroker(true);
		List<String> chat = new CopyOnWriteArrayList<>();
		RKCloud.setMessageCallBack(1, chat::addAll);
		login("alice", "alice123");
		await(() -> RKCloudImpl.getLPS().getConnectState() == ConnectState.CONNECTED);
		server().push("alice", "1,8801,{\"type\":\"CMG\"}");
		await(() -> chat.size() == 1);
		// The wait lets any duplicate arrive, so exactly one delivery is checked.
		Thread.sleep(500);
		assertEquals(1, chat.size());
		RKCloud.setMessageCallBack(1, null);
	}
}
