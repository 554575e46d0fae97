/*
 * Checks login against the stub server in four ways. A good password initialises the SDK and loads
 * the user name, uid, API host and the server's limits. A wrong password leaves the SDK
 * uninitialised with no user. unInit ends the session on the server. Debug mode decides whether
 * SDK log lines reach the log callback.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import stubserver.StubServer;

public class LoginTest extends SdkTestBase {
	@Test
	public void loginReadsSessionAndLimits() throws Exception {
		assertEquals(0, login("alice", "alice123"));
		assertTrue(RKCloud.isSDKInitSuccess());
		assertEquals("alice", RKCloud.getUserName());
		assertEquals("u_alice", RKCloud.getUid());
		assertEquals(server().port(), RKCloud.getAPIHost().getPort());
		assertEquals(StubServer.MAX_GROUPS, RKCloud.getMaxNumOfCreateGroups());
		assertEquals(StubServer.MMS_MAX_SIZE, RKCloud.getMediaMmsMaxSize());
		assertEquals(StubServer.REVOKE_TIMEOUT, RKCloud.getRevokeMessageTimeout());
		assertTrue(RKCloud.isSupportHistoryMessage());
	}

	@Test
	public void wrongPasswordFailsAndStaysUninitialised() throws Exception {
		assertEquals(RKCloudBaseErrorCode.BASE_ACCOUNT_PW_ERROR, login("alice", "wrong"));
		assertFalse(RKCloud.isSDKInitSuccess());
		assertEquals(null, RKCloud.getUserName());
	}

	@Test
	public void logoutClosesTheSession() throws Exception {
		login("alice", "alice123");
		String ss = com.calvodor.sdkbase.impl.RKCloudImpl.getSession();
		assertTrue(server().hasSession(ss));
		RKCloud.unInit();
		assertFalse(RKCloud.isSDKInitSuccess());
		// The test polls here because the server may see the session closed only after unInit has
		// returned.
		await(() -> !server().hasSession(ss));
	}

	@Test
	public void debugModeSendsLogLinesToTheCallBack() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<>();
		RKCloud.setRKCloudLogCallBack((level, tag, message) -> lines.add(tag + ": " + message));
		RKCloud.setDebugMode(true);
		try {
			login("alice", "alice123");
			assertTrue(lines.stream().anyMatch(l -> l.contains("getProfile.do")));
			RKCloud.setDebugMode(false);
			// The count taken just before the second login is the baseline; with debug off, that
			// login must add no lines.
			int before = lines.size();
			login("alice", "alice123");
			assertEquals(before, lines.size());
		} finally {
			// These are reset in finally so that a failed assertion does not leave debug logging
			// and the callback set for later tests, which share the SDK's static state.
			RKCloud.setDebugMode(false);
			RKCloud.setRKCloudLogCallBack(null);
		}
	}
}
