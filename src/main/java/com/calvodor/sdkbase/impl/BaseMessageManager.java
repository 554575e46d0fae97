/*
 * Routes incoming push strings from one shared instance. "NMN" notices are compared with ids
 * stored in config to decide whether to fetch offline messages through rkCloudHttpKit. Other
 * strings are parsed as comma-separated module messages and handed to the callback registered for
 * that module type. HTTP results arrive through onThreadResponse, which takes no action for any
 * type.
 */
package com.calvodor.sdkbase.impl;

import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseMessageManager implements HttpCallback
{
	private static final String TAG = BaseMessageManager.class.getSimpleName();
	private BaseMessageManager()
	{
		
	}
	
	private static final BaseMessageManager mInstance = new BaseMessageManager();
		
	
	public static BaseMessageManager getInstance() 
	{
		return mInstance;
	}
	
	/**
	 * Does nothing until config exists or when the string is empty.
	 */
	public void onReceivedMessage(String message) 
	{
		if (RKCloudImpl.config == null || TextUtils.isEmpty(message)) 
		{
			return;
		}
		RKCloudLog.d(TAG, String.format("onReceivedMessage--begin--message=%s", message));
		
		if (message.startsWith("NMN"))
		{	
			// An NMN notice has the form "NMN-<serial>"; its serial is checked against two stored
			// ids: the highest notice serial seen and the highest message serial already fetched.
			long maxMsgId = RKCloudImpl.config.getLong("key_max_message_id", 0);
			RKCloudLog.d(TAG, "onReceivedMessage--maxMsgId=" + maxMsgId);
			
			long maxLPSId = RKCloudImpl.config.getLong("key_max_lps_message_id", 0);
			RKCloudLog.d(TAG, "onReceivedMessage--maxLPSId=" + maxLPSId);
			
			// 截取出新消息序列号
			long number = Long.parseLong(message.split("-")[1]);
			RKCloudLog.d(TAG, "onReceivedMessage--Received NMN number= " + number);
			
			// Duplicate or older notices are dropped, so a repeated notice never triggers a second
			// fetch.
			if (number <= maxLPSId) 
			{
				RKCloudLog.d(TAG, "onReceivedMessage--new LPS id <= old LPS id, so ignore and return.");
				return;
			}
	
			RKCloudLog.d(TAG, "onReceivedMessage--new LPS id > old LPS id");
			RKCloudImpl.config.put("key_max_lps_message_id", number);
	
			// Example: with a stored message id of 100, notice 105 triggers getMessage; notice 98,
			// after a stored notice id of 95, is recorded but fetches nothing because 98 <= 100.
			if (number > maxMsgId) {
				RKCloudLog.d(TAG, "onReceivedMessage--new LPS id > old message id, so do get message");
				RKCloudImpl.rkCloudHttpKit.getMessage();
			} else {
				RKCloudLog.d(TAG, "onReceivedMessage--new LPS id <= old message id, so ignore");
			}
		} 
		else {
			// Other strings are read as "<moduleType>,<serial>,<payload>"; a missing comma or one
			// at position 0 ends processing.
			int firstCommaPosition = message.indexOf(",");
			if (firstCommaPosition <= 0) 
			{
				return;
			}
			
			// 获取模块类型
			int modelType = Integer.parseInt(message.substring(0,
					firstCommaPosition));
			// Module types outside the PPM..MULTIVOICE range are ignored.
			if (modelType < RKCloudModelType.PPM
					|| modelType > RKCloudModelType.MULTIVOICE) {
				return;
			}
			
			HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = RKCloudImpl.getMessageCallBacks();
			if (messageCallBacks.get(modelType) != null) {
				// 第二个参数表示消息序列号
				int secondCommaPosition = message.indexOf(",",
						firstCommaPosition + 1);
				if (secondCommaPosition <= 0) {
					return;
				}

				// Everything after the second comma, commas included, becomes the single payload:
				// for "T,120,a,b" the callback for T receives ["a,b"], and the serial 120 is not
				// used.
				ArrayList<String> lists = new ArrayList<String>();
				lists.add(message.substring(secondCommaPosition + 1));
				messageCallBacks.get(modelType).onMessageReceive(lists);
			}
		}
		RKCloudLog.d(TAG, "onReceivedMessage--end");
	}

	@Override
	public void onThreadProgress(Progress progress) 
	{

	}

	@Override
	public void onThreadResponse(Result result)
	{
		int type = result.type;
		switch (type) 
		{
		case BaseHttpRequestType.BASE_ACK_MESSAGE:
			break;
		default:
			break;
		}
	}
}
