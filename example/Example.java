import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.calvodor.android.lps.RKPushService;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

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
 * user-defined message that a scripted peer sends, log out.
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
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RKPushService.class),
				Robolectric.buildService(RKPushService.class).create().get().onBind(null));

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
				System.out.println("login failed: " + errorCode);
			}
		});
		waitFor(loggedIn);

		Peer.login(server, "bob", "bob123").sendUserMsg("alice", "hello alice");
		waitFor(arrived);

		RKCloud.unInit();
		System.out.println("logged out");
		server.stop();
	}

	/** Waits, running what the SDK posts to the main thread (Robolectric's main looper is paused). */
	private static void waitFor(CountDownLatch latch) throws InterruptedException {
		for (int i = 0; i < 500 && !latch.await(20, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
