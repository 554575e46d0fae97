// Part of the stub server: meeting rooms, looked up by the app's extension, each with its own id.
// The relay makes each engine that dials a room a member; every change is sent to the room's
// members as "CNF <cmd> <room id> - <account> <state>" text.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Meetings {
	/** Member states in CNF text. */
	static final int JOIN = 1, LEAVE = 2, AUDIO_ON = 3, AUDIO_OFF = 4, VIDEO_OFF = 5, VIDEO_ON = 6, KICKED = 7;
	/** Room states in CNF text. */
	static final int CLOSED = 8, MUTE_ALL = 9, UNMUTE_ALL = 10;

	static class Member {
		final String account;
		int role;
		boolean muted;
		boolean videoMuted;
		Relay.Call call;

		Member(String account) {
			this.account = account;
		}
	}

	static class Room {
		final String id;
		final String prefix;
		final String owner;
		boolean muted;
		final Map<String, Member> members = new LinkedHashMap<>();

		Room(String id, String prefix, String owner) {
			this.id = id;
			this.prefix = prefix;
			this.owner = owner;
		}
	}

	/** By extension. */
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private int made;
	private Relay relay;

	/** The meeting API: getRoom.do, getMeetingInfo.do and the host's controls. */
	Meetings(StubServer server) {
		server.api("/3.0/getRoom.do", call -> {
			synchronized (this) {
				Room room = rooms.computeIfAbsent(call.param("room"), k -> new Room("room" + (++made), "mt", call.account));
				return StubServer.ok().put("rs", "localhost").put("prefix", room.prefix).put("room", room.id)
						.put("tcp", server.relayPort()).put("tls", 0).put("ice", "localhost:" + server.relayPort())
						.put("authnm", call.account).put("authpwd", "ice-" + room.id);
			}
		});
		server.api("/3.0/getMeetingInfo.do", call -> {
			synchronized (this) {
				Room room = rooms.get(call.param("room"));
				JSONArray mbs = new JSONArray();
				for (Member m : room == null ? new ArrayList<Member>() : room.members.values()) {
					mbs.put(new JSONObject().put("un", m.account).put("role", m.role).put("ste", 1)
							.put("mute", m.muted ? 1 : 0).put("vmute", m.videoMuted ? 1 : 0));
				}
				return StubServer.ok().put("result", new JSONObject().put("mbs", mbs));
			}
		});
		server.api("/3.0/closeMeeting.do", call -> control(call, "uname", (room, target) -> {
			tellRoom(room, CLOSED);
			for (Member m : new ArrayList<>(room.members.values())) {
				relay.end(m.call);
			}
			room.members.clear();
			rooms.values().remove(room);
		}));
		server.api("/3.0/muteMeeting.do", call -> control(call, "uname", (room, target) -> {
			room.muted = "1".equals(call.param("mutestate"));
			for (Member m : room.members.values()) {
				m.muted = room.muted;
			}
			tellRoom(room, room.muted ? MUTE_ALL : UNMUTE_ALL);
		}));
		server.api("/3.0/muteMemberMedia.do", call -> control(call, "ctluname", (room, target) -> {
			boolean mute = "1".equals(call.param("mutestate"));
			String media = call.param("mediatype");
			if (media == null || "0".equals(media)) {
				target.muted = mute;
				tell(room, "MEMBER", target.account, mute ? AUDIO_OFF : AUDIO_ON);
			}
			if (media == null || "1".equals(media)) {
				target.videoMuted = mute;
				tell(room, "MEMBER", target.account, mute ? VIDEO_OFF : VIDEO_ON);
			}
		}));
		server.api("/3.0/lookMemberVideo.do", call -> control(call, "ctluname", (room, target) -> {
		}));
		server.api("/3.0/kickMember.do", call -> control(call, "ctluname", (room, target) -> {
			if ("1".equals(call.param("kickstate"))) {
				tell(room, "MEMBER", target.account, KICKED);
				room.members.remove(target.account.toLowerCase());
				relay.end(target.call);
			}
		}));
	}

	interface Change {
		void apply(Room room, Member target) throws Exception;
	}

	/**
	 * A host's control: the controller (named by the given parameter) must be a host member of the
	 * room (else 4007); a named target ("uname" when the controller is "ctluname") must be a member
	 * (else 4002).
	 */
	private synchronized Object control(StubServer.Call call, String controllerParam, Change change) throws Exception {
		Room room = rooms.get(call.param("room"));
		Member controller = room == null ? null : room.members.get(call.param(controllerParam).toLowerCase());
		if (controller == null || controller.role != 1) {
			return StubServer.error(4007);
		}
		Member target = null;
		if ("ctluname".equals(controllerParam)) {
			target = room.members.get(call.param("uname").toLowerCase());
			if (target == null) {
				return StubServer.error(4002);
			}
		}
		change.apply(room, target);
		return StubServer.ok();
	}

	private void tellRoom(Room room, int state) throws Exception {
		tell(room, "ROOM", "-", state);
	}

	/** The extension of the room that a dial target ("prefix" + room id + "_00|_01" + cmd) names, or null. */
	synchronized String roomOf(String target) {
		for (Map.Entry<String, Room> room : rooms.entrySet()) {
			if (target.startsWith(room.getValue().prefix + room.getValue().id + "_")) {
				return room.getKey();
			}
		}
		return null;
	}

	/** A dial to "..._01" joins as host (role 1), "..._00" as guest. */
	synchronized void join(String extension, String target, String user, Relay relay, Relay.Call call) throws Exception {
		this.relay = relay;
		Room room = rooms.get(extension);
		String account = user.startsWith("u_") ? user.substring(2) : user;
		Member member = new Member(account);
		member.role = target.startsWith(room.prefix + room.id + "_01") ? 1 : 0;
		member.muted = room.muted;
		member.call = call;
		call.account = account;
		room.members.put(account.toLowerCase(), member);
		tell(room, "MEMBER", account, JOIN);
	}

	synchronized void leave(String extension, String account, Relay.Call call) throws Exception {
		Room room = rooms.get(extension);
		if (room != null && room.members.remove(account.toLowerCase()) != null) {
			tell(room, "MEMBER", account, LEAVE);
		}
	}

	/** In-call text from a member: "CNF AMUTE|UNAMUTE|VMUTE|UNVMUTE <account>". */
	synchronized void text(String extension, String account, String text) throws Exception {
		Room room = rooms.get(extension);
		Member member = room == null ? null : room.members.get(account.toLowerCase());
		String[] cmd = text.split(" ");
		if (member == null || cmd.length < 2 || !"CNF".equals(cmd[0])) {
			return;
		}
		switch (cmd[1]) {
		case "AMUTE":
			member.muted = true;
			tell(room, "MEMBER", account, AUDIO_OFF);
			break;
		case "UNAMUTE":
			member.muted = false;
			tell(room, "MEMBER", account, AUDIO_ON);
			break;
		case "VMUTE":
			member.videoMuted = true;
			tell(room, "MEMBER", account, VIDEO_OFF);
			break;
		case "UNVMUTE":
			member.videoMuted = false;
			tell(room, "MEMBER", account, VIDEO_ON);
			break;
		default:
			break;
		}
	}

	/** Sends the change to every member of the room. */
	void tell(Room room, String cmd, String account, int state) throws Exception {
		String text = "CNF " + cmd + " " + room.id + " - " + account + " " + state;
		for (Member m : room.members.values()) {
			if (relay != null && m.call != null) {
				relay.control(m.call, text);
			}
		}
	}
}
