// Part of the stub server: login, message queue, user-defined messages, push and logout.
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BaseApi {
	static void register(StubServer s) {
		s.api("/3.0/getProfile.do", call -> {
			String name = call.param("username");
			if (!s.checkPassword(name, call.param("pwd"))) {
				return StubServer.error(1010);
			}
			String ss = call.account != null ? call.param("ss") : s.newSession(name);
			JSONObject result = new JSONObject().put("ss", ss).put("uid", "u_" + name.toLowerCase())
					.put("maxgroups", StubServer.MAX_GROUPS).put("maxgroupusers", StubServer.MAX_GROUP_USERS)
					.put("mmsmaxsize", StubServer.MMS_MAX_SIZE).put("audiomaxduration", StubServer.AUDIO_MAX_DURATION)
					.put("videomaxduration", StubServer.VIDEO_MAX_DURATION).put("revoketimeout", StubServer.REVOKE_TIMEOUT)
					.put("hismsg", 1).put("lps", s.pushInfo(name));
			return StubServer.ok().put("result", result);
		});
		s.api("/3.0/getMessage.do", call -> {
			int[] more = new int[1];
			List<JSONObject> msgs = s.fetch(call.account, Long.parseLong(call.param("sl")),
					Integer.parseInt(call.param("l")), more);
			return StubServer.ok().put("result", new JSONObject().put("msg", new JSONArray(msgs)).put("hasmsg", more[0]));
		});
		s.api("/3.0/ackMessage.do", call -> {
			s.ack(call.account, Long.parseLong(call.param("sl")));
			return StubServer.ok();
		});
		s.api("/3.0/sendUserMsg.do", call -> {
			if (!s.checkServerKey(call.param("key"))) {
				return StubServer.error(1007);
			}
			if (!s.isAccount(call.param("dst"))) {
				return StubServer.error(2002);
			}
			s.queue(call.param("dst"), 0, new JSONObject().put("type", "PPM").put("srcname", call.param("username"))
					.put("content", call.param("content")).put("time", System.currentTimeMillis() / 1000));
			return StubServer.ok();
		});
		s.api("/3.0/pushMessage.do", call -> {
			if (!s.isAccount(call.param("dst"))) {
				return StubServer.error(1006);
			}
			JSONObject msg = new JSONObject(call.param("msg"));
			if (!msg.has("srcname")) {
				msg.put("srcname", call.account);
			}
			s.queue(call.param("dst"), Integer.parseInt(call.param("ptype")), msg);
			return StubServer.ok();
		});
		s.api("/3.0/logOut.do", call -> {
			s.endSession(call.param("ss"));
			return StubServer.ok();
		});
	}
}
