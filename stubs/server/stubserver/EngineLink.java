// Part of the stub server: an engine's connection to the relay (used by the engine shadow and by
// PeerEngine). Requests go out as JSON lines; each event that comes back goes to the consumer
// from the link's reader thread.
package stubserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;

public class EngineLink {
	private final Socket socket;
	private final PrintWriter out;

	public EngineLink(String host, int port, Consumer<JSONObject> events) {
		try {
			socket = new Socket(host, port);
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					events.accept(new JSONObject(line));
				}
			} catch (Exception e) {
				// closed
			}
		}, "engine-link");
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends the name/value pairs as one JSON line. */
	public synchronized void send(Object... pairs) {
		try {
			JSONObject req = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2) {
				req.put((String) pairs[i], pairs[i + 1]);
			}
			out.println(req.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception ignored) {
		}
	}
}
