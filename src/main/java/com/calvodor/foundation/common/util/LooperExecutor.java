package com.calvodor.foundation.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** One worker thread with a Looper that runs the tasks given to it in order. */
public class LooperExecutor extends Thread implements Executor {
	private static final String TAG = LooperExecutor.class.getSimpleName();
	private final Object looperStartedEvent = new Object();
	private Handler handler = null;
	private boolean running = false;
	private long threadId;

	@Override
	public void run() {
		Looper.prepare();
		synchronized (looperStartedEvent) {
			handler = new Handler();
			threadId = Thread.currentThread().getId();
			looperStartedEvent.notifyAll();
		}
		Looper.loop();
	}

	/** Starts the thread and returns once it can take tasks. */
	public synchronized void requestStart() {
		if (running) {
			return;
		}
		running = true;
		start();
		synchronized (looperStartedEvent) {
			while (handler == null) {
				try {
					looperStartedEvent.wait();
				} catch (InterruptedException e) {
					RKCloudLog.e(TAG, "Can not start looper thread", e);
					running = false;
					return;
				}
			}
		}
	}

	/** Ends the thread after the tasks already given; later tasks are dropped. */
	public synchronized void requestStop() {
		if (!running) {
			return;
		}
		running = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quit();
			}
		});
	}

	/** Runs the task at once when called on the worker thread, else queues it. */
	@Override
	public synchronized void execute(Runnable runnable) {
		if (!running) {
			RKCloudLog.w(TAG, "Running looper executor without calling requestStart()");
			return;
		}
		if (Thread.currentThread().getId() == threadId) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	/** Always queues the task, also when called on the worker thread. */
	public synchronized void asyExecute(Runnable runnable) {
		if (!running) {
			RKCloudLog.w(TAG, "Running looper executor without calling requestStart()");
			return;
		}
		handler.post(runnable);
	}
}
