/*
 * Builds the SDK's HTTP requests and hands them to a shared HttpKit. Each public call fills a
 * Request with a request type, a host, an API path, form parameters and the HttpCallback that will
 * get the result. It then passes the Request to execute, getMessageExecute or directRequest.
 * Profile requests go to rootHost and report to BaseHttpManager, while message requests go to
 * apiHost and mostly report to BaseMessageManager. The first getInstance call reads
 * RKCloudImpl.context and RKCloudImpl.rootHost, so both must be set before it.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloudBaseErrorCode;
import com.calvodor.sdkbase.RKCloudErrorCode;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.BaseHttpRequestApi;
import com.calvodor.sdkbase.impl.BaseHttpRequestType;
import com.calvodor.sdkbase.impl.BaseMessageManager;
import com.calvodor.sdkbase.impl.GetMessage;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.util.HashMap;

import org.apache.http.HttpHost;

public class RKCloudHttpKit {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Default server used when RKCloudImpl.rootHost is empty; requests to it use https on port
	 * 443.
	 */
	private static final String HOST_URL = "apicx.calvodor.com";
	private static final int HOST_PORT = 443;

	private Context mContext;


	/**
	 * 类描述：返回服务器地址
	 * 
	 * @return 服务器域名和端口
	 */
	public HttpHost getApiHost() {
		return apiHost;
	}

	private HttpHost rootHost = null;
	/**
	 * apiHost starts as the same object as rootHost and changes only together with it, in
	 * setRootHost.
	 */
	private HttpHost apiHost;
	
	private static RKCloudHttpKit mInstance;
	private static HttpKit mKit = null;

	private RKCloudHttpKit() {
		mKit = HttpKit.getInstance(RKCloudImpl.context);
		mContext = RKCloudImpl.context;
		      
		// A configured root host takes precedence, together with RKCloudImpl.rootPort; otherwise
		// the built-in host and port 443 are used.
		if (!TextUtils.isEmpty(RKCloudImpl.rootHost)) {
			rootHost = new HttpHost(RKCloudImpl.rootHost,
					RKCloudImpl.rootPort, "https");
		} else {
			rootHost = new HttpHost(HOST_URL, HOST_PORT, "https");
		}
		
		this.apiHost = rootHost;
	}

	public static RKCloudHttpKit getInstance() {
		if (mInstance == null) {
			mInstance = new RKCloudHttpKit();
		}
		return mInstance;
	}

	/**
	 * 类描述：保留接口，不做任何处理
	 */
	public void setApiHost(String host) {
	}

	public void getMyProfile(String deviceId, String name, String pwd,
			String pkgName, String os, String osV, String sdkV, String mf,
			String md, String cap) {
		// Profile lookup: the posted params carry the device key, the credentials and a device
		// description, and the response goes to BaseHttpManager, which forwards it to its
		// CallBack.
		Request request = new Request(
				BaseHttpRequestType.BASE_GET_PROFILE, rootHost,
				BaseHttpRequestApi.GET_PROFILE_PATH);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", deviceId);
		params.put("username", name);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgName);
		params.put("os", os);
		params.put("osv", osV);
		params.put("sdkver", sdkV);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);
		// obj travels with the request apart from params and holds only the user name and
		// password.
		HashMap<String, String> obj = new HashMap<String, String>();
		obj.put("userName", name);
		obj.put("pwd", pwd);
		request.obj = obj;
		request.params = params;
		request.mHttpCallback = BaseHttpManager.getInstance();
		mKit.execute(request);
	}

	/**
	 * 类描述：更新用户profile
	 * 
	 * @param session
	 *            用户的ss
	 * @param did
	 *            终端ID
	 * @param name
	 *            用户名
	 * @param pwd
	 *            用户登录密码
	 * @param pkgName
	 *            应用包名
	 * @param os
	 *            操作系统
	 * @param osV
	 *            操作系统的版本
	 * @param sdkV
	 *            SDK 版本号
	 * @param mf
	 *            设备的制造商
	 * @param md
	 *            设备的型号
	 * @param cap
	 *            cap参数
	 * @param mid
	 *            登陆终端id
	 */
	public void updateMyProfile(String session, String did, String name,
			String pwd, String pkgName, String os, String osV, String sdkV,
			String mf, String md, String cap, String mid) {
		// Uses the same API path as getMyProfile but a different request type, and adds the
		// session as ss.
		Request request = new Request(
				BaseHttpRequestType.BASE_UPDATE_PROFILE, rootHost,
				BaseHttpRequestApi.GET_PROFILE_PATH);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ss", session);
		params.put("key", did);
		params.put("username", name);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgName);
		params.put("os", os);
		params.put("osv", osV);
		params.put("sdkver", sdkV);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);
		HashMap<String, String> obj = new HashMap<String, String>();
		// mid is sent, and copied into obj, only when non-empty, so a null or empty mid leaves
		// both maps without that key.
		if (!TextUtils.isEmpty(mid)){
			params.put("mid", mid);
			obj.put("mid", mid);
		}
		obj.put("userName", name);
		obj.put("pwd", pwd);
		request.obj = obj;
		request.params = params;
		request.mHttpCallback = BaseHttpManager.getInstance();
        mKit.execute(request);
	}

	public void sendUserDefinedMsg(String destAccount, String content, String serverKey,
			final RKCloudImpl.RKCloudSendUserMsgCallBack callBack) {
		Request req = new Request(
	    		BaseHttpRequestType.BASE_SEND_USER_MESSAGE, this.getApiHost(),
				BaseHttpRequestApi.SEND_USER_MESSAGE);
		
		req.params = new HashMap<String, String>();
		req.params.put("username", RKCloudImpl.getUserName());
		req.params.put("dst", destAccount);
		req.params.put("key", serverKey);
		req.params.put("content", content);
		
		// The anonymous callback turns the result code into the caller's success or error-code
		// callback and forwards progress; a null callBack is tolerated in both paths.
		req.mHttpCallback = new HttpCallback() {
            @Override
            public void onThreadResponse(Result result) {
	            if (result.getResultCode() == ResponseCode.OK) {
		            if(callBack != null) callBack.onSuccess(null);
	            } else {
		            // An auth failure of the server key becomes BASE_CLOUD_KEY_AUTH_FAIL; any
		            // other non-OK code, SEND_USERMSG_FIALED or an unlisted one, ends as
		            // RK_NOT_NETWORK.
		            int errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
		            switch (result.getResultCode()) {
		            	case ResponseCode.AUTH_SERVERKEY_ERROR:
		            		 errorCode = RKCloudBaseErrorCode.BASE_CLOUD_KEY_AUTH_FAIL;
		            		 break;
		            	case ResponseCode.SEND_USERMSG_FIALED:
		            		 errorCode = RKCloudErrorCode.RK_NOT_NETWORK;
		            		 break;
		            	default:
		            		break;
		            }
		            if(callBack != null) callBack.onFailed(errorCode);
	            }
            }
			
			@Override
			public void onThreadProgress(Progress progress) {
				if(callBack != null) callBack.onThreadProgress(progress);
			}
        };

        mKit.execute(req);
	}

	/**
	 * 类描述：确认收到消息
	 */

	public void ackMessage(long sl) {
		// Sends the serial number sl together with the current session; the reply goes to
		// BaseMessageManager.
		Request req = new Request(
	    		BaseHttpRequestType.BASE_ACK_MESSAGE, this.getApiHost(),
				BaseHttpRequestApi.ACK_MESSAGE);
		req.params = new HashMap<String, String>();
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("sl", String.valueOf(sl));
		req.mHttpCallback = BaseMessageManager.getInstance();

        mKit.execute(req);
	}



	/**
	 * 类描述：获取消息
	 */
	
	public void getMessage() {
		// Logs a warning and returns without sending when no config exists or no host is set.
		if (RKCloudImpl.config == null) {
			RKCloudLog.w(TAG, "getMessage do nothing, because config was null.");
			return;
		}

		HttpHost httpHost = this.getApiHost();
		if (httpHost == null) {
			RKCloudLog.w(TAG, "getMessage do nothing, because apiHost was null.");
			return;
		}

		// sl is the highest message serial stored in config, or 0 if none, and l is the number to
		// fetch; with a stored 120 and a count of 20, the request carries sl=120 and l=20.
		long maxSerialNum = RKCloudImpl.config.getLong("key_max_message_id", 0L);
		
		int messageCount = GetMessage.getInstance(mContext).getCountOfGetMessage();

		Request req = new Request(
	    		BaseHttpRequestType.BASE_GET_MESSAGE, this.getApiHost(),
				BaseHttpRequestApi.GET_MESSAGE);
		req.params = new HashMap<String, String>();
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("sl", String.valueOf(maxSerialNum));
		req.params.put("l", String.valueOf(messageCount));
		// The fixed requester id and the MESSAGE type mark this as the fetch request, and it goes
		// through getMessageExecute instead of execute.
		req.requesterId = "RKCLOUD_GET_MESSAGE";
		req.requestType = Request.RequestType.MESSAGE;
		req.mHttpCallback = BaseMessageManager.getInstance();

        mKit.getMessageExecute(req);
	}


	/**
	 * 类描述：推送消息
	 */
	private void pushMessage(String dst, String type, int messageType,
			String message, HttpCallback callBack) {
		if (RKCloudImpl.config == null) {
			return;
		}
        Request req = new Request(
	    		BaseHttpRequestType.BASE_PUSH_MESSAGE, this.getApiHost(),
				BaseHttpRequestApi.PUSH_MESSAGE);
		req.params = new HashMap<String, String>();
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("dst", dst);
		req.params.put("msg", message);
		req.params.put("type", type);
		// messageType is sent as its decimal string in ptype; with no callBack given, the result
		// goes to BaseMessageManager.
		req.params.put("ptype", messageType+"");
		req.mHttpCallback = callBack != null ? callBack : BaseMessageManager
				.getInstance();

        mKit.execute(req);
	}
	
	/**
	 * 类描述：清除所有HTTP请求
	 */

	public void destroyClient() {
		mKit.clearHttpRequest();
	}

	public void realRequest(Request req, int messageType) {
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}
		// ss and ptype are always written, replacing any values the caller put under those keys.
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("ptype", String.valueOf(messageType));
        mKit.execute(req);
	}

	public Result directChatRequest(Request req, int messageType) {
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("ptype", String.valueOf(messageType));
		// Same parameter setup as realRequest, but the Result of directRequest is returned to the
		// caller.
		return mKit.directRequest(req);
	}
	
	public void abortHttpRequest(String rid) {
		mKit.abortHttpRequest(rid);
	}

	/**
	 * 设置服务器地址
	 */
	public void setRootHost(String server, int port) {
		// Both hosts point at the new server, so profile and message requests built after this
		// call use it.
		rootHost = new HttpHost(server, port, "https");
		apiHost = rootHost;
	}
}
