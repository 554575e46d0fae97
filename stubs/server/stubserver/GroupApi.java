// Part of the stub server: groups. It keeps each group's owner, name, description, invite
// authority and members, enforces the limits and the owner's rights, and sends every member the
// push a change implies (JMG, LMG, CMG, TRG, GUP, GMG) in the formats the SDK's entity classes
// parse. Errors are the chat error codes (2021 no such group ... 2028 not the owner).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupApi {
	static class Group {
		final String gid;
		String name;
		String descri = "";
		String owner;
		int auth = 0;
		final long created = System.currentTimeMillis();
		final Set<String> members = new LinkedHashSet<>();
		final Set<String> masked = new LinkedHashSet<>();

		Group(String gid) {
			this.gid = gid;
		}

		JSONObject info(String account) throws Exception {
			return new JSONObject().put("gid", gid).put("name", name).put("descri", descri).put("owner", owner)
					.put("total", members.size()).put("auth", auth).put("created", created)
					.put("mask", masked.contains(account) ? 1 : 0);
		}
	}

	private final StubServer s;
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private int next = 1;

	GroupApi(StubServer s) {
		this.s = s;
		routes();
	}

	private static List<String> users(String list) {
		List<String> out = new ArrayList<>();
		for (String u : list == null ? new String[0] : list.split(",")) {
			if (!u.trim().isEmpty()) {
				out.add(u.trim().toLowerCase(Locale.US));
			}
		}
		return out;
	}

	/** The group the call names, if the caller is a member; else null. */
	private Group member(StubServer.Call call) {
		Group g = groups.get(call.param("gid"));
		return g != null && g.members.contains(call.account) ? g : null;
	}

	private void tell(Group g, JSONObject push, String... also) throws Exception {
		Set<String> to = new LinkedHashSet<>(g.members);
		for (String a : also) {
			to.add(a);
		}
		for (String account : to) {
			s.queue(account, 1, new JSONObject(push.toString()));
		}
	}

	private JSONObject push(String type, Group g, String from) throws Exception {
		return new JSONObject().put("type", type).put("group", g.gid).put("srcname", from).put("total", g.members.size())
				.put("time", System.currentTimeMillis() / 1000);
	}

	private interface Owned {
		Object apply(Group g) throws Exception;
	}

	/** The caller must be the group's owner, else the code given. */
	private Object owner(StubServer.Call call, int refused, Owned change) throws Exception {
		synchronized (groups) {
			Group g = member(call);
			if (g == null) {
				return StubServer.error(2021);
			}
			if (!g.owner.equals(call.account)) {
				return StubServer.error(refused);
			}
			return change.apply(g);
		}
	}

	private void routes() {
		s.api("/3.0/createGroup.do", call -> {
			synchronized (groups) {
				List<String> invitees = users(call.param("users"));
				long created = groups.values().stream().filter(g -> g.owner.equals(call.account)).count();
				if (created >= StubServer.MAX_GROUPS) {
					return StubServer.error(2023);
				}
				if (invitees.size() + 1 > StubServer.MAX_GROUP_USERS) {
					return StubServer.error(2024);
				}
				Group g = new Group("g" + next++);
				g.name = call.param("name");
				g.owner = call.account;
				g.members.add(call.account);
				g.members.addAll(invitees);
				groups.put(g.gid, g);
				tell(g, push("JMG", g, call.account).put("join", String.join(",", invitees)));
				return StubServer.ok().put("result", new JSONObject().put("gid", g.gid));
			}
		});
		s.api("/3.0/getGroupInfo.do", call -> {
			synchronized (groups) {
				Group g = member(call);
				return g == null ? StubServer.error(2021) : StubServer.ok().put("result", g.info(call.account));
			}
		});
		s.api("/3.0/getGroupMemberInfo.do", call -> {
			synchronized (groups) {
				Group g = member(call);
				return g == null ? StubServer.error(2021)
						: StubServer.ok().put("result", new JSONObject().put("users", new JSONArray(g.members)));
			}
		});
		s.api("/3.0/getMyGroups.do", call -> {
			synchronized (groups) {
				JSONArray list = new JSONArray();
				for (Group g : groups.values()) {
					if (g.members.contains(call.account)) {
						list.put(g.info(call.account));
					}
				}
				return StubServer.ok().put("result", new JSONObject().put("groups", list));
			}
		});
		s.api("/3.0/updateGroupInfo.do", call -> owner(call, 2028, g -> {
			if (call.param("name") != null) {
				g.name = call.param("name");
			}
			if (call.param("descri") != null) {
				g.descri = call.param("descri");
			}
			JSONObject cmg = push("CMG", g, call.account);
			if (call.param("name") != null) {
				cmg.put("gname", g.name);
			}
			if (call.param("descri") != null) {
				cmg.put("descri", g.descri);
			}
			tell(g, cmg);
			return StubServer.ok();
		}));
		s.api("/3.0/operatorGroupAuthority.do", call -> owner(call, 2025, g -> {
			g.auth = Integer.parseInt(call.param("auth"));
			tell(g, new JSONObject().put("type", "GUP").put("group", g.gid));
			return StubServer.ok();
		}));
		s.api("/3.0/inviteGroup.do", call -> {
			synchronized (groups) {
				Group g = member(call);
				if (g == null) {
					return StubServer.error(2021);
				}
				if (g.auth != 1 && !g.owner.equals(call.account)) {
					return StubServer.error(2026);
				}
				List<String> invitees = users(call.param("users"));
				invitees.removeAll(g.members);
				if (g.members.size() + invitees.size() > StubServer.MAX_GROUP_USERS) {
					return StubServer.error(2024);
				}
				g.members.addAll(invitees);
				tell(g, push("JMG", g, call.account).put("join", String.join(",", invitees)));
				return StubServer.ok();
			}
		});
		s.api("/3.0/leaveGroup.do", call -> {
			synchronized (groups) {
				Group g = member(call);
				if (g == null) {
					return StubServer.error(2021);
				}
				if (g.owner.equals(call.account)) {
					tell(g, push("LMG", g, call.account).put("leave", call.account).put("ltype", 3));
					groups.remove(g.gid);
				} else {
					g.members.remove(call.account);
					tell(g, push("LMG", g, call.account).put("leave", call.account).put("ltype", 1), call.account);
				}
				return StubServer.ok();
			}
		});
		s.api("/3.0/kickFromGroup.do", call -> owner(call, 2027, g -> {
			String user = call.param("user").toLowerCase(Locale.US);
			if (!g.members.remove(user)) {
				return StubServer.error(2022);
			}
			tell(g, push("LMG", g, call.account).put("leave", user).put("ltype", 2), user);
			return StubServer.ok();
		}));
		s.api("/3.0/transferGroup.do", call -> owner(call, 2028, g -> {
			String user = call.param("user").toLowerCase(Locale.US);
			if (!g.members.contains(user)) {
				return StubServer.error(2022);
			}
			g.owner = user;
			tell(g, new JSONObject().put("type", "TRG").put("gid", g.gid).put("owner", user).put("srcname", call.account)
					.put("time", System.currentTimeMillis() / 1000));
			return StubServer.ok();
		}));
		s.api("/3.0/maskMsgRemind.do", call -> {
			synchronized (groups) {
				Group g = member(call);
				if (g == null) {
					return StubServer.error(2021);
				}
				boolean mask = "1".equals(call.param("mask"));
				if (mask) {
					g.masked.add(call.account);
				} else {
					g.masked.remove(call.account);
				}
				s.queue(call.account, 1, new JSONObject().put("type", "CMG").put("group", g.gid).put("mask", mask ? 1 : 0));
				return StubServer.ok();
			}
		});
		s.api("/3.0/sendGroupMessage.do", call -> sendGroup(call));
		s.api("/3.0/sendGroupMms.do", call -> sendGroup(call));
	}

	/** A group message goes to every other member as a GMG; files are kept like one-to-one ones. */
	private Object sendGroup(StubServer.Call call) throws Exception {
		synchronized (groups) {
			Group g = groups.get(call.param("group"));
			if (g == null || !g.members.contains(call.account)) {
				return StubServer.error(2021);
			}
			JSONObject gmg = new JSONObject().put("type", "GMG").put("group", g.gid).put("id", call.param("id"))
					.put("src", "u_" + call.account).put("srcname", call.account)
					.put("time", System.currentTimeMillis() / 1000).put("mime", call.param("mime"));
			if (call.param("text") != null) {
				gmg.put("text", call.param("text"));
			}
			byte[] file = call.files.get("file");
			if (file != null) {
				gmg.put("fid", s.storeFile(file)).put("size", file.length).put("filename", call.param("filename"));
			}
			for (String account : g.members) {
				if (!account.equals(call.account)) {
					s.queue(account, 1, new JSONObject(gmg.toString()));
				}
			}
			return StubServer.ok();
		}
	}
}
