package com.calvodor.sdkbase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.calvodor.android.lps.RKPushService;
import com.calvodor.sdkbase.interfaces.InitCallBack;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The host's part for the tests: the stub server, its trust, the push service binding, login. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	private static StubServer server;

	protected static synchronized StubServer server() {
		if (server == null) {
			try {
				SSLContext.setDefault(StubServer.trustContext());
				server = StubServer.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Binds RKPushService as a device would, so that LPS can connect. */
	@Before
	public void bindPushService() {
		RKPushService service = Robolectric.buildService(RKPushService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), RKPushService.class),
				service.onBind(null));
	}

	/** Logs in and returns 0, or the error code that InitCallBack reported. */
	protected static int login(String name, String pwd) throws Exception {
		RKCloud.setRootHost("localhost", server().port());
		AtomicInteger code = new AtomicInteger(-1);
		RKCloud.init(app(), name, pwd, new InitCallBack() {
			@Override
			public void onSuccess() {
				code.set(0);
			}

			@Override
			public void onFailed(int errorCode) {
				code.set(errorCode);
			}
		});
		await(() -> code.get() >= 0);
		return code.get();
	}

	/** Waits up to 10 s for the condition, running what was posted to the main thread meanwhile. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@After
	public void logout() {
		RKCloud.unInit();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
