/*
 * Fetches offline messages over HTTP on a background thread and hands them to per-module callbacks
 * on a second, long-lived dispatch thread. execute starts at most one fetch thread at a time;
 * calls that arrive while a fetch runs are counted and collapsed into one follow-up getMessage
 * once it finishes. processRequest posts the request, parses the JSON reply, queues the messages
 * grouped by module type, acknowledges the highest serial and asks rkCloudHttpKit for more when
 * the server reports pending messages. getMessagePow, exposed as a power of two through
 * getCountOfGetMessage, grows after runs of successes and shrinks or retries after failures.
 */
package com.calvodor.sdkbase.impl;

import android.content.Context;

import com.calvodor.android.http.CommonHttpParams;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.HttpUtil;
import com.calvodor.sdkbase.util.WakeLockPhone;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetMessage {

	private String TAG = getClass().getSimpleName();
	
	private static GetMessage mRKCLoudGetMessage = null;
	
	private static final int CORE_POOL_SIZE = 1;
	
	/**
	 * Upper bound for getMessagePow; 8 gives getCountOfGetMessage() = 256.
	 */
	private static final int MAX_GETMESSAGE_POW = 8;
	/**
	 * Number of plain retries allowed once getMessagePow has fallen to 0, before all counters are
	 * reset.
	 */
	private static final int MAX_RETRYCOUNT = 3;

	private WakeLockPhone wakeLock;
	private DispatchMessageThread mDispatchMessageThread;
	
	/**
	 * Carries batches from parseMessage on the fetch thread to DispatchMessageThread; each map is
	 * one batch keyed by module type.
	 */
	private final LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>> messageQueue = new LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>>();

	private Context mContext;

	/**
	 * Starts at the maximum, so the first failure drops it straight to 0 rather than stepping
	 * down.
	 */
	private int getMessagePow = MAX_GETMESSAGE_POW;
	private int getMessageSucessCount = 0;
	private int retryCount = 0;
	
	private boolean isRunning = false;
	private synchronized boolean isRunning() {
		return isRunning;
	}
	
	private synchronized void setRunning(boolean running) {
		isRunning = running;
	}
	
	/**
	 * Counts execute calls. The fetch thread zeroes it before sending, so a nonzero value
	 * afterwards means more requests arrived during the fetch.
	 */
	private AtomicInteger getMessageCount = new AtomicInteger(0);
	
	private GetMessage(Context context) {
		mContext = context;
		wakeLock = new WakeLockPhone(mContext);
		// The dispatch thread runs for the life of the instance, independent of the short-lived
		// fetch threads.
		mDispatchMessageThread = new DispatchMessageThread();
		mDispatchMessageThread.start();
	}

	/**
	 * Only the context of the first call is kept, and creating the instance also starts the
	 * dispatch thread.
	 */
	public static GetMessage getInstance(Context context) {
		if (mRKCLoudGetMessage == null) {
			mRKCLoudGetMessage = new GetMessage(context);
		}
		return mRKCLoudGetMessage;
	}

	/**
	 * Example: pow 8 gives 256, pow 0 gives 1.
	 */
	public int getCountOfGetMessage() {
		
		return (int) Math.pow(2, getMessagePow);
	}
	
	public synchronized void execute(Request request)
	{
		// The count is raised before the running check, so a call made while a fetch is active is
		// still seen by that fetch's follow-up check.
		getMessageCount.incrementAndGet();
		
		if (!isRunning())
		{
			setRunning(true);
			Thread getMessageThread = new Thread(new DoRquestThread(request));
			getMessageThread.setName("fetch_message_thread");
			getMessageThread.start();
		} 
	}
	
	/**
	 * Body of the fetch thread; a new one is started only while the running flag is clear.
	 */
	class DoRquestThread implements Runnable
	{
		private Request request;
		public DoRquestThread(Request request) 
		{
			this.request = request;
		}
		
		public void run() 
		{
			// A null request or host clears the running flag so the next execute can start a new
			// thread.
			if (request == null) 
			{
				RKCloudLog.w(TAG, "getMessage request is null.");
				setRunning(false);
				return;
			}
			if (request.host == null)
			{
				RKCloudLog.w(TAG, "getMessage request.host is null.");
				setRunning(false);
				return;
			}
			RKCloudLog.d("DoRquestThread", String.format("start new DoRquestThread url=%s", request.host.getHostName() + request.url));
			// The wake lock is held for the whole fetch and released in the finally block, even if
			// processing throws.
			wakeLock.wake();
			try
			{
				getMessageCount.set(0);
				processRequest(request);
				// Running is cleared before the count is checked, so any execute call from here on
				// starts a new thread.
				setRunning(false);
				
				if (getMessageCount.get()>0) 
				{
					if (RKCloudImpl.rkCloudHttpKit != null)
					{
						RKCloudImpl.rkCloudHttpKit.getMessage();
					}
				}
			} finally
			{
				wakeLock.release();
			}
		}
	}
	
	private class DispatchMessageThread extends Thread {
		DispatchMessageThread() {
			super("DispatchMessageThread");
		}

		@Override
		public void run() {
			super.run();
			try {

				// Loops until interrupted; an interrupt while polling ends the thread through the
				// catch. Entries whose module type has no registered callback are dropped.
				while (!isInterrupted()) {
					HashMap<Integer, ArrayList<String>> message = messageQueue
							.poll(1000 * 5, TimeUnit.SECONDS);
					if (message != null) {
						RKCloudLog.d(TAG, "have new message to dispatch");
						Iterator<Map.Entry<Integer, ArrayList<String>>> iter = message
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, ArrayList<String>> entry = iter
									.next();
							int key = entry.getKey();
							ArrayList<String> value = entry.getValue();

							HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = RKCloudImpl.getMessageCallBacks();
							if (messageCallBacks.get(key) != null) {
								messageCallBacks.get(key).onMessageReceive(value);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				RKCloudLog.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * 请求网络，处理请求结果
	 * 
	 * @param req 请求实体对象
	 */
	private void processRequest(Request req) 
	{
			Result result = new Result(req.type);
			HttpResponse httpResp = null;
			try 
			{
				RKCloudLog.d(TAG, req.url + "/" + "Host="+ req.host.toHostString());
				// Only POST requests are sent; for any other method the freshly built Result is
				// passed on unchanged.
				if (req.method == Request.Method.POST) 
				{
					HttpPost httpPost = new HttpPost(req.url);

					HttpParams httpParameters = CommonHttpParams.getInstance().getHttpParams();
					// Read timeout of 15 s and connect timeout of 10 s, applied to the parameter
					// object obtained from CommonHttpParams.
					HttpConnectionParams.setSoTimeout(httpParameters, 15000);
					HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
					httpPost.setParams(httpParameters);

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					String value;
					for (String key : req.params.keySet()) {
						value = req.params.get(key);
						RKCloudLog.d(TAG, req.url + "/" + key + ":" + value);
						params.add(new BasicNameValuePair(key, value));
					}

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
					httpPost.setEntity(entity);
					httpResp = HttpUtil.getHttpClient(15).execute(req.host,httpPost);
					RKCloudLog.d(TAG, "httpResp.getStatusLine=" + httpResp.getStatusLine());
					result = processHttpResponse(req, httpResp);
				}
			} catch (ClientProtocolException e) {
				// Result codes set here: 1 for I/O and unexpected errors, 2 for protocol and
				// number-format errors; processHttpResponse adds 3 and 4.
				RKCloudLog.w(TAG, "ClientProtocolException -- info=" + e.toString());
				result.setResultCode(2);
			} catch (IOException e) {
				RKCloudLog.w(TAG, "IOException -- info=" + e.toString());
				RKCloudLog.w(TAG, String.format("API = %s", req.url));
				result.setResultCode(1);
			} 
			catch (NumberFormatException e) 
			{
				RKCloudLog.w(TAG, "NumberFormatException -- info=" + e.toString());
				result.setResultCode(2);
			} 
			catch (Exception e) 
			{
				RKCloudLog.w(TAG, "Exception -- info=" + e.toString());
				result.setResultCode(1);
			} 
			finally {
				// The entity is closed whether the response was read successfully or an exception
				// was thrown.
				if (httpResp != null) {
					RKCloudLog.d(TAG, "close http entity");
					HttpUtil.closeHttpEntity(httpResp.getEntity());
				}
			}
			
			// Request fields are copied so the result can be matched back to its request.
			result.requesterId = req.requesterId;
			result.arg0 = req.arg0;
			result.arg1 = req.arg1;
			result.obj = req.obj;
			// An invalid session or banned user is reported to RKCloudImpl before any retry
			// handling runs.
			if (result.getResultCode() == ResponseCode.INVALID_SESSION || result.getResultCode() == ResponseCode.BANNED_USER)
			{
				RKCloudImpl.httpResponseOnAccountAbnormal(result.getResultCode());
			}
			
			// All success and backoff handling below is skipped when rkCloudHttpKit is null.
			if (RKCloudImpl.rkCloudHttpKit != null) 
			{
				// 获取离线消息成功
				if (result.getResultCode() == 0) 
				{
					RKCloudLog.d(TAG, "get message sucess, reason=" + result.getResultCode());
					retryCount = 0;
					getMessageSucessCount++;
					// The count must exceed 3, so the fourth consecutive success raises
					// getMessagePow by one, e.g. 0 to 1, doubling getCountOfGetMessage from 1 to
					// 2.
					if (getMessageSucessCount > 3) 
					{
						getMessageSucessCount = 0;
						if (getMessagePow < MAX_GETMESSAGE_POW) 
						{
							getMessagePow++;
						}

						RKCloudLog.d(TAG, "get message messageRows=" + getMessagePow);
					}

					try {
						// Expected body: {"result":{"msg":[...],"hasmsg":n}}. msg may be absent,
						// but a missing result or hasmsg throws JSONException, which resets the
						// success streak.
						JSONObject jsonObject = new JSONObject(result.getJsonResult());
						JSONObject messageJson = jsonObject.getJSONObject("result");
						JSONArray messages = messageJson.optJSONArray("msg");
						int hasNewMsg = messageJson.getInt("hasmsg");
						
						if (messages != null && messages.length() > 0) 
						{
							int length = messages.length();
							RKCloudLog.d(TAG, "get message sucess, message count=" + length);
							List<JSONObject> list = new ArrayList<JSONObject>(length);
							for (int i = 0; i < length; i++) 
							{
								list.add(messages.getJSONObject(i));
							}
							long maxSerial = parseMessage(list);
							RKCloudLog.d(TAG, "maxSerial = " + maxSerial);
						} else {
							RKCloudLog.d(TAG, "get message sucess, but get no message.");
						}
						
						// 获取离线消息成功后，继续获取离线消息。判断服务器是否有新的消息，有新的消息，则继续获取离线消息
						if (hasNewMsg > 0) 
						{
							RKCloudImpl.rkCloudHttpKit.getMessage();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						getMessageSucessCount = 0;
					}
				} 
				else 
				{
					// Any non-zero code breaks the success streak.
					getMessageSucessCount = 0;
				}
				
				// 获取离线消息失败，修改消息条数
				if (result.getResultCode() == 2 || result.getResultCode() == 1 || result.getResultCode() == 3) 
				{
					// Code 4 (HTTP 404) is not in this list, so it neither retries nor changes
					// getMessagePow.
					RKCloudLog.d(TAG, "get message fail, reason=" + result.getResultCode());
					// From the maximum, pow drops straight to 0; from 1..7 it steps down by one;
					// at 0, up to MAX_RETRYCOUNT plain retries are made, after which all counters
					// reset and no request is issued. Example: pow 8 fails, becomes 0 and retries;
					// pow 3 fails, becomes 2 and retries.
					if (getMessagePow == MAX_GETMESSAGE_POW) {
						getMessagePow = 0;
						RKCloudLog.d(TAG, "getMessagePow = " + getMessagePow);
						RKCloudImpl.rkCloudHttpKit.getMessage();
					} else if (getMessagePow != 0) {
						getMessagePow--;
						RKCloudLog.d(TAG, "get message messageRows="+ getMessagePow);
						RKCloudImpl.rkCloudHttpKit.getMessage();
					} else {
						if (retryCount < MAX_RETRYCOUNT) {
							RKCloudLog.d(TAG, "get message retry times < " + MAX_RETRYCOUNT + " do retry get message.");
							retryCount++;
							RKCloudImpl.rkCloudHttpKit.getMessage();
						} else {
							RKCloudLog.d(TAG, "get message retry times > " + MAX_RETRYCOUNT + " reset all params.");
							retryCount = 0;
							getMessagePow = 0;
							getMessageSucessCount = 0;
						}
					}
				}

			}
	}

	/**
	 * Groups message JSON strings by their "ptype" value while tracking the largest "sl" serial. A
	 * message whose field lookup throws JSONException is skipped, though a serial read before a
	 * failing ptype still counts toward the maximum.
	 */
	private synchronized long parseMessage(List<JSONObject> messages) {
		long maxSerial = 0;
		long configMaxMessageId = RKCloudImpl.config.getLong(
				"key_max_message_id", 0);

		HashMap<Integer, ArrayList<String>> messageList = new HashMap<Integer, ArrayList<String>>();
		for (JSONObject message : messages) {
			try {
				long serial = Long
						.parseLong(message.getString("sl"));
				if (serial > maxSerial) {
					maxSerial = serial;
				}
				// 模块类型
				int modelType = Integer.parseInt(message
						.getString("ptype"));

				ArrayList<String> al = messageList.get(modelType);
				if (al == null) {
					al = new ArrayList<String>();
					messageList.put(modelType, al);
				}
				al.add(message.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only a non-empty batch is queued for DispatchMessageThread.
		if (messageList.size() > 0) {
			RKCloudLog.d(TAG, "have new message to add queue");
			messageQueue.add(messageList);
		}

		// The stored id only moves upward, yet the ack is sent for the batch maximum even when it
		// is not above the stored id; with no valid serial (0), nothing is acknowledged.
		if (0 != maxSerial) {
			if (configMaxMessageId < maxSerial) {
				RKCloudLog.d(TAG, "mMsgMaxSerialNum < maxSerial:" + "maxSerial=" + maxSerial);
				RKCloudImpl.config.put("key_max_message_id", maxSerial);
			}

			// 服务器应答完成后，发送应答指令
			RKCloudImpl.rkCloudHttpKit.ackMessage(maxSerial);
			RKCloudLog.d(TAG, "ackMessage serial=" + maxSerial);
		} else {
			RKCloudLog.d(TAG, "ackMessage serial= 0 ");
		}
		return maxSerial;
	}
	
	/**
	 * Maps the HTTP status to a result: 200 keeps the body as JSON text, or sets 3 if reading it
	 * fails; 404 sets 4; any other status sets 1.
	 */
	private Result processHttpResponse(Request req, HttpResponse httpResp) 
	{
		Result result = new Result(req.type);
		String jsonContent = null;
		int retCode = httpResp.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == retCode) {
			try {
				jsonContent = EntityUtils.toString(httpResp.getEntity(), HTTP.UTF_8);
				RKCloudLog.i(TAG, req.url + " : " + jsonContent);
				// 设置json字符
				result.setJsonResult(jsonContent);

			} catch (UnsupportedEncodingException e) {
				RKCloudLog.e(TAG, "processHttpResponse -- UnsupportedEncodingException info="
								+ e.getMessage(), e);
				result.setResultCode(3);
			} catch (IllegalStateException e) {
				RKCloudLog.e(TAG, "processHttpResponse -- IllegalStateException info="
								+ e.getMessage(), e);
				result.setResultCode(3);
			} catch (IOException e) {
				result.setResultCode(3);
				RKCloudLog.e(TAG, "processHttpResponse -- IOException info=" + e.getMessage(), e);
			}
		} 
		else if(HttpStatus.SC_NOT_FOUND == retCode)
		{
			result.setResultCode(4);
		}else {
			result.setResultCode(1);
		}
		RKCloudLog.d(TAG, String.format("%s/result=%s", result.type, result.getResultCode()));
		return result;
	}

	public void interuptAllRequest() {
	}
}
