// Part of the stub server: the SIP/media relay that the engine stand-ins connect to. It routes
// register, dial, answer, hangup and text between engines, one JSON object a line. A dial to a
// meeting room is answered by the relay, which tells the room's members of each change in "CNF"
// control text.
package stubserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Relay {
	/** An engine's connection. */
	class Conn {
		final PrintWriter out;
		String user;

		Conn(Socket socket) throws Exception {
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		synchronized void send(JSONObject event) {
			out.println(event.toString());
		}
	}

	/** A call between two engines, or an engine's membership of a room (callee null). */
	static class Call {
		final int no;
		final Conn caller;
		Conn callee;
		String room;
		String account;
		String sdp;
		boolean answered;

		Call(int no, Conn caller) {
			this.no = no;
			this.caller = caller;
		}
	}

	/** Call numbers, unique among all engines. */
	public static final java.util.concurrent.atomic.AtomicInteger NUMBERS = new java.util.concurrent.atomic.AtomicInteger(100);

	private final StubServer server;
	private final ServerSocket socket;
	private final Map<String, Conn> registered = new ConcurrentHashMap<>();
	private final Map<Integer, Call> calls = new ConcurrentHashMap<>();

	Relay(StubServer server) throws Exception {
		this.server = server;
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "relay");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	void stop() throws Exception {
		socket.close();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				Conn conn = new Conn(s);
				Thread t = new Thread(() -> read(s, conn), "relay-conn");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void read(Socket s, Conn conn) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				handle(conn, new JSONObject(line));
			}
		} catch (Exception e) {
			// the engine went away
		}
		if (conn.user != null) {
			registered.remove(conn.user, conn);
		}
	}

	static JSONObject state(int call, int state, String info) throws Exception {
		return new JSONObject().put("ev", "state").put("call", call).put("state", state).put("info", info);
	}

	private void handle(Conn conn, JSONObject req) throws Exception {
		switch (req.getString("op")) {
		case "register": {
			String user = req.getString("user");
			String account = user.startsWith("u_") ? user.substring(2) : user;
			boolean ok = server.checkPassword(account, req.optString("pwd"));
			if (ok) {
				conn.user = user.toLowerCase(Locale.US);
				registered.put(conn.user, conn);
			}
			conn.send(new JSONObject().put("ev", "reg").put("regid", req.getInt("regid")).put("state", ok ? 0 : 1));
			break;
		}
		case "unregister":
			if (conn.user != null) {
				registered.remove(conn.user, conn);
			}
			break;
		case "dial": {
			int no = req.getInt("call");
			Call call = new Call(no, conn);
			call.sdp = req.getString("sdp");
			calls.put(no, call);
			String target = req.getString("target");
			String room = server.meetings().roomOf(target);
			if (room != null) {
				call.room = room;
				call.account = req.getString("user");
				call.answered = true;
				conn.send(state(no, 4, "v=0\r\no=relay " + no + " 1 IN IP4 127.0.0.1\r\ns=" + room + "\r\n"));
				server.meetings().join(room, target, call.account, this, call);
				break;
			}
			Conn callee = registered.get(target.toLowerCase(Locale.US));
			if (callee == null) {
				calls.remove(no);
				conn.send(state(no, 8, ""));
				conn.send(state(no, 0, ""));
				break;
			}
			call.callee = callee;
			conn.send(state(no, 1, ""));
			callee.send(state(no, 2, req.getString("sdp")).put("from", conn.user));
			break;
		}
		case "answer": {
			Call call = calls.get(req.getInt("call"));
			if (call != null && call.callee == conn && !call.answered) {
				call.answered = true;
				call.caller.send(state(call.no, 4, ""));
				call.callee.send(state(call.no, 4, call.sdp));
			}
			break;
		}
		case "hangup": {
			Call call = calls.remove(req.getInt("call"));
			if (call == null) {
				break;
			}
			if (call.room != null) {
				server.meetings().leave(call.room, call.account, call);
			}
			call.caller.send(state(call.no, 0, ""));
			if (call.callee != null) {
				call.callee.send(state(call.no, 0, ""));
			}
			break;
		}
		case "text": {
			Call call = calls.get(req.getInt("call"));
			if (call == null) {
				break;
			}
			if (call.room != null) {
				server.meetings().text(call.room, call.account, req.getString("text"));
			} else {
				Conn other = call.caller == conn ? call.callee : call.caller;
				other.send(new JSONObject().put("ev", "msg").put("call", call.no).put("info", req.getString("text")));
			}
			break;
		}
		default:
			break;
		}
	}

	/** Sends control text (CNF) to a room member's engine. */
	void control(Call member, String text) throws Exception {
		member.caller.send(new JSONObject().put("ev", "control").put("call", member.no).put("info", text));
	}

	/** Ends a room member's call from the relay's side (kicked, meeting closed). */
	void end(Call member) throws Exception {
		if (calls.remove(member.no) != null) {
			member.caller.send(state(member.no, 0, ""));
		}
	}
}
