package com.zaldavia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodor.sdkbase.SdkTestBase;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.PeerEngine;

public class EngineTest extends SdkTestBase {
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

	/** The next listener event of the type, as JSON. */
	private JSONObject next(int type) throws Exception {
		while (true) {
			Object[] e = events.poll(10, TimeUnit.SECONDS);
			assertTrue("no event " + type, e != null);
			if ((Integer) e[0] == type) {
				return new JSONObject((String) e[1]);
			}
		}
	}

	private JSONObject activity(int activity) throws Exception {
		while (true) {
			JSONObject e = next(1);
			if (e.getInt("activity") == activity) {
				return e;
			}
		}
	}

	@Test
	public void callsThroughTheRelay() throws Exception {
		String relay = "localhost:" + server().relayPort();
		ZaldaViaJNI engine = ZaldaViaJNI.getInstance();
		engine.changeListener((type, json) -> events.add(new Object[] { type, json }), app());
		PeerEngine bob = new PeerEngine(server());
		assertEquals(0, bob.register("u_bob", "bob123"));

		// The SDK dials the peer, which rings with the SDP and its i= line, and answers.
		int regId = engine.register("c1", "u_alice", "alice123", relay);
		JSONObject reg = next(0);
		assertEquals(regId, reg.getInt("id"));
		assertEquals(0, reg.getInt("reply"));
		String sdp = "v=0\r\ns=-\r\ni={\"cid\":\"c1\",\"uid\":\"u_alice\"}\r\n";
		int callNo = engine.dail("u_bob", relay, "u_alice:alice123", "c1", "", sdp);
		assertEquals(callNo, engine.getCurrentCallno());
		JSONObject ring = bob.nextState(2);
		assertEquals(sdp, ring.getString("info"));
		bob.answer(callNo);
		assertEquals(callNo, activity(4).getInt("callNo"));
		engine.SendText(callNo, "{\"type\":1,\"value\":2}");
		assertEquals("{\"type\":1,\"value\":2}", bob.next("msg").getString("info"));
		engine.hangup(callNo);
		activity(0);
		bob.nextState(0);
		assertEquals(-1, engine.getCurrentCallno());

		// The peer dials the SDK: the ring becomes activity 2 with the cid of the i= line.
		engine.register("c2", "u_alice", "alice123", relay);
		next(0);
		int inCall = bob.dial("u_bob", "bob123", "u_alice", "v=0\r\ns=-\r\ni={\"cid\":\"c2\",\"uid\":\"u_bob\"}\r\n");
		JSONObject ringing = activity(2);
		assertEquals("c2", ringing.getString("cid"));
		assertEquals(inCall, ringing.getInt("callNo"));
		engine.answer(inCall);
		activity(4);
		bob.nextState(4);
		bob.hangup(inCall);
		activity(0);

		// A dial to an account that is not registered fails, then the call is free.
		int failed = engine.dail("u_nobody", relay, "u_alice:alice123", "c3", "", sdp);
		assertEquals(failed, activity(8).getInt("callNo"));
		activity(0);
		bob.close();
	}
}
