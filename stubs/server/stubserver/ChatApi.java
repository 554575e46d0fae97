// Part of the stub server: one-to-one chat. Messages are queued for the receiver as MMS pushes
// (ptype 1) in the format the SDK's entity classes parse; uploaded files are kept and served by
// getMms.do; revokes become MSR pushes; the sent messages are the history getHisMessage.do pages;
// each account's notification settings are kept for getMsgRemind.do.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatApi {
	private final Map<Long, byte[]> files = new ConcurrentHashMap<>();
	private final AtomicLong fileIds = new AtomicLong(1000);
	/** Every message sent, oldest first. */
	private final List<JSONObject> history = new ArrayList<>();
	/** The notification settings each account last stored, under setMsgRemind.do's names. */
	private static final String[] REMIND = { "show", "content", "sound", "vibration", "sounduri" };
	private final Map<String, JSONObject> remind = new ConcurrentHashMap<>();

	ChatApi(StubServer s) {
		routes(s);
	}

	private JSONObject mms(StubServer.Call call) throws Exception {
		JSONObject mms = new JSONObject().put("type", "MMS").put("id", call.param("id")).put("src", "u_" + call.account)
				.put("srcname", call.account).put("dest", call.param("receiver"))
				.put("time", System.currentTimeMillis() / 1000).put("mime", call.param("mime"));
		if (call.param("ext") != null) {
			mms.put("ext", call.param("ext"));
		}
		return mms;
	}

	private Object send(StubServer s, StubServer.Call call, JSONObject mms) throws Exception {
		String receiver = call.param("receiver");
		if (!s.isAccount(receiver)) {
			return StubServer.error(1006);
		}
		synchronized (history) {
			history.add(mms);
		}
		s.queue(receiver, 1, new JSONObject(mms.toString()));
		return StubServer.ok();
	}

	long store(byte[] data) {
		long id = fileIds.incrementAndGet();
		files.put(id, data);
		return id;
	}

	private void routes(StubServer s) {
		s.api("/3.0/sendMessage.do", call -> send(s, call, mms(call).put("text", call.param("text"))));
		s.api("/3.0/sendMms.do", call -> {
			byte[] file = call.files.get("file");
			if (file == null || file.length > StubServer.MMS_MAX_SIZE) {
				return StubServer.error(2003);
			}
			String name = call.param("filename") != null ? call.param("filename") : "file";
			JSONObject mms = mms(call).put("fid", store(file)).put("size", file.length).put("filename", name)
					.put("duration", Integer.parseInt(call.param("duration")))
					.put("width", Integer.parseInt(call.param("width"))).put("height", Integer.parseInt(call.param("height")));
			if ("VIDEO".equals(call.param("mime"))) {
				byte[] thumb = call.files.get("thumb");
				mms.put("ftid", thumb != null ? store(thumb) : mms.getLong("fid"));
			}
			return send(s, call, mms);
		});
		s.api("/3.0/getMms.do", call -> {
			byte[] data = files.get(Long.parseLong(call.param("fid")));
			return data != null ? data : StubServer.error(2001);
		});
		s.api("/3.0/revokeMessage.do", call -> {
			JSONObject sent = null;
			synchronized (history) {
				for (JSONObject m : history) {
					if (m.getString("id").equals(call.param("id"))) {
						sent = m;
					}
				}
			}
			if (sent == null || !call.account.equalsIgnoreCase(sent.getString("srcname"))) {
				return StubServer.error(2001);
			}
			s.queue(sent.getString("dest"), 1, new JSONObject().put("type", "MSR").put("id", "r-" + sent.getString("id"))
					.put("revokeid", sent.getString("id")).put("src", "u_" + call.account).put("srcname", call.account)
					.put("dest", sent.getString("dest")).put("time", System.currentTimeMillis() / 1000));
			return StubServer.ok();
		});
		s.api("/3.0/getHisMessage.do", call -> {
			String peer = call.param("chatid");
			long before = Long.parseLong(call.param("time"));
			int count = Integer.parseInt(call.param("count"));
			JSONArray msgs = new JSONArray();
			synchronized (history) {
				// Strictly before the anchor message where the history holds it, else before the time.
				int end = history.size();
				for (int i = 0; i < history.size(); i++) {
					if (history.get(i).getString("id").equals(call.param("id"))) {
						end = i;
						before = 0;
					}
				}
				for (int i = end - 1; i >= 0 && msgs.length() < count; i--) {
					JSONObject m = history.get(i);
					boolean between = m.getString("srcname").equalsIgnoreCase(call.account) && m.getString("dest").equalsIgnoreCase(peer)
							|| m.getString("srcname").equalsIgnoreCase(peer) && m.getString("dest").equalsIgnoreCase(call.account);
					if (between && (before <= 0 || m.getLong("time") < before)) {
						msgs.put(m);
					}
				}
			}
			return StubServer.ok().put("result", new JSONObject().put("msg", msgs));
		});
		s.api("/3.0/setMsgRemind.do", call -> {
			remind.put(call.account, new JSONObject(new JSONObject(call.params), REMIND));
			return StubServer.ok();
		});
		s.api("/3.0/getMsgRemind.do", call -> StubServer.ok().put("result", remind.getOrDefault(call.account, new JSONObject())));
	}
}
