/*
 * Checks user-defined messages both ways with a stub Peer. Messages waiting on the server reach
 * the receive callback once after login: a single message comes as sender and content, and several
 * come as one JSON array string. A message sent through RKCloudHttpKit reaches the peer unless the
 * key is wrong.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import com.calvodor.sdkbase.http.RKCloudHttpKit;
import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubserver.Peer;

public class UserMessageTest extends SdkTestBase {
	private final List<String> received = new CopyOnWriteArrayList<>();

	private void listen() {
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			@Override
			public void onReceivedUserDefinedMsg(String sender, String content, long time) {
				received.add(sender + ":" + content);
			}

			@Override
			public void onReceivedUserDefinedMsgs(String msgs) {
				received.add(msgs);
			}
		});
	}

	@Test
	public void waitingMessagesArriveAfterLoginOnce() throws Exception {
		Peer bob = Peer.login(server(), "bob", "bob123");
		listen();
		bob.sendUserMsg("carol", "one");
		login("carol", "carol123");
		await(() -> received.size() == 1);
		assertEquals("bob:one", received.get(0));
		// An empty queue on the server shows the SDK acknowledged the message, so it will not be
		// delivered again at the next login.
		await(() -> server().queued("carol") == 0);

		// Logging out first makes the next two messages wait on the server, so they come back
		// together as one batch.
		RKCloud.unInit();
		bob.sendUserMsg("carol", "two");
		bob.sendUserMsg("carol", "three");
		login("carol", "carol123");
		await(() -> received.size() == 2);
		JSONArray batch = new JSONArray(received.get(1));
		assertEquals(2, batch.length());
		assertEquals("two", batch.getJSONObject(0).getString("content"));
		assertEquals("bob", batch.getJSONObject(1).getString("sender"));
		await(() -> server().queued("carol") == 0);
	}

	@Test
	public void sendsUserDefinedMessageToPeer() throws Exception {
		Peer dave = Peer.login(server(), "dave", "dave123");
		dave.fetch();
		login("alice", "alice123");
		AtomicInteger result = new AtomicInteger(-1);
		RKCloudImpl.RKCloudSendUserMsgCallBack callBack = new RKCloudImpl.RKCloudSendUserMsgCallBack() {
			@Override
			public void onSuccess(Object obj) {
				result.set(0);
			}

			@Override
			public void onFailed(int errorCode) {
				result.set(errorCode);
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		// The key argument is checked by the stub server; the second call below, with another key,
		// is the failing case.
		RKCloudHttpKit.getInstance().sendUserDefinedMsg("dave", "hello", "stub-server-key", callBack);
		await(() -> result.get() == 0);
		List<JSONObject> msgs = dave.fetch();
		assertEquals(1, msgs.size());
		assertEquals("alice", msgs.get(0).getString("srcname"));
		assertEquals("hello", msgs.get(0).getString("content"));

		// The result is reset to -1 so the await below waits for the second call's own result
		// instead of seeing the earlier 0.
		result.set(-1);
		RKCloudHttpKit.getInstance().sendUserDefinedMsg("dave", "hello", "wrong-key", callBack);
		await(() -> result.get() >= 0);
		assertEquals(RKCloudBaseErrorCode.BASE_CLOUD_KEY_AUTH_FAIL, result.get());
	}
}
