// Part of the stub server: a scripted peer account that speaks the server's HTTP API directly.
package stubserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Peer {
	public final String name;
	private final StubServer server;
	private String ss;

	private Peer(StubServer server, String name) {
		this.server = server;
		this.name = name;
	}

	public static Peer login(StubServer server, String name, String pwd) throws Exception {
		Peer peer = new Peer(server, name);
		JSONObject answer = peer.call("/3.0/getProfile.do", "username", name, "pwd", pwd);
		peer.ss = answer.getJSONObject("result").getString("ss");
		return peer;
	}

	/** POSTs the name/value pairs (with the session) and returns the JSON answer. */
	public JSONObject call(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		if (ss != null) {
			body.append("ss=").append(URLEncoder.encode(ss, "UTF-8"));
		}
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(body.length() > 0 ? "&" : "").append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + server.port() + path).openConnection();
		con.setSSLSocketFactory(StubServer.trustContext().getSocketFactory());
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Fetches and acknowledges what waits for this account. */
	public List<JSONObject> fetch() throws Exception {
		JSONArray msgs = call("/3.0/getMessage.do", "sl", "0", "l", "100").getJSONObject("result").getJSONArray("msg");
		List<JSONObject> out = new ArrayList<>();
		long max = 0;
		for (int i = 0; i < msgs.length(); i++) {
			out.add(msgs.getJSONObject(i));
			max = Math.max(max, msgs.getJSONObject(i).getLong("sl"));
		}
		if (max > 0) {
			call("/3.0/ackMessage.do", "sl", String.valueOf(max));
		}
		return out;
	}

	/** Sends a user-defined message (PPM) to another account. */
	public void sendUserMsg(String dst, String content) throws Exception {
		call("/3.0/sendUserMsg.do", "username", name, "dst", dst, "key", "stub-server-key", "content", content);
	}
}
