package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.sdkbase.impl.GetMessage;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class GetMessageTest extends SdkTestBase {
	@Test
	public void pageShrinksOnFailureAndGrowsAfterFourSuccesses() throws Exception {
		login("alice", "alice123");
		await(() -> RKCloudImpl.getLPS().getConnectState() == ConnectState.CONNECTED);
		// Without push, only this test's calls fetch.
		RKCloudImpl.getLPS().unInit();
		Thread.sleep(300);
		GetMessage getMessage = GetMessage.getInstance(app());
		int deadPort;
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		RKCloud.setRootHost("localhost", deadPort);
		RKCloudImpl.rkCloudHttpKit.getMessage();
		// A failure at the full page drops to one message a page, then three retries, then rest.
		await(() -> getMessage.getCountOfGetMessage() == 1);
		Thread.sleep(1000);
		assertEquals(1, getMessage.getCountOfGetMessage());

		RKCloud.setRootHost("localhost", server().port());
		for (int i = 0; i < 4; i++) {
			server().queue("alice", 9, new JSONObject().put("type", "probe"));
			RKCloudImpl.rkCloudHttpKit.getMessage();
			// The fetch acknowledges what it got, so an empty queue means it has ended.
			await(() -> server().queued("alice") == 0);
			Thread.sleep(100);
		}
		assertEquals(2, getMessage.getCountOfGetMessage());
	}
}
