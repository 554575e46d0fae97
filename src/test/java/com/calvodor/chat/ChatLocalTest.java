/*
 * Tests the chat manager's local store: limits from the login, storing and querying LocalMessage,
 * unread counts, chat settings, drafts and deletion. start logs in as alice, initializes
 * RKCloudChat and clears all chats and messages so each test begins empty; stop releases
 * RKCloudChat after each test.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.chat.impl.ChatDao;
import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.SdkTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubserver.StubServer;

public class ChatLocalTest extends SdkTestBase {
	private RKCloudChatMessageManager manager;

	private RKCloudChatMessageManager start() throws Exception {
		login("alice", "alice123");
		RKCloudChat.init();
		manager = RKCloudChat.rkCloudChatMessageManager;
		manager.clearChatsAndMsgs(false);
		return manager;
	}

	@After
	public void stop() {
		RKCloudChat.unInit();
	}

	private LocalMessage local(String chatId, String text) {
		LocalMessage msg = LocalMessage.buildMsg(chatId, text);
		// addLocalMsg returns a positive value on success; the assertion maps that to 1.
		assertEquals(1, manager.addLocalMsg(msg, SingleChat.class) > 0 ? 1 : 0);
		return msg;
	}

	/** A text message from a peer, delivered the way the server queues it. */
	private void receive(String from, String id, String text) throws Exception {
		// Queued for alice as type 1; it arrives when she next logs in.
		server().queue("alice", 1, new JSONObject().put("type", "MMS").put("id", id).put("src", "u_" + from)
				.put("srcname", from).put("dest", "alice").put("time", System.currentTimeMillis() / 1000)
				.put("mime", "TEXT").put("text", text));
	}

	@Test
	public void limitsComeFromTheLogin() throws Exception {
		start();
		// The limits are those the stub server hands out at login; text and extension limits are
		// both 1024.
		assertEquals(StubServer.MMS_MAX_SIZE, manager.getMediaMmsMaxSize());
		assertEquals(StubServer.AUDIO_MAX_DURATION, manager.getAudioMaxDuration());
		assertEquals(StubServer.VIDEO_MAX_DURATION, manager.getVideoMaxDuration());
		assertEquals(StubServer.MAX_GROUPS, manager.getMaxNumOfCreateGroups());
		assertEquals(StubServer.MAX_GROUP_USERS, manager.getMaxNumOfGroupUsers());
		assertEquals(1024, manager.getTextMaxLength());
		assertEquals(1024, manager.getExtensionMaxLength());
	}

	@Test
	public void localMessagesAreStoredAndQueried() throws Exception {
		start();
		LocalMessage first = local("bob", "hello there");
		// More than a second apart, so the three messages cannot share a time.
		Thread.sleep(1100);
		LocalMessage second = local("bob", "second note");
		Thread.sleep(1100);
		LocalMessage third = local("bob", "third hello");
		// An empty chat id is refused.
		assertEquals(0, manager.addLocalMsg(LocalMessage.buildMsg("", "x"), SingleChat.class) > 0 ? 1 : 0);

		List<RKCloudChatBaseMessage> all = manager.queryLocalChatMsgs("bob", 10);
		assertEquals(3, all.size());
		RKCloudChatBaseMessage stored = manager.queryChatMsg(second.mMsgSerialNum);
		assertEquals("second note", stored.mContent);
		assertEquals(LocalMessage.TYPE, stored.getType());
		assertNull(manager.queryChatMsg("no-such-serial"));

		long firstId = manager.queryChatMsg(first.mMsgSerialNum).mId;
		long thirdId = manager.queryChatMsg(third.mMsgSerialNum).mId;
		// From the first message's id all three are returned; history before the third's id holds
		// the first two, and the newer ones after the second's id start with the third.
		assertEquals(3, manager.queryLocalChatMsgs("bob", firstId).size());
		assertEquals(2, manager.queryLocalHistoryChatMsgs("bob", thirdId, 10).size());
		assertEquals(third.mMsgSerialNum, manager.queryNewChatMsgs("bob", stored.mId, 10).get(0).mMsgSerialNum);
		// Querying around a serial number with count 2 includes that message itself.
		assertTrue(manager.queryLocalChatMsgs("bob", second.mMsgSerialNum, 2).stream()
				.anyMatch(m -> m.mMsgSerialNum.equals(second.mMsgSerialNum)));
		assertEquals(3, manager.queryAllMsgsByType("bob", LocalMessage.TYPE).size());
		assertEquals(0, manager.queryAllMsgsByType("bob", TextMessage.TYPE).size());
		// "hello" matches "hello there" and "third hello", two messages in bob's chat.
		List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> found = manager.queryMessageKeyWord("hello");
		assertEquals(2, found.get(0).values().iterator().next().size());
		// The account's database, whatever the case of the name it logs in with.
		RKCloudChat.unInit();
		RKCloud.unInit();
		login("ALICE", "alice123");
		RKCloudChat.init();
		assertEquals(3, RKCloudChat.rkCloudChatMessageManager.queryLocalChatMsgs("bob", 10).size());
		// With nobody logged in, a manager still comes back.
		RKCloudChat.unInit();
		RKCloud.unInit();
		// A manager comes back even with nobody logged in; release drops it again.
		assertNotNull(RKCloudChatMessageManager.getInstance(app()));
		RKCloudChatMessageManagerImpl.release();
	}

	@Test
	public void chatListCountsAndReadsUnreadMessages() throws Exception {
		start();
		receive("bob", "m1-" + System.nanoTime(), "one");
		receive("bob", "m2-" + System.nanoTime(), "two");
		receive("carol", "m3-" + System.nanoTime(), "three");
		// Logging in again makes the SDK fetch the three queued messages.
		RKCloud.unInit();
		login("alice", "alice123");
		// Bob's two and carol's one are unread; marking bob's chat read leaves one.
		await(() -> manager.getAllUnReadMsgsCount() == 3);
		assertEquals(2, manager.queryAllChats().size());
		RKCloudChatBaseChat bob = manager.queryAllChats().stream().filter(c -> c.mChatId.equals("bob")).findFirst().get();
		assertEquals(2, bob.mUnReadMsgCnt);
		assertNull(manager.queryChat("nobody"));
		// The test expects the least unread id to be that of the first message the query returns.
		long least = manager.getLeastMsgIdOfUnreadMsgs("bob", 0);
		assertEquals(manager.queryLocalChatMsgs("bob", 10).get(0).mId, least);
		manager.updateMsgsReadedInChat("bob");
		assertEquals(1, manager.getAllUnReadMsgsCount());
		String carolMsg = manager.queryLocalChatMsgs("carol", 10).get(0).mMsgSerialNum;
		assertTrue(manager.updateMsgStatusHasReaded(carolMsg) > 0);
		assertEquals(RKCloudChatBaseMessage.MSG_STATUS.READED, manager.queryChatMsg(carolMsg).getStatus());
	}

	@Test
	public void chatSettingsAreKept() throws Exception {
		start();
		local("bob", "b");
		Thread.sleep(1100);
		local("carol", "c");
		// Carol's chat is newer and comes first until bob's is set on top.
		assertEquals("carol", manager.queryAllChats().get(0).mChatId);
		assertTrue(manager.setChatIsTop("bob", true) > 0);
		assertEquals("bob", manager.queryAllChats().get(0).mChatId);
		assertTrue(manager.setRemindStatusInChat("carol", false) > 0);
		assertEquals(0, manager.queryChat("carol").getRemindStatus());
		assertTrue(manager.updateBackgroundImageInChat("carol", "/sdcard/bg.png") > 0);
		assertEquals("/sdcard/bg.png", manager.queryChat("carol").mBgImgPath);
		// An empty chat id changes nothing and returns 0.
		assertEquals(0, manager.setChatIsTop("", true));
	}

	@Test
	public void draftsAreSavedAndRead() throws Exception {
		start();
		local("bob", "b");
		assertTrue(manager.saveDraft("bob", "half a thought") > 0);
		manager.saveDraft("carol", "another");
		assertEquals("half a thought", manager.getDraft("bob"));
		assertEquals("another", manager.getDraft("carol"));
		// A chat with no draft gives null.
		assertEquals(null, manager.getDraft("nobody"));
	}

	@Test
	public void messagesAndChatsAreRemoved() throws Exception {
		start();
		// The user's root directory is created so the test can write files into it.
		File dir = new File(((com.calvodor.chat.impl.RKCloudChatMessageManagerImpl) manager).getUserRootDir());
		dir.mkdirs();
		LocalMessage a = local("bob", "a");
		LocalMessage b = local("bob", "b");
		LocalMessage c = local("bob", "c");
		LocalMessage d = local("bob", "d");
		assertTrue(manager.deleteChatMsg("bob", a.mMsgSerialNum, false) > 0);
		// An empty chat id deletes nothing.
		assertEquals(0, manager.deleteChatMsg("", a.mMsgSerialNum, false));
		assertTrue(manager.deleteChatMsgs("bob", Arrays.asList(b.mMsgSerialNum, c.mMsgSerialNum), false) > 0);
		assertEquals(1, manager.queryLocalChatMsgs("bob", 10).size());
		assertEquals(d.mMsgSerialNum, manager.queryLocalChatMsgs("bob", 10).get(0).mMsgSerialNum);
		// The chat's last message skips deleted ones, and paging from a deleted message goes on below it.
		LocalMessage e = local("bob", "e");
		LocalMessage f = local("bob", "f");
		LocalMessage g = local("bob", "g");
		manager.deleteChatMsg("bob", f.mMsgSerialNum, false);
		manager.deleteChatMsg("bob", g.mMsgSerialNum, false);
		// With f and g deleted, the chat's last message is e.
		assertEquals(manager.queryChatMsg(e.mMsgSerialNum).mId, manager.queryChat("bob").mLastMsgId);
		// The account's database is opened directly to page from a deleted message's id.
		ChatDao dao = new ChatDao(app());
		dao.openDB("rkcloud_chat_alice.db");
		// Paging below deleted f skips deleted a, b and c, giving e then d.
		List<RKCloudChatBaseMessage> page = dao.queryChatMsgs("bob", manager.queryChatMsg(f.mMsgSerialNum).mId, 10);
		assertEquals(Arrays.asList(e.mMsgSerialNum, d.mMsgSerialNum), page.stream().map(m -> m.mMsgSerialNum).toList());
		manager.deleteChatMsgs("bob", Arrays.asList(e.mMsgSerialNum), false);
		// With e deleted too, the last message falls back to d.
		assertEquals(manager.queryChatMsg(d.mMsgSerialNum).mId, manager.queryChat("bob").mLastMsgId);

		// Messages with files: the files go only when asked for.
		File kept = file(dir, "kept.txt");
		File removed = file(dir, "removed.txt");
		withFile("carol", kept);
		// false deletes the messages but keeps their files.
		manager.deleteAllMsgsInChat("carol", false);
		assertEquals(0, manager.queryLocalChatMsgs("carol", 10).size());
		assertTrue(kept.exists());
		withFile("carol", removed);
		// true removes the message's file and the chat itself.
		manager.deleteChat("carol", true);
		assertFalse(removed.exists());
		assertNull(manager.queryChat("carol"));
		// Bob's chat is set on top; clearing with true keeps only that chat and drops dave's, and
		// clearing with false then removes all.
		manager.setChatIsTop("bob", true);

		local("dave", "x");
		manager.clearChatsAndMsgs(true);
		assertEquals(1, manager.queryAllChats().size());
		assertEquals("bob", manager.queryAllChats().get(0).mChatId);
		manager.clearChatsAndMsgs(false);
		assertTrue(manager.queryAllChats().isEmpty());
	}

	private static File file(File dir, String name) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(name.getBytes());
		}
		return file;
	}

	/**
	 * A local message in the chat that points at the file through mFilePath.
	 */
	private void withFile(String chatId, File file) {
		LocalMessage msg = LocalMessage.buildMsg(chatId, file.getName());
		msg.mFilePath = file.getAbsolutePath();
		assertTrue(manager.addLocalMsg(msg, SingleChat.class) > 0);
	}
}
