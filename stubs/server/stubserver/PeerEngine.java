// Part of the stub server: a scripted peer's media engine on the relay, for the other end of a
// call or a meeting.
package stubserver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PeerEngine {
	private final EngineLink link;
	private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

	public PeerEngine(StubServer server) {
		link = new EngineLink("localhost", server.relayPort(), events::add);
	}

	/** Registers as the uid with the account's password and waits for the relay's answer. */
	public int register(String uid, String pwd) throws Exception {
		int regId = Relay.NUMBERS.incrementAndGet();
		link.send("op", "register", "user", uid, "pwd", pwd, "regid", regId);
		return next("reg").getInt("state");
	}

	private int lastCallNo = -1;

	/** The number of the last call this engine dialed. */
	public int lastCallNo() {
		return lastCallNo;
	}

	public int dial(String uid, String pwd, String target, String sdp) {
		int callNo = Relay.NUMBERS.incrementAndGet();
		lastCallNo = callNo;
		link.send("op", "dial", "call", callNo, "user", uid, "pwd", pwd, "target", target, "sdp", sdp);
		return callNo;
	}

	public void answer(int callNo) {
		link.send("op", "answer", "call", callNo);
	}

	public void hangup(int callNo) {
		link.send("op", "hangup", "call", callNo);
	}

	public void text(int callNo, String text) {
		link.send("op", "text", "call", callNo, "text", text);
	}

	/** The next event of the kind ("reg", "state", "msg", "control"), waiting up to 10 s. */
	public JSONObject next(String ev) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			JSONObject e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (e == null) {
				throw new AssertionError("no " + ev + " event");
			}
			if (ev.equals(e.getString("ev"))) {
				return e;
			}
		}
	}

	/** The next call state event with this state. */
	public JSONObject nextState(int state) throws Exception {
		while (true) {
			JSONObject e = next("state");
			if (e.getInt("state") == state) {
				return e;
			}
		}
	}

	/** Waits for this control (CNF) text, passing over others. */
	public void control(String text) throws Exception {
		while (!text.equals(next("control").getString("info"))) {
		}
	}

	public void close() {
		link.close();
	}
}
