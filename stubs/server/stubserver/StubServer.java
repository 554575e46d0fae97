// Stand-in for the SDK's servers (API server and push broker), started in-process by the example
// and the tests on free localhost ports. It keeps real state in memory and answers only from it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Runs an HTTPS server on a free localhost port and an embedded MQTT broker on a port reserved at
 * startup, with accounts read from a properties file minus its server.key entry. serve parses a
 * form or multipart body, maps the ss parameter to its session account (errcode 1011 if unknown)
 * and calls the Api registered for the path, or answers 404. Queued messages per lower-cased
 * account share one rising serial under the queues lock and are announced by an NMN-serial push;
 * fetch reads and ack removes them by serial. Push clients log in with the client id and password
 * pushInfo issued.
 */
public class StubServer {
	public static final String KEYSTORE = "stubs/server/localhost.p12";
	public static final String ACCOUNTS = "stubs/server/accounts.properties";
	private static final char[] STORE_PWD = "changeit".toCharArray();

	/** Limits the login answer gives. */
	public static final int MAX_GROUPS = 50;
	public static final int MAX_GROUP_USERS = 4;
	public static final long MMS_MAX_SIZE = 64 * 1024;
	public static final int AUDIO_MAX_DURATION = 60;
	public static final int VIDEO_MAX_DURATION = 30;
	public static final long REVOKE_TIMEOUT = 120;

	/** One request: its parameters, uploaded files and the account its session belongs to. */
	public static class Call {
		public final Map<String, String> params;
		public final Map<String, byte[]> files;
		public final String account;

		Call(Map<String, String> params, Map<String, byte[]> files, String account) {
			this.params = params;
			this.files = files;
			this.account = account;
		}

		public String param(String name) {
			return params.get(name);
		}
	}

	/** An endpoint: returns the JSON answer, or a byte[] for a file download. */
	public interface Api {
		Object handle(Call call) throws Exception;
	}

	private final HttpsServer http;
	private final Server broker = new Server();
	private final int mqttPort;
	private final Properties accounts = new Properties();
	private final String serverKey;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> pushPasswords = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> queues = new HashMap<>();
	private final Map<String, Api> apis = new ConcurrentHashMap<>();
	private final Map<String, Long> delays = new ConcurrentHashMap<>();
	private long serial = 0;
	private final Relay relay;
	private final Meetings meetings;
	private ChatApi chat;

	public static StubServer start() throws Exception {
		return new StubServer();
	}

