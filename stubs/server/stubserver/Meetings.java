// Part of the stub server: meeting rooms. The relay makes each engine that dials a room a member;
// every change is sent to the room's members as "CNF <cmd> <room> - <account> <state>" text.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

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

	private final StubServer server;
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private Relay relay;

	Meetings(StubServer server) {
		this.server = server;
	}

	/** The room a dial target ("prefix" + room + "_00|_01" + cmd) names, or null. */
	synchronized String roomOf(String target) {
		for (Room room : rooms.values()) {
			if (target.startsWith(room.prefix + room.id + "_")) {
				return room.id;
			}
		}
		return null;
	}

	synchronized Room room(String id, String owner) {
		return rooms.computeIfAbsent(id, k -> new Room(k, "mt", owner));
	}

	synchronized void join(String roomId, String user, Relay relay, Relay.Call call) throws Exception {
		this.relay = relay;
		Room room = rooms.get(roomId);
		String account = user.startsWith("u_") ? user.substring(2) : user;
		Member member = new Member(account);
		member.role = account.equalsIgnoreCase(room.owner) ? 1 : 0;
		member.muted = room.muted;
		member.call = call;
		call.account = account;
		room.members.put(account.toLowerCase(), member);
		tell(room, "MEMBER", account, JOIN);
	}

	synchronized void leave(String roomId, String account, Relay.Call call) throws Exception {
		Room room = rooms.get(roomId);
		if (room != null && room.members.remove(account.toLowerCase()) != null) {
			tell(room, "MEMBER", account, LEAVE);
		}
	}

	/** In-call text from a member: "CNF AMUTE|UNAMUTE|VMUTE|UNVMUTE <account>". */
	synchronized void text(String roomId, String account, String text) throws Exception {
		Room room = rooms.get(roomId);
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
