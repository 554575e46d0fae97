/*
 * Tests multi-party meetings: alice dials a room through RKCloudMeetingManager, while bob joins as
 * a PeerEngine that talks to the stub server directly. One callback object records call states as
 * "state:error", member states as "account:state", control results as "type:error" and conference
 * codes, into lists that the tests await. join() logs alice in, starts the meeting module, clears
 * calls, dials and waits for "3:4000". leave() runs after each test, hanging up any live meeting
 * and shutting the module down.
 */
package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.calvodor.multiVoice.impl.RKCloudMeetingManagerImpl;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.multiVoice.util.AESUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.SdkTestBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appspot.apprtc.PeerConnectionClient;
import org.junit.After;
import org.junit.Test;

import stubserver.Peer;
import stubserver.PeerEngine;

public class MeetingTest extends SdkTestBase {
	/**
	 * JUnit builds a new instance for each test, so these lists start empty in every test.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final List<String> members = new CopyOnWriteArrayList<>();
	private final List<String> controls = new CopyOnWriteArrayList<>();
	private final List<Integer> conf = new CopyOnWriteArrayList<>();
	private final RKCloudMeetingStateCallBack callBack = new RKCloudMeetingStateCallBack() {
		@Override
		public void onCallStateCallback(int callState, int errorCode) {
			calls.add(callState + ":" + errorCode);
		}

		@Override
		public void onConfStateChangeCallBack(int errCode) {
			conf.add(errCode);
		}

		@Override
		public void onConfMemberStateChangeCallBack(String account, int state) {
			members.add(account + ":" + state);
		}

		@Override
		public void onConfStateSYNCallBack() {
		}

		@Override
		public void onConfControlResultCallBack(int type, int errCode) {
			controls.add(type + ":" + errCode);
		}
	};

	/**
	 * On timeout the error names the recorded call states and the native engine's current call
	 * number, so a failed connect shows where it stopped.
	 */
	private RKCloudMeetingManager join(String room, RKCloudMeetingRole role, RKCloudMeetingType type) throws Exception {
		login("alice", "alice123");
		RKCloudMeeting.init();
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		calls.clear();
		manager.dial(room, role, type, RKCloudVMRslType.VIDEO_MEETING_RSL_480, callBack);
		try {
			await(() -> calls.contains("3:4000"));
		} catch (AssertionError e) {
			throw new AssertionError("calls " + calls + ", engine call " + com.zaldavia.jni.ZaldaViaJNI.getInstance().getCurrentCallno());
		}
		return manager;
	}

	/** The room's own id, as getRoom.do answers it for the extension. */
	private String roomId(String extension) throws Exception {
		// Logs in a fresh bob session on each call to ask the server for the room id behind an
		// extension.
		return Peer.login(server(), "bob", "bob123").call("/3.0/getRoom.do", "room", extension).getString("room");
	}

	private PeerEngine guest(String account, String pwd, String room) throws Exception {
		PeerEngine peer = new PeerEngine(server());
		// Bob dials the room's id in the "mt<id>_00/nortp" form with a minimal SDP body, then
		// waits for state 4 from the server.
		peer.dial(account, pwd, "mt" + roomId(room) + "_00/nortp", "v=0\r\n");
		assertEquals(4, peer.nextState(4).getInt("state"));
		return peer;
	}

	@After
	public void leave() throws Exception {
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		// Only a meeting that is still live is hung up, and the wait until its info is null keeps
		// the next test from starting during a call.
		if (manager != null && manager.getMeetingInfo() != null) {
			manager.hangup();
			await(() -> manager.getMeetingInfo() == null);
		}
		RKCloudMeeting.unInit();
	}

	@Test
	public void dialConnectsReportsTheRoomAndHangsUp() throws Exception {
		RKCloudMeetingManager manager = join("r1", RKCloudMeetingRole.RKMEETING_ROLE_HOST,
				RKCloudMeetingType.MEETING_TYPE_AUDIO);
		RKCloudMeetingInfo info = manager.getMeetingInfo();
		assertEquals(3, info.callState);
		assertEquals("r1", info.extension);
		assertEquals(1, info.meetingType);
		await(() -> manager.getAttendeeInfos().containsKey("alice"));
		assertTrue(manager.getMeetingProgressTime() < 60000);
		// The room's details are encrypted with a fresh IV each time, and read back.
		assertNotEquals(AESUtils.aesEncrypt("room"), AESUtils.aesEncrypt("room"));
		assertEquals("room", AESUtils.aesDecrypt(AESUtils.aesEncrypt("room")));
		manager.hangup();
		await(() -> calls.contains("4:0"));
		assertNull(manager.getMeetingInfo());
	}

	@Test
	public void membersJoiningMutingAndLeavingAreReported() throws Exception {
		RKCloudMeetingManager manager = join("r2", RKCloudMeetingRole.RKMEETING_ROLE_HOST,
				RKCloudMeetingType.MEETING_TYPE_AUDIO);
		PeerEngine bob = guest("bob", "bob123", "r2");
		await(() -> members.contains("bob:1"));
		await(() -> manager.getAttendeeInfos().containsKey("bob"));
		// A conference text without the state field is passed over.
		((RKCloudMeetingManagerImpl) manager).onEvent(4, "{\"info\":\"CNF MEMBER r2 - bob\"}");
		// Bob's conference text mutes his audio, which alice sees as member state 4 and an
		// audioState of 1.
		bob.text(bob.lastCallNo(), "CNF AMUTE bob");
		await(() -> members.contains("bob:4"));
		assertEquals(1, manager.getAttendeeInfos().get("bob").audioState);
		bob.hangup(bob.lastCallNo());
		await(() -> members.contains("bob:2"));
		await(() -> !manager.getAttendeeInfos().containsKey("bob"));
		manager.hangup();
		await(() -> calls.contains("4:0"));
		bob.close();
	}