	/** An SSLContext that trusts the stub server's self-signed certificate. */
	public static SSLContext trustContext() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, STORE_PWD);
		}
		return ks;
	}

	private StubServer() throws Exception {
		try (InputStream in = new FileInputStream(ACCOUNTS)) {
			accounts.load(in);
		}
		serverKey = (String) accounts.remove("server.key");

		try (ServerSocket s = new ServerSocket(0)) {
			mqttPort = s.getLocalPort();
		}
		pushBroker(true);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), STORE_PWD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		http.start();
		relay = new Relay(this);
		meetings = new Meetings(this);
		BaseApi.register(this);
		AvApi.register(this);
		chat = new ChatApi(this);
		new GroupApi(this);
	}

	/** Test hook: stops the push broker, so that its clients lose their connections, or starts it on its port. */
	public void pushBroker(boolean up) throws IOException {
		if (!up) {
			broker.stopServer();
			return;
		}
		Properties mqtt = new Properties();
		mqtt.setProperty("host", "127.0.0.1");
		mqtt.setProperty("port", String.valueOf(mqttPort));
		mqtt.setProperty("allow_anonymous", "false");
		mqtt.setProperty("persistence_enabled", "false");
		mqtt.setProperty("websocket_port", "disabled");
		broker.startServer(new MemoryConfig(mqtt), Collections.emptyList(), null,
				(clientId, user, pwd) -> pwd != null && new String(pwd, StandardCharsets.UTF_8).equals(pushPasswords.get(clientId)),
				null);
	}

	public int pushPort() {
		return mqttPort;
	}

	/** The relay's TCP port; the API answers name it with the host "localhost". */
	public int relayPort() {
		return relay.port();
	}

	/** Test hook: keeps a file as if uploaded; returns its file id for getMms.do. */
	public long storeFile(byte[] data) {
		return chat.store(data);
	}

	Meetings meetings() {
		return meetings;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		broker.stopServer();
		try {
			relay.stop();
		} catch (Exception ignored) {
		}
	}

	public void api(String path, Api api) {
		apis.put(path, api);
	}

	/** Test hook: answers on this path wait the given time first. */
	public void delay(String path, long millis) {
		delays.put(path, millis);
	}

	boolean checkPassword(String account, String pwd) {
		return account != null && pwd != null && pwd.equals(accounts.getProperty(account.toLowerCase(Locale.US)));
	}

	boolean checkServerKey(String key) {
		return serverKey.equals(key);
	}

	public boolean isAccount(String account) {
		return account != null && accounts.containsKey(account.toLowerCase(Locale.US));
	}

	String newSession(String account) {
		String ss = UUID.randomUUID().toString();
		sessions.put(ss, account.toLowerCase(Locale.US));
		return ss;
	}

	void endSession(String ss) {
		sessions.remove(ss);
	}

	/** Test hook: whether the session is still open. */
	public boolean hasSession(String ss) {
		return sessions.containsKey(ss);
	}

	/** Test hook: every session of the account becomes invalid. */
	public void expireSessions(String account) {
		sessions.values().removeIf(a -> a.equalsIgnoreCase(account));
	}

	/** Push login of an account: client id, password and topic of its MQTT connection. */
	JSONObject pushInfo(String account) throws Exception {
		String clientId = account.toLowerCase(Locale.US) + "-" + UUID.randomUUID().toString().substring(0, 8);
		String pwd = UUID.randomUUID().toString();
		pushPasswords.put(clientId, pwd);
		return new JSONObject().put("host", "localhost").put("port", mqttPort).put("clientid", clientId)
				.put("pwd", pwd).put("topic", topic(account));
	}

	private static String topic(String account) {
		return "rkcloud/" + account.toLowerCase(Locale.US);
	}

	/** Queues a message for the account with the next serial and tells it NMN-serial by push. */
	public long queue(String account, int ptype, JSONObject msg) throws Exception {
		long sl;
		synchronized (queues) {
			sl = ++serial;
			msg.put("sl", String.valueOf(sl)).put("ptype", String.valueOf(ptype));
			queues.computeIfAbsent(account.toLowerCase(Locale.US), k -> new ArrayList<>()).add(msg);
		}
		push(account, "NMN-" + sl);
		return sl;
	}

	/** Publishes a text on the account's push topic. */
	public void push(String account, String text) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic(account)).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8))).build(),
				"stub-server");
	}

	/** Up to max queued messages above the serial, and how many more wait. */
	List<JSONObject> fetch(String account, long after, int max, int[] more) {
		synchronized (queues) {
			List<JSONObject> out = new ArrayList<>();
			int left = 0;
			for (JSONObject m : queues.getOrDefault(account, Collections.emptyList())) {
				if (Long.parseLong(m.optString("sl")) > after) {
					if (out.size() < max) {
						out.add(m);
					} else {
						left++;
					}
				}
			}
			more[0] = left;
			return out;
		}
	}

	void ack(String account, long upTo) {
		synchronized (queues) {
			Iterator<JSONObject> it = queues.getOrDefault(account, new ArrayList<>()).iterator();
			while (it.hasNext()) {
				if (Long.parseLong(it.next().optString("sl")) <= upTo) {
					it.remove();
				}
			}
		}
	}

	/** Test hook: how many messages wait for the account. */
	public int queued(String account) {
		synchronized (queues) {
			return queues.getOrDefault(account.toLowerCase(Locale.US), Collections.emptyList()).size();
		}
	}

	public static JSONObject ok() throws Exception {
		return new JSONObject().put("errcode", 0);
	}

	public static JSONObject error(int code) throws Exception {
		return new JSONObject().put("errcode", code);
	}

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Long delay = delays.get(path);
			if (delay != null) {
				Thread.sleep(delay);
			}
			Map<String, String> params = new LinkedHashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				Multipart.parse(body, type, params, files);
			} else {
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
								URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			Api api = apis.get(path);
			Object answer;
			if (api == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String ss = params.get("ss");
			String account = ss == null ? null : sessions.get(ss);
			if (ss != null && account == null) {
				answer = error(1011);
			} else {
				answer = api.handle(new Call(params, files, account));
			}
			byte[] out;
			if (answer instanceof byte[]) {
				out = (byte[]) answer;
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}
}
