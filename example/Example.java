/*
 * Runs the SDK end to end under Robolectric against a local stub server. alice logs in through
 * RKCloud.init and receives a user-defined message from the scripted peer bob. Then each side
 * sends the other one text chat message, and both layers are shut down. Each asynchronous step
 * counts down its own latch, and waitFor blocks on that latch while pumping the main looper,
 * because the SDK posts its callbacks there.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.calvodor.android.lps.RKPushService;
import com.calvodor.chat.RKCloudChat;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatMessageManager;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Peer;
import stubserver.StubServer;

/**
 * The SDK as an app uses it, with Robolectric as the host: log in to the stub server, receive a
 * user-defined message that a scripted peer sends, send and receive a text chat message, log out.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// The host's part: the stub server, trust in its certificate, the push service binding.
		SSLContext.setDefault(StubServer.trustContext());
		StubServer server = StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not start a service on bind by itself, so the binder of a service built
		// here is registered for RKPushService before login; a bindService for that component
		// receives it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RKPushService.class),
				Robolectric.buildService(RKPushService.class).create().get().onBind(null));

		// Either callback counts it down, so one delivery, single or batched, ends the wait.
		CountDownLatch arrived = new CountDownLatch(1);
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			@Override
			public void onReceivedUserDefinedMsg(String sender, String content, long time) {
				System.out.println("received from " + sender + ": " + content);
				arrived.countDown();
			}

			@Override
			public void onReceivedUserDefinedMsgs(String msgs) {
				System.out.println("received " + msgs);
				arrived.countDown();
			}
		});
		CountDownLatch loggedIn = new CountDownLatch(1);
		RKCloud.setRootHost("localhost", server.port());
		RKCloud.init(app, "alice", "alice123", new InitCallBack() {
			@Override
			public void onSuccess() {
				System.out.println("logged in as " + RKCloud.getUserName());
				loggedIn.countDown();
			}

			@Override
			public void onFailed(int errorCode) {
				// A failed login leaves loggedIn at 1; waitFor then gives up after its limit of
				// about ten seconds.
				System.out.println("login failed: " + errorCode);
			}
		});
		waitFor(loggedIn);

		// bob is a scripted second client on the same stub server; what he sends alice reaches the
		// user-defined message callback set above.
		Peer bob = Peer.login(server, "bob", "bob123");
		bob.sendUserMsg("alice", "hello alice");
		waitFor(arrived);

		// Chat: alice sends bob a text message, and bob's text message reaches alice.
		RKCloudChat.init();
		RKCloudChatMessageManager chat = RKCloudChat.rkCloudChatMessageManager;
		CountDownLatch chatArrived = new CountDownLatch(1);
		// Registered before anything is sent, so bob's later message finds a listener;
		// onMsgHasChanged stays empty because only arrivals matter here.
		chat.registerRKCloudChatReceivedMsgCallBack(new RKCloudChatReceivedMsgCallBack() {
			@Override
			public void onReceivedMsg(RKCloudChatBaseChat chatObj, RKCloudChatBaseMessage msgObj) {
				System.out.println("chat message from " + msgObj.mSender + ": " + msgObj.mContent);
				chatArrived.countDown();
			}

			@Override
			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs) {
				System.out.println("chat messages " + msgs.values());
				chatArrived.countDown();
			}

			@Override
			public void onMsgHasChanged(String msgSerialNum) {
			}
		});
		CountDownLatch sent = new CountDownLatch(1);
		chat.sendChatMsg(TextMessage.buildMsg("bob", "hi bob"), new RKCloudChatRequestCallBack() {
			@Override
			public void onSuccess(Object obj) {
				sent.countDown();
			}

			@Override
			public void onFailed(int errCode, Object obj) {
				System.out.println("send failed: " + errCode);
				// Failure also counts down, so a failed send does not hold the run up; only the
				// printed code tells the two apart.
				sent.countDown();
			}

			@Override
			public void onProgress(int value) {
			}
		});
		waitFor(sent);
		for (org.json.JSONObject m : bob.fetch()) {
			System.out.println("bob received " + m.optString("type") + ": " + m.optString("text"));
		}
		// bob posts the chat message straight to the server; its arrival on alice's side ends the
		// chatArrived wait.
		bob.call("/3.0/sendMessage.do", "ptype", "1", "receiver", "alice", "id", "example-1", "mime", "TEXT",
				"text", "hi alice");
		waitFor(chatArrived);
		// Chat is shut down before RKCloud.unInit, and the server stops only after the SDK has
		// logged out.
		RKCloudChat.unInit();

		RKCloud.unInit();
		System.out.println("logged out");
		server.stop();
	}

	/** Waits, running what the SDK posts to the main thread (Robolectric's main looper is paused). */
	private static void waitFor(CountDownLatch latch) throws InterruptedException {
		// Each round waits up to 20 ms on the latch and then runs what is queued on the main
		// looper; after 500 rounds, about ten seconds, it returns without throwing, whether or not
		// the latch reached zero.
		for (int i = 0; i < 500 && !latch.await(20, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
