/*
 * Drives alice's chat SDK end to end against a stub server, while bob and carol act as Peer
 * clients that call server endpoints directly and poll their pushes with fetch. Each test must
 * call start() first: it logs the peers and alice in, starts chat, clears local chats and
 * registers a callback that appends serial numbers to received and changed. send() and the Results
 * map turn the SDK's asynchronous request callbacks into values the test awaits. stop() runs after
 * each test, restoring the default locale that one test switches to Turkish and shutting chat
 * down.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.SdkTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Peer;
import stubserver.StubServer;

public class ChatServerTest extends SdkTestBase {
	private RKCloudChatMessageManager manager;
	private Peer bob;
	/**
	 * Appended to from SDK callback invocations while await lambdas read it from the test thread,
	 * so a concurrent list is used. Single messages add their serial number and batches add a
	 * "batch:<size>" marker.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<String> changed = new CopyOnWriteArrayList<>();
	private final Results results = new Results();
	/**
	 * Captured when the instance is built, so stop() can restore it after a test changes the
	 * default.
	 */
	private final Locale locale = Locale.getDefault();

	private void start() throws Exception {
		// Bob logs in before alice, and the result of his first fetch is thrown away, so later
		// reads of his pushes only look at what this test causes.
		bob = Peer.login(server(), "bob", "bob123");
		bob.fetch();
		login("alice", "alice123");
		RKCloudChat.init();
		manager = RKCloudChat.rkCloudChatMessageManager;
		// Local chats and messages from an earlier test are removed, so unread counts and queries
		// see only this test's messages.
		manager.clearChatsAndMsgs(false);
		manager.registerRKCloudChatReceivedMsgCallBack(new RKCloudChatReceivedMsgCallBack() {
			@Override
			public void onReceivedMsg(RKCloudChatBaseChat chatObj, RKCloudChatBaseMessage msgObj) {
				received.add(msgObj.mMsgSerialNum);
			}

			@Override
			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs) {
				for (List<RKCloudChatBaseMessage> list : msgs.values()) {
					// A batch records only the size of each chat's list, so tests can tell batched
					// delivery apart from single messages by the prefix.
					received.add("batch:" + list.size());
				}
			}

			@Override
			public void onMsgHasChanged(String msgSerialNum) {
				changed.add(msgSerialNum);
			}
		});
	}

	@After
	public void stop() {
		Locale.setDefault(locale);
		RKCloudChat.unInit();
	}

	/** The next message of the type waiting for bob. */
	private JSONObject bobGets(String type) throws Exception {
		// Polls bob's pushes every 50 ms for up to 10 s and returns the first one of the type.
		// Pushes of other types fetched in the same round are not kept.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (JSONObject m : bob.fetch()) {
				if (type.equals(m.getString("type"))) {
					return m;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type);
	}

	private String bobSends(String text) throws Exception {
		// The nanoTime suffix gives every call its own message id, which is also the serial number
		// the test later looks for in received or queryChatMsg.
		String id = "b" + System.nanoTime();
		bob.call("/3.0/sendMessage.do", "ptype", "1", "receiver", "alice", "id", id, "mime", "TEXT", "text", text);
		return id;
	}

	/** A local port where nothing listens. */
	private static int deadPort() throws Exception {
		// Port 0 asks for any free port; the socket closes on leaving the try block, so nothing
		// listens on the returned port unless something else takes it.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private File file(String name, byte[] data) throws Exception {
		// Written to the app cache directory, and an existing file with the same name is
		// overwritten.
		File f = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private File media(String name, int durationMs) throws Exception {
		// The 2048 zero bytes are only content; the duration comes from registering the path with
		// Robolectric's ShadowMediaPlayer, so a MediaPlayer opened on this file reports
		// durationMs. For example, voice.amr at 3000 ms reaches bob with duration 3.
		File f = file(name, new byte[2048]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return f;
	}

	private File png() throws Exception {
		File f = new File(app().getCacheDir(), "pic.png");
		// A 40 by 30 bitmap, so the image message reaches the peer with width 40. Compression at
		// the same quality gives the same bytes on each call, which the download comparison relies
		// on.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private void send(RKCloudChatBaseMessage msg, String key) throws Exception {
		// Waits for the callback under key, then checks that the success object is the message's
		// serial number and that the stored copy is marked SEND_SENDED.
		manager.sendChatMsg(msg, results.of(key));
		await(() -> results.containsKey(key));
		assertEquals(msg.mMsgSerialNum, results.get(key));
		assertEquals(MSG_STATUS.SEND_SENDED, manager.queryChatMsg(msg.mMsgSerialNum).getStatus());
	}

	@Test
	public void everyKindOfMessageReachesThePeer() throws Exception {
		start();
		send(TextMessage.buildMsg("bob", "hi bob"), "text");
		send(CustomMessage.buildMsg("bob", "{\"card\":1}"), "custom");
		byte[] body = "file body".getBytes();
		send(FileMessage.buildMsg("bob", file("doc.txt", body).getAbsolutePath()), "file");
		send(ImageMessage.buildMsg("bob", png().getAbsolutePath()), "image");
		// The receiver is given in upper case, and the next check shows the chat is stored under
		// "bob".
		AudioMessage audio = AudioMessage.buildMsg("BOB", media("voice.amr", 3000).getAbsolutePath());
		send(audio, "audio");
		assertEquals("bob", manager.queryChatMsg(audio.mMsgSerialNum).mChatId);
		send(VideoMessage.buildMsg("bob", media("clip.mp4", 5000).getAbsolutePath()), "video");
		Map<String, JSONObject> byMime = new HashMap<>();
		// Collects bob's pushes keyed by mime until all six kinds have arrived or 5 s pass. A
		// later push with the same mime replaces the earlier one.
		long end = System.currentTimeMillis() + 5000;
		while (byMime.size() < 6 && System.currentTimeMillis() < end) {
			for (JSONObject m : bob.fetch()) {
				byMime.put(m.getString("mime"), m);
			}
		}
		assertEquals("hi bob", byMime.get("TEXT").getString("text"));
		assertEquals("{\"card\":1}", byMime.get("CUSTOM").getString("text"));
		// The 3000 ms duration set in media() reaches the peer as 3.
		assertEquals(3, byMime.get("AUDIO").getInt("duration"));
		assertEquals(40, byMime.get("IMAGE").getInt("width"));
		assertTrue(byMime.get("VIDEO").has("ftid"));
		JSONObject fileMms = byMime.get("FILE");
		assertEquals("doc.txt", fileMms.getString("filename"));

		// A mistake the SDK checks: an empty text builds no message, and nothing is sent.
		manager.sendChatMsg(TextMessage.buildMsg("bob", ""), results.of("empty"));
		assertEquals(3, results.get("empty"));
		// A file one byte over the stub server's MMS_MAX_SIZE makes buildMsg return null.
		assertNull(FileMessage.buildMsg("bob", file("big.bin", new byte[(int) StubServer.MMS_MAX_SIZE + 1]).getAbsolutePath()));
	}

	@Test
	public void receivedMessagesAreStoredAndThumbnailsFetched() throws Exception {
		start();
		String one = bobSends("one");
		await(() -> received.contains(one));
		// The single text from bob is the only unread message at this point.
		await(() -> manager.getAllUnReadMsgsCount() == 1);
		// Acknowledged before the log-out, so that the next login does not fetch it again.
		await(() -> server().queued("alice") == 0);
		// Alice is logged out here, so the two texts and two MMS queued next wait on the server
		// until the login below.
		RKCloud.unInit();
		bobSends("two");
		bobSends("three");
		// The stored PNG's id becomes the fid of both queued MMS, and a separate stored file
		// serves as the video's thumbnail.
		long fid = server().storeFile(Files.readAllBytes(png().toPath()));
		String image = "img" + System.nanoTime();
		// Lower-case mimes, read on a device whose language upper-cases i to a dotted I.
		Locale.setDefault(new Locale("tr", "TR"));
		server().queue("alice", 1, new JSONObject().put("type", "MMS").put("id", image).put("src", "u_bob")
				.put("srcname", "bob").put("dest", "alice").put("time", System.currentTimeMillis() / 1000)
				.put("mime", "image").put("fid", fid).put("size", 100).put("filename", "p.png").put("width", 40)
				.put("height", 30));
		long thumb = server().storeFile("video thumbnail".getBytes());
		String video = "vid" + System.nanoTime();
		server().queue("alice", 1, new JSONObject().put("type", "MMS").put("id", video).put("src", "u_bob")
				.put("srcname", "bob").put("dest", "alice").put("time", System.currentTimeMillis() / 1000)
				.put("mime", "video").put("fid", fid).put("ftid", thumb).put("size", 100).put("filename", "v.mp4")
				.put("duration", 4).put("msgsum", "a clip"));
		login("alice", "alice123");
		// The fetch page size is GetMessage's, so the four may come in more than one batch.
		await(() -> manager.getAllUnReadMsgsCount() == 5);
		await(() -> received.stream().anyMatch(r -> r.startsWith("batch:")));
		await(() -> !android.text.TextUtils.isEmpty(manager.queryChatMsg(video).mThumbPath));
		assertEquals("video thumbnail", new String(Files.readAllBytes(new File(manager.queryChatMsg(video).mThumbPath).toPath())));
		await(() -> !android.text.TextUtils.isEmpty(manager.queryChatMsg(image).mThumbPath));
		assertTrue(new File(manager.queryChatMsg(image).mThumbPath).length() > 0);

		manager.downMediaFile(image, results.of("down"));
		await(() -> results.containsKey("down"));
		// The success object of downMediaFile is the path of the downloaded file, and its bytes
		// must match a freshly written PNG.
		assertArrayEquals(Files.readAllBytes(png().toPath()), Files.readAllBytes(new File((String) results.get("down")).toPath()));
		// An unknown serial number fails at once with CHAT_MMS_NOTEXIST; the assertion comes
		// without an await.
		manager.downMediaFile("no-such", results.of("none"));
		assertEquals(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, results.get("none"));
		manager.downThumbImage(image, results.of("thumb"));
		await(() -> results.containsKey("thumb"));
	}

	@Test
	public void forwardAndResendAFailedMessage() throws Exception {
		start();
		TextMessage text = TextMessage.buildMsg("bob", "forward me");
		send(text, "first");
		// Bob's copy of the first message is consumed here, so the bobGets at the end of the test
		// sees only the resent message.
		bobGets("MMS");
		manager.forwardChatMsg(text.mMsgSerialNum, "carol", results.of("fwd"));
		await(() -> results.containsKey("fwd"));
		Peer carol = Peer.login(server(), "carol", "carol123");
		// reduce keeps the last MMS that carol fetched, which is the forwarded one.
		assertEquals("forward me", carol.fetch().stream().filter(m -> "MMS".equals(m.optString("type")))
				.reduce((a, b) -> b).get().getString("text"));

		// The live port is saved so the root host can be pointed back at the stub server after the
		// failed send.
		int port = server().port();
		// Pointing the root host at a port with no listener makes the next send end as
		// SEND_FAILED.
		RKCloud.setRootHost("localhost", deadPort());
		TextMessage lost = TextMessage.buildMsg("bob", "lost once");
		manager.sendChatMsg(lost, results.of("lost"));
		await(() -> results.containsKey("lost"));
		assertEquals(MSG_STATUS.SEND_FAILED, manager.queryChatMsg(lost.mMsgSerialNum).getStatus());
		RKCloud.setRootHost("localhost", port);
		// The resend uses the same serial number, and after it the stored status becomes
		// SEND_SENDED.
		manager.reSendChatMsg(lost.mMsgSerialNum, results.of("again"));
		await(() -> results.containsKey("again"));
		assertEquals(MSG_STATUS.SEND_SENDED, manager.queryChatMsg(lost.mMsgSerialNum).getStatus());
		assertEquals("lost once", bobGets("MMS").getString("text"));
	}

	@Test
	public void revokeOwnMessagesInTimeAndTakeThePeersRevoke() throws Exception {
		start();
		TextMessage mine = TextMessage.buildMsg("bob", "oops");
		send(mine, "sent");
		manager.revokeMessage(mine.mMsgSerialNum, results.of("revoke"));
		await(() -> results.containsKey("revoke"));
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, manager.queryChatMsg(mine.mMsgSerialNum).getStatus());
		assertEquals(mine.mMsgSerialNum, bobGets("MSR").getString("revokeid"));

		TextMessage old = TextMessage.buildMsg("bob", "too late");
		// The message time is moved back by the stub server's REVOKE_TIMEOUT plus 10 before
		// sending, so it falls outside the revoke window.
		old.mMsgTime -= StubServer.REVOKE_TIMEOUT + 10;
		send(old, "old");
		manager.revokeMessage(old.mMsgSerialNum, results.of("late"));
		// Read without an await, so the timeout refusal is given during the revokeMessage call
		// itself.
		assertEquals(RKCloudChatErrorCode.CHAT_MMS_REVOKE_TIMEOUT, results.get("late"));

		String theirs = bobSends("mine to take back");
		await(() -> received.contains(theirs));
		manager.revokeMessage(theirs, results.of("theirs"));
		// A message alice received cannot be revoked by her, and this also fails during the call.
		assertEquals(RKCloudChatErrorCode.CHAT_MMS_NOTEXIST, results.get("theirs"));
		// When bob revokes through the server, alice's SDK reports the message through
		// onMsgHasChanged and stores MESSAGE_REVOKE.
		bob.call("/3.0/revokeMessage.do", "ptype", "1", "id", theirs);
		await(() -> changed.contains(theirs)
				&& manager.queryChatMsg(theirs).getStatus() == MSG_STATUS.MESSAGE_REVOKE);
	}

	@Test
	public void receiptsGoBothWays() throws Exception {
		start();
		String theirs = bobSends("read me");
		await(() -> received.contains(theirs));
		RKCloudChatBaseMessage msg = manager.queryChatMsg(theirs);
		// Each receipt alice sends reaches bob as a push of its own type: MRV for arrived, MRD for
		// read, MCS for a custom value.
		manager.sendArrivedReceipt(msg);
		assertEquals(theirs, bobGets("MRV").getString("id"));
		manager.sendReadedReceipt(msg);
		assertEquals(theirs, bobGets("MRD").getString("id"));
		manager.sendCustomReceipt(msg, "liked");
		assertEquals("liked", bobGets("MCS").getString("value"));

		TextMessage mine = TextMessage.buildMsg("bob", "did you get it");
		send(mine, "mine");
		// Bob pushes receipts for alice's own message, built as JSON text that carries her serial
		// number, and each one changes its stored status or custom receipt.
		bob.call("/3.0/pushMessage.do", "ptype", "1", "dst", "alice", "type", "MRV", "msg",
				"{\"type\":\"MRV\",\"id\":\"" + mine.mMsgSerialNum + "\"}");
		await(() -> manager.queryChatMsg(mine.mMsgSerialNum).getStatus() == MSG_STATUS.RECEIVE_RECEIVED);
		bob.call("/3.0/pushMessage.do", "ptype", "1", "dst", "alice", "type", "MRD", "msg",
				"{\"type\":\"MRD\",\"id\":\"" + mine.mMsgSerialNum + "\"}");
		await(() -> manager.queryChatMsg(mine.mMsgSerialNum).getStatus() == MSG_STATUS.READED);
		bob.call("/3.0/pushMessage.do", "ptype", "1", "dst", "alice", "type", "MCS", "msg",
				"{\"type\":\"MCS\",\"id\":\"" + mine.mMsgSerialNum + "\",\"value\":\"thumbs up\"}");
		await(() -> "thumbs up".equals(manager.queryChatMsg(mine.mMsgSerialNum).getCustomReceipt()));

		bobSends("unread");
		await(() -> manager.getAllUnReadMsgsCount() > 0);
		// Clearing the counts for bob's chat brings the unread total down to 0.
		manager.clearOtherPlatformNewMMSCounts("bob");
		await(() -> manager.getAllUnReadMsgsCount() == 0);
	}

	@Test
	public void historyComesFromTheServer() throws Exception {
		start();
		bobSends("h1");
		bobSends("h2");
		String last = bobSends("h3");
		await(() -> manager.queryChatMsg(last) != null);
		// With the local store cleared, the next query has to fetch its pages from the server.
		manager.clearChatsAndMsgs(false);
		List<List<RKCloudChatBaseMessage>> pages = new CopyOnWriteArrayList<>();
		// A null serial number and time 0 ask for the newest page; with count 2 it starts at h3
		// and is marked as history.
		manager.queryChatMsgs("bob", null, 0, 2, (code, msgs) -> pages.add(msgs));
		await(() -> !pages.isEmpty());
		assertEquals(2, pages.get(0).size());
		assertEquals("h3", pages.get(0).get(0).mContent);
		assertEquals(1, pages.get(0).get(0).mIsHistory);
		// An empty chat id answers with a null list before the call returns, since pages already
		// has two entries without waiting.
		manager.queryChatMsgs("", null, 0, 2, (code, msgs) -> pages.add(msgs));
		assertEquals(2, pages.size());
		assertNull(pages.get(1));
		// One at a time, each page before the last page's message, although the three share a second.
		RKCloudChatBaseMessage anchor = pages.get(0).get(0);
		for (String text : new String[] { "h2", "h1" }) {
			List<List<RKCloudChatBaseMessage>> page = new CopyOnWriteArrayList<>();
			// Each page is anchored on the previous page's serial number and time, so ordering
			// does not rest on time alone when the messages share a second.
			manager.queryChatMsgs("bob", anchor.mMsgSerialNum, anchor.mMsgTime, 1, (code, msgs) -> page.add(msgs));
			await(() -> !page.isEmpty());
			anchor = page.get(0).get(0);
			assertEquals(text, anchor.mContent);
		}
	}

	@Test
	public void notificationSettingsAreSavedOnceTheServerTookThem() throws Exception {
		start();
		RKCloudChatConfigManager config = RKCloudChatConfigManager.getInstance(app());
		// The local value changes only after the server accepts the setting, hence the await
		// rather than an immediate assertion.
		config.setBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND, false);
		await(() -> !config.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND));
		config.setString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI, "content://ring/1");
		await(() -> "content://ring/1".equals(config.getString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI)));
		// Vibration was never changed, so it still holds its default of true.
		assertTrue(config.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION));
		// Dropped at log-out, they come back from the server when chat starts after the next login.
		RKCloudChat.unInit();
		RKCloud.unInit();
		login("alice", "alice123");
		RKCloudChat.init();
		RKCloudChatConfigManager again = RKCloudChatConfigManager.getInstance(app());
		await(() -> !again.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND)
				&& "content://ring/1".equals(again.getString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI)));
		assertTrue(again.getBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION));
	}

	@Test
	public void aReceiptKeptOfflineIsSentLater() throws Exception {
		start();
		String theirs = bobSends("later");
		await(() -> received.contains(theirs));
		int port = server().port();
		// The read receipt is sent while the server cannot be reached; after the one-second wait
		// the port is restored and bob must still get the MRD.
		RKCloud.setRootHost("localhost", deadPort());
		manager.sendReadedReceipt(manager.queryChatMsg(theirs));
		Thread.sleep(1000);
		RKCloud.setRootHost("localhost", port);
		assertEquals(theirs, bobGets("MRD").getString("id"));
	}
}
