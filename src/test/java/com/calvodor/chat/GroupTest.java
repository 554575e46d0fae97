/*
 * Exercises group chat: alice's SDK creates, changes and leaves groups, while bob and carol are
 * Peer clients that call server endpoints and read pushes. start() logs all three in, starts chat,
 * clears local state, drains the peers' pushes and registers a callback that writes removed, info
 * and users events into events. call() waits for a Results key, and next() polls one peer's
 * pushes, keeping those that do not match in a per-peer inbox so that later assertions can take
 * pushes in any order. stop() restores the locale that one test switches to Turkish.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.sdkbase.SdkTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubserver.Peer;

public class GroupTest extends SdkTestBase {
	private RKCloudChatMessageManager manager;
	private Peer bob;
	private Peer carol;
	/**
	 * Event strings written by the group callback: "removed:<gid>:<leaveType>", "info:<gid>",
	 * "info:<gid>:<what>" and "users:<gid>".
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Results results = new Results();
	private final Locale locale = Locale.getDefault();

	private void start() throws Exception {
		bob = Peer.login(server(), "bob", "bob123");
		carol = Peer.login(server(), "carol", "carol123");
		login("alice", "alice123");
		RKCloudChat.init();
		manager = RKCloudChat.rkCloudChatMessageManager;
		manager.clearChatsAndMsgs(false);
		bob.fetch();
		carol.fetch();
		manager.registerRKCloudChatGroupCallBack(new RKCloudChatGroupCallBack() {
			@Override
			public void onGroupRemoved(String groupId, int leaveType) {
				events.add("removed:" + groupId + ":" + leaveType);
			}

			@Override
			public void onGroupInfoChanged(String groupId) {
				events.add("info:" + groupId);
			}

			@Override
			public void onGroupInfoChanged(String groupId, int what) {
				events.add("info:" + groupId + ":" + what);
			}

			@Override
			public void onGroupUsersChanged(String groupId) {
				events.add("users:" + groupId);
			}
		});
	}

	@After
	public void stop() {
		Locale.setDefault(locale);
		RKCloudChat.unInit();
	}

	private Object call(String key) throws Exception {
		await(() -> results.containsKey(key));
		return results.get(key);
	}

	/** Alice creates a group with bob and carol and returns its id. */
	private String aliceGroup(String name) throws Exception {
		// The success object of applyGroup is the new group's id.
		manager.applyGroup(Arrays.asList("bob", "carol"), name, results.of("apply-" + name));
		return (String) call("apply-" + name);
	}

	/** Bob creates a group with alice and carol; alice's SDK syncs it from the JMG. */
	private String bobGroup(String name) throws Exception {
		String gid = bob.call("/3.0/createGroup.do", "ptype", "1", "users", "alice,carol", "name", name)
				.getJSONObject("result").getString("gid");
		// Waits until alice's SDK holds the group and has synced its info at least once, so later
		// queries and renames find it.
		await(() -> manager.queryChat(gid) != null && manager.queryChat(gid).mInfoLastSyncTime > 0);
		return gid;
	}

	/**
	 * Pushes each peer has fetched that next() has not yet matched.
	 */
	private final Map<Peer, List<JSONObject>> inbox = new ConcurrentHashMap<>();

	/** The first push of the type whose key has the value, waiting for it; others stay for later. */
	private JSONObject next(Peer peer, String type, String key, Object value) throws Exception {
		// Checks buffered pushes before fetching more, and polls every 50 ms for up to 10 s. The
		// value is compared through String.valueOf with optString, so an int such as ltype 2
		// matches the string "2"; a null key matches any push of the type.
		List<JSONObject> box = inbox.computeIfAbsent(peer, p -> new CopyOnWriteArrayList<>());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (JSONObject m : box) {
				if (type.equals(m.getString("type")) && (key == null || String.valueOf(value).equals(m.optString(key)))) {
					// Only the matched push leaves the inbox; others stay for later calls.
					box.remove(m);
					return m;
				}
			}
			box.addAll(peer.fetch());
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type);
	}

	private JSONObject next(Peer peer, String type) throws Exception {
		return next(peer, type, null, null);
	}

	@Test
	public void createdGroupsAreListedAndTheirMessagesReachEveryMember() throws Exception {
		start();
		String gid = aliceGroup("team");
		assertTrue(manager.queryAllGroups().stream().anyMatch(c -> c.mChatId.equals(gid)));
		assertTrue(manager.queryAllMyCreatedGroups().stream().anyMatch(c -> c.mChatId.equals(gid)));
		manager.sendChatMsg(TextMessage.buildMsg(gid, "hello team"), results.of("send"));
		call("send");
		assertEquals("hello team", next(bob, "GMG").getString("text"));
		assertEquals(gid, next(carol, "GMG").getString("group"));
		// A lower-case mime, read on a device whose language upper-cases i to a dotted I.
		Locale.setDefault(new Locale("tr", "TR"));
		String file = "gf" + System.nanoTime();
		// The queued file message uses fid 7, but only its stored file name is checked.
		server().queue("alice", 1, new JSONObject().put("type", "GMG").put("id", file).put("group", gid)
				.put("src", "u_bob").put("srcname", "bob").put("time", System.currentTimeMillis() / 1000)
				.put("mime", "file").put("fid", 7).put("size", 9).put("filename", "notes.txt"));
		await(() -> manager.queryChatMsg(file) != null);
		assertEquals("notes.txt", manager.queryChatMsg(file).mFileName);

		String theirs = bobGroup("bobs");
		assertTrue(manager.queryAllMyAttendedGroups().stream().anyMatch(c -> c.mChatId.equals(theirs)));

		// A member list that includes alice herself fails with CHAT_MMS_CANNOT_INVITE_OWN.
		manager.applyGroup(Arrays.asList("bob", "alice"), "self", results.of("self"));
		assertEquals(RKCloudChatErrorCode.CHAT_MMS_CANNOT_INVITE_OWN, call("self"));
	}

	@Test
	public void groupInfoAndUsersComeFromTheServer() throws Exception {
		start();
		String gid = aliceGroup("info");
		manager.queryGroupInfo(gid, results.of("info"));
		RKCloudChatBaseChat chat = (RKCloudChatBaseChat) call("info");
		assertEquals("info", chat.mChatName);
		// The count includes alice as creator, and the user list comes back in the order alice,
		// bob, carol.
		assertEquals(3, chat.mTotalUsersCount);
		assertEquals(Arrays.asList("alice", "bob", "carol"), manager.queryGroupUsers(gid));
		manager.queryGroupInfo("g-none", results.of("none"));
		assertEquals(RKCloudChatErrorCode.CHAT_GROUP_NOT_EXIST, call("none"));
	}

	@Test
	public void theAccountsGroupsComeWhenChatStarts() throws Exception {
		start();
		// Waits until the group list has been synced once before logging out, so the list fetched
		// on the next start is the only source of the new group.
		await(() -> RKCloudChatConfigManager.getInstance(app()).getSyncMyGroupsLastTime() > 0);
		RKCloudChat.unInit();
		com.calvodor.sdkbase.RKCloud.unInit();
		String gid = bob.call("/3.0/createGroup.do", "ptype", "1", "users", "alice,carol", "name", "listed")
				.getJSONObject("result").getString("gid");
		// Another device of alice takes the JMG: only the group list can bring the group.
		Peer.login(server(), "alice", "alice123").fetch();
		login("alice", "alice123");
		RKCloudChat.init();
		manager = RKCloudChat.rkCloudChatMessageManager;
		await(() -> manager.queryGroupUsers(gid).size() == 3);
		assertEquals("listed", manager.queryChat(gid).mChatName);
		assertTrue(manager.queryAllMyAttendedGroups().stream().anyMatch(c -> c.mChatId.equals(gid)));
	}

	@Test
	public void namesDescriptionsAndInviteRightsChange() throws Exception {
		start();
		String gid = aliceGroup("before");
		manager.modifyGroupName(gid, "after", results.of("name"));
		call("name");
		assertEquals("after", manager.queryChat(gid).mChatName);
		next(bob, "CMG", "gname", "after");
		manager.modifyGroupDescription(gid, "a description", results.of("desc"));
		call("desc");
		next(carol, "CMG", "descri", "a description");
		manager.modifyGroupInviteAuth(gid, false, results.of("auth"));
		call("auth");
		// Turning invite rights off is stored as mInviteAuth 1.
		assertEquals(1, manager.queryChat(gid).mInviteAuth);
		manager.modifyGroupName(gid, "", results.of("empty"));
		// An empty name fails with code 3, which Results stores as the int error code.
		assertEquals(3, call("empty"));

		String theirs = bobGroup("bobs");
		bob.call("/3.0/updateGroupInfo.do", "ptype", "1", "gid", theirs, "name", "renamed by bob");
		// A rename by bob reaches alice through the two-argument onGroupInfoChanged with what
		// equal to 1.
		await(() -> events.contains("info:" + theirs + ":1"));
		assertEquals("renamed by bob", manager.queryChat(theirs).mChatName);
		manager.modifyGroupName(theirs, "mine now", results.of("notOwner"));
		assertEquals(RKCloudChatErrorCode.CHAT_GROUP_UNMASTER, call("notOwner"));
	}

	@Test
	public void inviteKickQuitAndTransfer() throws Exception {
		start();
		String gid = aliceGroup("moves");
		manager.inviteUsers(gid, Arrays.asList("dave"), results.of("invite"));
		call("invite");
		// Bob learns of the invite through a JMG whose join field is dave, and alice's SDK adds a
		// tip message to the chat.
		next(bob, "JMG", "join", "dave");
		await(() -> events.contains("users:" + gid));
		assertTrue(manager.queryGroupUsers(gid).contains("dave"));
		assertTrue(manager.queryAllMsgsByType(gid, TipMessage.TYPE).size() > 0);

		manager.kickUser(gid, "dave", results.of("kick"));
		call("kick");
		// Bob sees the kick as an LMG with ltype 2, and a kick of alice by bob below comes to her
		// callback as leaveType 2.
		next(bob, "LMG", "ltype", 2);
		assertTrue(!manager.queryGroupUsers(gid).contains("dave"));

		manager.transferGroup(gid, "bob", results.of("transfer"));
		call("transfer");
		assertEquals("bob", next(carol, "TRG").getString("owner"));
		assertEquals("bob", ((GroupChat) manager.queryChat(gid)).getGroupCreater());
		// After the transfer alice is no longer the owner, so kicking fails with
		// CHAT_GROUP_UNAUTH_KICKUSER.
		manager.kickUser(gid, "carol", results.of("notOwner"));
		assertEquals(RKCloudChatErrorCode.CHAT_GROUP_UNAUTH_KICKUSER, call("notOwner"));
		manager.quitGroup(gid, results.of("quit"));
		call("quit");
		// Quitting removes the group from the local store, and bob then gets an LMG naming alice
		// in leave.
		assertNull(manager.queryChat(gid));
		next(bob, "LMG", "leave", "alice");

		String theirs = bobGroup("kicks alice");
		bob.call("/3.0/kickFromGroup.do", "ptype", "1", "gid", theirs, "user", "alice");
		await(() -> events.contains("removed:" + theirs + ":2"));
		assertNull(manager.queryChat(theirs));
	}

	@Test
	public void maskingReachesTheAccountsOtherDevices() throws Exception {
		start();
		String gid = aliceGroup("quiet");
		manager.maskGroupMsgRemind(gid, false, results.of("mask"));
		call("mask");
		// maskGroupMsgRemind with false leaves remind status 0; the other device's mask "0" turns
		// it to 1, and mask "1" back to 0.
		assertEquals(0, manager.queryChat(gid).getRemindStatus());

		// Another device of alice unmasks; this one hears of it through a CMG with mask.
		Peer otherDevice = Peer.login(server(), "alice", "alice123");
		otherDevice.call("/3.0/maskMsgRemind.do", "ptype", "1", "gid", gid, "mask", "0");
		await(() -> manager.queryChat(gid).getRemindStatus() == 1);
		otherDevice.call("/3.0/maskMsgRemind.do", "ptype", "1", "gid", gid, "mask", "1");
		await(() -> manager.queryChat(gid).getRemindStatus() == 0);
		// A rename (a CMG without mask) leaves the group masked.
		manager.modifyGroupName(gid, "still quiet", results.of("rename"));
		call("rename");
		// Gives any CMG from the rename time to arrive before checking that the mask status did
		// not change.
		Thread.sleep(500);
		assertEquals(0, manager.queryChat(gid).getRemindStatus());
	}

	@Test
	public void localNameAndDescriptionChanges() throws Exception {
		start();
		String gid = aliceGroup("local");
		// These overloads take no callback, change only local data and return a positive count
		// when a chat was updated.
		assertTrue(manager.modifyGroupName(gid, "only here") > 0);
		assertTrue(manager.modifyGroupDescription(gid, "here too") > 0);
		RKCloudChatBaseChat chat = manager.queryChat(gid);
		assertEquals("only here", chat.mChatName);
		assertEquals("here too", chat.mGroupDescription);
		// An empty group id changes nothing and returns 0.
		assertEquals(0, manager.modifyGroupName("", "x"));
	}
}
