// Part of the stub server: one-to-one calls. getRs.do names the relay; newCall.do queues the NCR
// (with the caller's offer and the relay) for the callee as ptype 2. RJC, RMC and ASR travel
// through pushMessage.do (BaseApi).
package stubserver;

import org.json.JSONObject;

class AvApi {
	static void register(StubServer s) {
		s.api("/3.0/getRs.do", call -> relay(s, StubServer.ok(), call.account));
		s.api("/3.0/newCall.do", call -> {
			String callee = call.param("callee");
			if (!s.isAccount(callee)) {
				return StubServer.error(1006);
			}
			JSONObject ncr = new JSONObject().put("type", "NCR").put("srcname", call.account)
					.put("src", "u_" + call.account).put("id", call.param("id")).put("isvideo", Integer.parseInt(call.param("isvideo")))
					.put("time", System.currentTimeMillis() / 1000).put("sdp", call.param("sdp")).put("dest", callee);
			s.queue(callee, 2, relay(s, ncr, callee));
			return StubServer.ok();
		});
	}

	/** The relay's address and the ICE credentials, as getRs.do and the NCR carry them. */
	private static JSONObject relay(StubServer s, JSONObject json, String account) throws Exception {
		return json.put("rs", "localhost").put("tcp", String.valueOf(s.relayPort())).put("tls", "0").put("wss", "0")
				.put("ice", "localhost:" + s.relayPort()).put("authnm", account).put("authpwd", "ice-" + account);
	}
}
