/*
 * Drives the SDK's request entry points against the stub server and a peer. It checks the ptype
 * each entry point puts on a pushMessage, abort of a pending request, and the error codes for an
 * unknown API and an unknown receiver. It also checks that an expired session goes to the fatal
 * callback. Results are kept in answers by requesterId, so requests that share an id share one
 * entry.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Peer;

public class RequestTest extends SdkTestBase {
	private final Map<String, Integer> answers = new ConcurrentHashMap<>();

	/**
	 * Each request's msg is JSON whose type is the id, so the peer's copy shows which entry point
	 * sent it; the callback files the result code under that same id.
	 */
	private Request push(String id, String path, String dst) {
		Request req = new Request(900, RKCloud.getAPIHost(), path);
		req.requesterId = id;
		req.params = new HashMap<>();
		req.params.put("dst", dst);
		req.params.put("msg", "{\"type\":\"" + id + "\"}");
		req.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				answers.put(id, result.getResultCode());
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		return req;
	}

	@Test
	public void eachPartsRequestCarriesSessionAndType() throws Exception {
		Peer bob = Peer.login(server(), "bob", "bob123");
		bob.fetch();
		login("alice", "alice123");
		RKCloud.chatRequest(push("chat", "/3.0/pushMessage.do", "bob"));
		RKCloud.avRequest(push("av", "/3.0/pushMessage.do", "bob"));
		RKCloud.multiVoiceRequest(push("meeting", "/3.0/pushMessage.do", "bob"));
		assertEquals(0, RKCloud.directChatRequest(push("direct", "/3.0/pushMessage.do", "bob")).getResultCode());
		// directChatRequest hands its Result back directly, so only the three other requests are
		// awaited here.
		await(() -> answers.size() == 3);
		assertEquals(Integer.valueOf(0), answers.get("av"));
		Map<String, String> ptypes = new HashMap<>();
		List<JSONObject> msgs = bob.fetch();
		for (JSONObject m : msgs) {
			assertEquals("alice", m.getString("srcname"));
			ptypes.put(m.getString("type"), m.getString("ptype"));
		}
		assertEquals("1", ptypes.get("chat"));
		assertEquals("2", ptypes.get("av"));
		assertEquals("3", ptypes.get("meeting"));
		assertEquals("1", ptypes.get("direct"));
	}

	@Test
	public void duplicatesAbortsAndErrorCodes() throws Exception {
		login("alice", "alice123");
		server().delay("/3.0/pushMessage.do", 1500);
		try {
			Consumer<Request> send = RKCloud::chatRequest;
			send.accept(push("dup", "/3.0/pushMessage.do", "bob"));
			send.accept(push("dup", "/3.0/pushMessage.do", "bob"));
			send.accept(push("slow", "/3.0/pushMessage.do", "bob"));
			// The 500 ms wait lets the slow request reach the server, whose 1500 ms delay keeps it
			// pending when the abort comes.
			Thread.sleep(500);
			long start = System.currentTimeMillis();
			new RKCloud().abortHttpRequest("slow");
			await(() -> answers.containsKey("slow"));
			// The abort has to produce an answer well before the server's delay ends, and that
			// answer carries code 1.
			assertTrue(System.currentTimeMillis() - start < 1000);
			assertEquals(Integer.valueOf(1), answers.get("slow"));
			await(() -> answers.containsKey("dup"));
			// 1700 ms outlasts the 1500 ms delay, so any answer still due has arrived before the
			// entries are counted.
			Thread.sleep(1700);
			assertEquals(2, answers.size());
		} finally {
			server().delay("/3.0/pushMessage.do", 0);
		}
		RKCloud.chatRequest(push("missing", "/3.0/noSuchApi.do", "bob"));
		await(() -> answers.containsKey("missing"));
		assertEquals(Integer.valueOf(4), answers.get("missing"));
		RKCloud.chatRequest(push("nobody", "/3.0/pushMessage.do", "nobody"));
		await(() -> answers.containsKey("nobody"));
		assertEquals(Integer.valueOf(1006), answers.get("nobody"));
	}

	@Test
	public void accountProblemReachesFatalCallBack() throws Exception {
		login("alice", "alice123");
		Integer[] fatal = new Integer[1];
		RKCloud.setOnRKCloudFatalExceptionCallBack(code -> fatal[0] = code);
		server().expireSessions("alice");
		RKCloud.chatRequest(push("expired", "/3.0/pushMessage.do", "bob"));
		await(() -> fatal[0] != null);
		assertEquals(Integer.valueOf(1011), fatal[0]);
		// The request's own callback is not called; the expired session is reported only through
		// the fatal callback.
		assertTrue(answers.isEmpty());
		RKCloud.setOnRKCloudFatalExceptionCallBack(null);
		RKCloudImpl.unInit();
	}
}
