/*
 * Runs Requests on a fixed-size thread pool and lets them be cancelled. execute wraps each request
 * in a RequestTask and queues it. The pool's hooks add the task to requestList, keyed by requester
 * id, just before it runs, and remove it afterwards, so the map holds the tasks currently running.
 * Cancelling sets the request's flag and removes the task from the queue or the map. Running
 * threads are not interrupted: they see the flag after the HTTP call and skip the callback.
 */
package com.calvodor.android.http;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleRequestActuator {
	private final static String TAG = SimpleRequestActuator.class.getSimpleName();
	
	/**
	 * Used as both the core and the maximum size, which makes the pool fixed-size.
	 */
	private final static int DEFAULT_CORE_POOL_SIZE = 4;
	private final ThreadPoolExecutor mThreadPool ;
	/**
	 * Maps each requester id to the task currently running on a pool thread.
	 */
	private ConcurrentHashMap<String, RequestTask> requestList = new ConcurrentHashMap<String, RequestTask>();
	private Context context;
	
	public SimpleRequestActuator() {
		this(null,DEFAULT_CORE_POOL_SIZE);
	}
	public SimpleRequestActuator(Context context) {
		this(context,DEFAULT_CORE_POOL_SIZE);
	}
	public SimpleRequestActuator(int corePoolSize) {
		this(null, corePoolSize);
	}
	public SimpleRequestActuator(Context context,int corePoolSize) {
		super();
		// Equal core and maximum sizes with an unbounded LinkedBlockingQueue mean at most
		// corePoolSize requests run at once. Extra requests wait in the queue instead of being
		// rejected.
		mThreadPool = new ThreadPoolExecutor(corePoolSize, corePoolSize, 0L,
				TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>()) {
			protected void beforeExecute(Thread t, Runnable r) {
				super.beforeExecute(t, r);
				
				// The exact class is compared, so subclasses of RequestTask are not tracked.
				if (r.getClass() == RequestTask.class) {
					RequestTask task = (RequestTask) r;
					addRequest(task.getRequest().requesterId, task);
				}
			};

			// ThreadPoolExecutor calls afterExecute even when run throws, so the entry is removed
			// in either case.
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				
				if (r.getClass() == RequestTask.class) {
					RequestTask task = (RequestTask) r;
					removeRequest(task.getRequest().requesterId);
				}
			};
		};
		this.context = context;
	}
	
	private void removeRequest(String requestId) {
		if (requestId != null) {
			requestList.remove(requestId);
		}
	}

	private void addRequest(String requestId, RequestTask requestJob) {
		if (requestId != null && requestJob != null) {
			requestList.put(requestId, requestJob);
		}
	}
	
	/**
	 * 执行请求
	 */
	public void execute(Request request){
		mThreadPool.execute(new RequestTask(request));
	}
	
	/**
	 * 中断所有的请求
	 */
	public void interuptAllRequest() {
		// delete request in request pool
		Runnable runable;
		// poll takes each queued task out of the queue, so these tasks never run. Their flag is
		// still set so any holder of the Request can see the cancel.
		while ((runable = mThreadPool.getQueue().poll()) != null) {
			if (runable.getClass() == RequestTask.class) {
				RequestTask request = (RequestTask) runable;
				request.getRequest().setCalcel(true);
			}
		}

		// check request is running, stop it
		Iterator<Map.Entry<String, RequestTask>> iterator = requestList.entrySet()
				.iterator();

		// Running tasks are flagged and dropped from the map, but their threads keep going until
		// the HTTP call returns. ConcurrentHashMap's iterator allows removal while the pool hooks
		// update the map.
		while (iterator.hasNext()) {
			Map.Entry<String, RequestTask> entry = iterator.next();
			RequestTask run = entry.getValue();
			run.getRequest().setCalcel(true);
			iterator.remove();
		}
	}
	
	/**
	 * 取消请求
	 */
	public boolean cancelRequest(String uuid) {
		// The queue is searched first, so a request that has not started is removed and never
		// runs. A null uuid matches nothing here, but ConcurrentHashMap.remove(null) below then
		// throws NullPointerException.
		Iterator<Runnable> pools = mThreadPool.getQueue().iterator();
		while (pools.hasNext()) {
			Runnable runable = pools.next();
			if (runable.getClass() != RequestTask.class) {
				continue;
			}

			RequestTask request = (RequestTask) runable;
			if (request.getRequest().requesterId.equals(uuid)) {
				request.getRequest().setCalcel(true);

				// remove request
				pools.remove();
				return true;
			}
		}

		// check request is running, stop it
		RequestTask runable = requestList.remove(uuid);
		if (runable != null) {
			runable.getRequest().setCalcel(true);
			return true;
		}

		return false;
	}
}
