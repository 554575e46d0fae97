// Stand-in for the native SIP/media library "rongkejni": a Robolectric shadow of ZaldaViaSipJNI
// (registered in src/test/resources/robolectric.properties). It speaks to the stub server's relay
// at the domain and port it is given and reports the relay's answers to the listener as the
// native engine's JSON events, in order, from its own thread and a network's latency later, so
// that the call which caused an event has returned and its result is stored before it arrives.
package stubengine;

import com.zaldavia.sipjni.ZaldaViaSipJNI;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.EngineLink;
import stubserver.Relay;

@Implements(ZaldaViaSipJNI.class)
public class ShadowZaldaViaSipJNI {
	private static final long LATENCY_MS = 30;
	private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
	private ZaldaViaSipJNI.StatusListener listener;
	private EngineLink link;

	@Implementation
	protected int rk_initialize(ZaldaViaSipJNI.StatusListener listener) {
		this.listener = listener;
		return 0;
	}

	@Implementation
	protected int rk_uninitialize() {
		if (link != null) {
			link.close();
			link = null;
		}
		return 0;
	}

	private EngineLink link(String domain, int port) {
		if (link == null) {
			link = new EngineLink(domain, port, ev -> events.schedule(() -> deliver(ev), LATENCY_MS, TimeUnit.MILLISECONDS));
		}
		return link;
	}

	/** Relay events become the native events: 0 register, 1 call state, 2 message, 4 control. */
	private void deliver(JSONObject ev) {
		try {
			ZaldaViaSipJNI.StatusListener l = listener;
			if (l == null) {
				return;
			}
			switch (ev.getString("ev")) {
			case "reg":
				l.onEvent(0, new JSONObject().put("regid", ev.getInt("regid")).put("state", ev.getInt("state")).toString());
				break;
			case "state":
				l.onEvent(1, new JSONObject().put("callNo", ev.getInt("call")).put("state", ev.getInt("state"))
						.put("info", ev.optString("info")).toString());
				break;
			case "msg":
				l.onEvent(2, new JSONObject().put("callNo", ev.getInt("call")).put("info", ev.getString("info")).toString());
				break;
			case "control":
				l.onEvent(4, new JSONObject().put("callNo", ev.getInt("call")).put("info", ev.getString("info")).toString());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected int rk_register(String userName, String password, int port, String domain, int expires, int transport,
			int isVideo) {
		int regId = Relay.NUMBERS.incrementAndGet();
		link(domain, port).send("op", "register", "user", userName, "pwd", password, "regid", regId);
		return regId;
	}

	@Implementation
	protected int rk_unregister(int accId) {
		if (link != null) {
			link.send("op", "unregister", "regid", accId);
		}
		return 0;
	}

	@Implementation
	protected int rk_dial_direct(String userName, String password, String domain, int port, int transport, String target,
			String displayName, int isVideo) {
		int callNo = Relay.NUMBERS.incrementAndGet();
		link(domain, port).send("op", "dial", "call", callNo, "user", userName, "pwd", password, "target", target,
				"sdp", displayName);
		return callNo;
	}

	@Implementation
	protected int rk_answer(int callId, String hangupReason, int isVideo) {
		return send("op", "answer", "call", callId);
	}

	@Implementation
	protected int rk_hangup(int callId) {
		return send("op", "hangup", "call", callId);
	}

	@Implementation
	protected int rk_send_text(int callId, String to, String msg, String smsc) {
		return send("op", "text", "call", callId, "text", msg);
	}

	@Implementation
	protected int rk_modify_call(int callId, String datas) {
		return 0;
	}

	@Implementation
	protected int rk_ping_call(int callId) {
		return 0;
	}

	@Implementation
	protected int rk_set_callerid(String number, String displayName) {
		return 0;
	}

	private int send(Object... pairs) {
		if (link == null) {
			return -1;
		}
		link.send(pairs);
		return 0;
	}
}