	@Test
	public void hostControlsReachMembersAndGuestsAreRefused() throws Exception {
		RKCloudMeetingManager manager = join("team sync", RKCloudMeetingRole.RKMEETING_ROLE_HOST,
				RKCloudMeetingType.MEETING_TYPE_AUDIO);
		PeerEngine bob = guest("bob", "bob123", "team sync");
		String id = roomId("team sync");
		await(() -> members.contains("bob:1"));
		// Each host control reports its own type through onConfControlResultCallBack: 5001 meeting
		// mute, 5002 member mute, 5003 look video, 5004 kick out, 5000 close, each with error 0 on
		// success.
		manager.meetingMute("team sync", true);
		await(() -> controls.contains("5001:0"));
		// A CNF ROOM control from bob's side comes to alice as conference code 3.
		bob.control("CNF ROOM " + id + " - - 9");
		await(() -> conf.contains(3));
		manager.mute("bob", false, RKCloudMeetingMuteType.MEETING_MUTE_TYPE_AUDIO, "team sync");
		await(() -> controls.contains("5002:0"));
		bob.control("CNF MEMBER " + id + " - bob 3");
		manager.lookVideo("team sync", "bob", true);
		await(() -> controls.contains("5003:0"));
		manager.kickOut("team sync", "bob", true);
		await(() -> controls.contains("5004:0"));
		bob.control("CNF MEMBER " + id + " - bob 7");
		// Bob waits for his own call to end, and alice then reports him with member state 9.
		bob.nextState(0);
		await(() -> members.contains("bob:9"));
		manager.kickOut("team sync", "nobody", true);
		// Kicking an account that is not in the room fails with error 4001.
		await(() -> controls.contains("5004:4001"));
		manager.meetingClose("team sync");
		await(() -> controls.contains("5000:0"));
		// The room's end comes from the other side: reason 1.
		await(() -> conf.contains(2) && calls.contains("4:1"));
		bob.close();

		RKCloudMeetingManager asGuest = join("team sync", RKCloudMeetingRole.RKMEETING_ROLE_GUEST,
				RKCloudMeetingType.MEETING_TYPE_AUDIO);
		asGuest.meetingClose("team sync");
		// A guest's request to close the room fails with error 4004.
		await(() -> controls.contains("5000:4004"));
		asGuest.hangup();
		await(() -> calls.contains("4:0"));
	}

	@Test
	public void videoMeetingRendererQualityAndCamera() throws Exception {
		// Declares a camera on the shadowed package manager so the video meeting can open one.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		RKCloudMeetingManager manager = join("r4", RKCloudMeetingRole.RKMEETING_ROLE_HOST,
				RKCloudMeetingType.MEETING_TYPE_VIDEO);
		assertNotNull(manager.getRemoteRenderer());
		assertEquals(2, manager.getMeetingInfo().meetingType);
		manager.setVideoQuality(RKVMVideoQuality.VIDEO_QUALITY_HIGH);
		// Reads the capture format of the latest peer connection; high quality sets its first
		// entry to 1280 and its third to 25.
		int[] format = PeerConnectionClient.last.getCaptureFormat();
		assertEquals(1280, format[0]);
		assertEquals(25, format[2]);
		// Switching to the front camera returns 1 and sets the fourth format entry to 1.
		assertEquals(1, manager.setCamera(RKMeetingCameraDevice.CAMERA_FRONT));
		assertEquals(1, PeerConnectionClient.last.getCaptureFormat()[3]);
		manager.hangup();
		await(() -> calls.contains("4:0"));
	}

	@Test
	public void dialRefusesBadExtensionAndLoggedOutSdk() throws Exception {
		login("alice", "alice123");
		RKCloudMeeting.init();
		RKCloudMeetingManager manager = RKCloudMeeting.rkCloudMeetingManager;
		manager.dial("", RKCloudMeetingRole.RKMEETING_ROLE_HOST, RKCloudMeetingType.MEETING_TYPE_AUDIO,
				RKCloudVMRslType.VIDEO_MEETING_RSL_NULL, callBack);
		manager.dial("x".repeat(51), RKCloudMeetingRole.RKMEETING_ROLE_HOST, RKCloudMeetingType.MEETING_TYPE_AUDIO,
				RKCloudVMRslType.VIDEO_MEETING_RSL_NULL, callBack);
		RKCloud.unInit();
		manager.dial("r5", RKCloudMeetingRole.RKMEETING_ROLE_HOST, RKCloudMeetingType.MEETING_TYPE_AUDIO,
				RKCloudVMRslType.VIDEO_MEETING_RSL_NULL, callBack);
		// No await is needed, so each refusal is reported during dial: an empty and a 51-character
		// extension give "4:3", and a logged-out SDK gives "4:4".
		assertEquals(List.of("4:3", "4:3", "4:4"), calls);
	}
}
