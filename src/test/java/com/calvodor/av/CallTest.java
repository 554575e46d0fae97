/*
 * Drives RKCloudAV against the stub server with a second account, bob: Peer for his HTTP calls and
 * messages, PeerEngine for his SIP side. Every state change is recorded as "state:reason", and
 * tests wait for entries such as "4:3000". start must run first in each test; end hangs up any
 * call left, waits until it is cleared, releases RKCloudAV and closes bob's engine.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.av.entity.VideoQuality;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.SdkTestBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubserver.Peer;
import stubserver.PeerEngine;

public class CallTest extends SdkTestBase {
	/**
	 * Filled from SDK callback threads while the test reads them, hence concurrent lists.
	 */
	private final List<String> states = new CopyOnWriteArrayList<>();
	private final List<String> newCalls = new CopyOnWriteArrayList<>();
	private RKCloudAVManager manager;
	private PeerEngine bobEngine;
	private Peer bob;

	private void start() throws Exception {
		login("alice", "alice123");
		RKCloudAV.init(new RKCloudAVNewCallCallBack() {
			@Override
			public void onNewCall(String account, boolean isVideoCall) {
				newCalls.add("new:" + account + ":" + isVideoCall);
			}

			@Override
			public void onMissedCall(String account, boolean isVideoCall, long time) {
				newCalls.add("missed:" + account);
			}
		});
		manager = RKCloudAV.rkCloudAVManager;
		RKCloudAV.setRKCloudAVStateCallBack((state, reason) -> states.add(state + ":" + reason));
		bob = Peer.login(server(), "bob", "bob123");
		bob.fetch();
		bobEngine = new PeerEngine(server());
		// The test expects 0 from a successful registration of bob's engine.
		assertEquals(0, bobEngine.register("u_bob", "bob123"));
	}

	/** The next message of the type that waits for the peer. */
	private JSONObject peerGets(String type) throws Exception {
		// Polls every 50 ms for up to 10 s; other messages fetched on the way are dropped.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (JSONObject m : bob.fetch()) {
				if (type.equals(m.getString("type"))) {
					return m;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type);
	}

	/** Alice calls bob; bob answers the way a callee's engine does: it dials alice back. */
	private int talkToBob(boolean video) throws Exception {
		// Alice's dial sends an NCR to bob; after state 2 bob's engine dials alice with SDP whose
		// "i=" line carries the NCR's id as cid, then moves to state 4, and alice reaches 4.
		manager.dial("bob", video, (state, reason) -> states.add(state + ":" + reason));
		JSONObject ncr = peerGets("NCR");
		await(() -> states.contains("2:3000"));
		int callNo = bobEngine.dial("u_bob", "bob123", "u_alice",
				"v=0\r\ns=-\r\ni={\"cid\":\"" + ncr.getString("id") + "\",\"uid\":\"u_bob\"}\r\n");
		bobEngine.nextState(4);
		await(() -> states.contains("4:3000"));
		return callNo;
	}

	/** Bob calls alice through newCall.do; alice's SDK rings. */
	private String bobCalls(String id) throws Exception {
		bob.call("/3.0/newCall.do", "ptype", "2", "callee", "alice", "id", id, "sdp", "v=0\r\nm=audio 9 RTP 0\r\n",
				"isvideo", "0");
		return id;
	}

	@After
	public void end() throws Exception {
		// Waiting until the call is gone makes the next test start with no call.
		if (manager != null && manager.getAVCallInfo() != null) {
			manager.hangup();
			await(() -> manager.getAVCallInfo() == null);
		}
		RKCloudAV.unInit();
		if (bobEngine != null) {
			bobEngine.close();
		}
	}

	@Test
	public void outgoingCallIsAnsweredHungUpAndLogged() throws Exception {
		start();
		manager.delAllCallLog();
		talkToBob(false);
		RKCloudAVCallInfo info = manager.getAVCallInfo();
		assertEquals(4, info.callState);
		assertEquals("bob", info.peerAccount);
		assertTrue(info.isCaller);
		manager.hangup();
		// The caller's own hang-up reports 5:3000, and the log records call type 2.
		await(() -> states.contains("5:3000"));
		bobEngine.nextState(0);
		assertNull(manager.getAVCallInfo());
		List<RKCloudAVCallLog> logs = manager.getAllCallLogs();
		assertEquals(1, logs.size());
		assertEquals(2, logs.get(0).callType);
		assertEquals("bob", logs.get(0).number);
	}

	@Test
	public void incomingCallRingsIsAnsweredAndEndedByThePeer() throws Exception {
		start();
		manager.delAllCallLog();
		bobCalls("in-1");
		await(() -> newCalls.contains("new:bob:false") && states.contains("3:3000"));
		manager.answer();
		// After alice answers, bob's engine reports state 2; its info holds alice's SDP with cid
		// in-1, JSON-escaped, hence the backslashes.
		JSONObject ring = bobEngine.nextState(2);
		assertTrue(ring.getString("info").contains("i={\\\"cid\\\":\\\"in-1\\\""));
		bobEngine.answer(ring.getInt("call"));
		await(() -> states.contains("4:3000"));
		assertFalse(manager.getAVCallInfo().isCaller);
		bobEngine.hangup(ring.getInt("call"));
		await(() -> states.contains("5:3000"));
		// An answered incoming call is logged as type 3.
		assertEquals(3, manager.getAllCallLogs().get(0).callType);
	}

	@Test
	public void rejectTellsTheCallerAndAnEarlyCancelIsAMissedCall() throws Exception {
		start();
		bobCalls("rj-1");
		await(() -> states.contains("3:3000"));
		// Hanging up a ringing incoming call sends bob an RJC for that id with cause 3004 and
		// reports 5:3004.
		manager.hangup();
		JSONObject rjc = peerGets("RJC");
		assertEquals("rj-1", rjc.getString("id"));
		assertEquals(3004, rjc.getInt("cause"));
		await(() -> states.contains("5:3004"));

		// Bob calls and cancels while alice is away: she learns of it as a missed call.
		RKCloud.unInit();
		manager.delAllCallLog();
		bobCalls("ms-1");
		// An RMC pushed for ms-1 stands for bob cancelling that call.
		bob.call("/3.0/pushMessage.do", "ptype", "2", "dst", "alice", "type", "RMC",
				"msg", "{\"type\":\"RMC\",\"id\":\"ms-1\",\"srcname\":\"bob\",\"time\":1}");
		server().delay("/3.0/getMessage.do", 700);
		try {
			RKCloud.setRootHost("localhost", server().port());
			// Initialized by hand so RKCloudAV, with a callback that records missed calls, is set
			// up in onSuccess.
			RKCloud.init(app(), "alice", "alice123", new com.calvodor.sdkbase.interfaces.InitCallBack() {
				@Override
				public void onSuccess() {
					RKCloudAV.init(new RKCloudAVNewCallCallBack() {
						@Override
						public void onNewCall(String account, boolean isVideoCall) {
						}

						@Override
						public void onMissedCall(String account, boolean isVideoCall, long time) {
							newCalls.add("missed:" + account);
						}
					});
				}

				@Override
				public void onFailed(int errorCode) {
				}
			});
			await(() -> newCalls.contains("missed:bob"));
		} finally {
			// Cleared in finally so later requests are not delayed.
			server().delay("/3.0/getMessage.do", 0);
		}
		// The missed call is logged as type 1.
		assertEquals(1, manager.getAllCallLogs().get(0).callType);
	}

	@Test
	public void controlsDuringAVideoCall() throws Exception {
		start();
		int callNo = talkToBob(true);
		assertNotNull(manager.getLocalRenderer());
		assertNotNull(manager.getRemoteRenderer());
		assertTrue(manager.getAVCallInfo().isVideoCall);
		manager.stopVideo();
		assertFalse(PeerConnectionClient.last.isVideoSending());
		manager.startVideo();
		manager.stopVideo();
		// Three texts, no two alike, so that the peer's duplicate guard lets each one through.
		Set<String> texts = new HashSet<>();
		// stopVideo, startVideo and stopVideo each send bob a message, with values 4, 2 and 4 in
		// that order.
		for (int value : new int[] { 4, 2, 4 }) {
			String text = bobEngine.next("msg").getString("info");
			assertEquals(value, new JSONObject(text).getInt("value"));
			assertTrue(texts.add(text));
		}
		manager.setVideoQuality(VideoQuality.VIDEO_QUALITY_HIGH);
		// High quality sets a capture width of 1280.
		assertEquals(1280, PeerConnectionClient.last.getCaptureFormat()[0]);
		manager.setCamera(0);
		manager.setOrientation(false);
		int[] format = PeerConnectionClient.last.getCaptureFormat();
		assertEquals(0, format[3]);
		assertEquals(0, format[4]);
		manager.mute(true);
		assertFalse(PeerConnectionClient.last.isAudioSending());
		manager.mute(false);
		assertTrue(PeerConnectionClient.last.isAudioSending());
		// A text of type 1 with value 4 from bob makes alice report state 13.
		bobEngine.text(callNo, "{\"type\":1,\"value\":4}");
		await(() -> states.contains("13:3000"));
	}

	@Test
	public void callLogsAreListedAndDeleted() throws Exception {
		start();
		manager.delAllCallLog();
		RKCloudAVManagerImpl impl = RKCloudAVManagerImpl.getInstance();
		// Three logs, two of them for bob, all as type 2.
		for (String[] l : new String[][] { { "c1", "bob" }, { "c2", "bob" }, { "c3", "carol" } }) {
			RKCloudAVCallLog log = new RKCloudAVCallLog();
			log.realCallId = l[0];
			log.number = l[1];
			log.callType = 2;
			log.start = System.currentTimeMillis();
			assertTrue(impl.addCallLog(log));
		}
		assertTrue(manager.setOutCallRing("/sdcard/out.ogg"));
		// The account's call log and ring, whatever the case of the name it logs in with.
		RKCloudAV.unInit();
		RKCloud.unInit();
		login("ALICE", "alice123");
		RKCloudAV.init(null);
		manager = RKCloudAV.rkCloudAVManager;
		assertEquals("/sdcard/out.ogg", manager.getOutCallRing());
		List<RKCloudAVCallLog> logs = manager.getAllCallLogs();
		assertEquals(3, logs.size());
		// The test expects the last added log, c3, first.
		assertEquals("c3", logs.get(0).realCallId);
		assertTrue(manager.delCallLogById(logs.get(0).calllogId));
		// "BOB" removes both of bob's logs, leaving none.
		assertTrue(manager.delCallLogByAccount("BOB"));
		assertEquals(0, manager.getAllCallLogs().size());
		RKCloudAVCallLog log = new RKCloudAVCallLog();
		log.realCallId = "c4";
		log.number = "dave";
		log.callType = 1;
		log.start = System.currentTimeMillis();
		impl.addCallLog(log);
		assertTrue(manager.delAllCallLog());
		assertEquals(0, manager.getAllCallLogs().size());
	}

	@Test
	public void ringSettingsAreKept() throws Exception {
		start();
		assertTrue(manager.setOutCallRing("/sdcard/out.ogg"));
		assertTrue(manager.setInCallRing("/sdcard/in.ogg"));
		assertEquals("/sdcard/out.ogg", manager.getOutCallRing());
		assertEquals("/sdcard/in.ogg", manager.getInCallRing());
		// Setting an empty ring clears it, so the getter returns null.
		assertTrue(manager.setInCallRing(""));
		assertNull(manager.getInCallRing());
	}

	@Test
	public void callingOneselfOrDuringACallFails() throws Exception {
		start();
		manager.dial("alice", false, (state, reason) -> states.add(state + ":" + reason));
		// Dialing one's own account fails with AV_CANNOT_CALL_OWN; a second dial during a call
		// fails with AV_CALL_OTHER_FAIL.
		await(() -> states.contains("5:" + RKCloudAVErrorCode.AV_CANNOT_CALL_OWN));
		talkToBob(false);
		manager.dial("carol", false, (state, reason) -> states.add(state + ":" + reason));
		await(() -> states.contains("5:" + RKCloudAVErrorCode.AV_CALL_OTHER_FAIL));
	}
}
