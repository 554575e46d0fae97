/*
 * Holds the raw response body and codes for one request, and parses the body lazily as JSON. The
 * parsed object is cached in innerObj, which getJsonResult, getResultCode and getErrMsg all share.
 * The result code comes from the "errcode" field unless it was set explicitly, and read failures
 * map to NO_NETWORK. The lazy caching is unsynchronized.
 */
package com.calvodor.android.http;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理HTTP结果集
 *
 */
public class Result {
	private final static String ERROR_MSG = "errmsg";
	private final static String ERROR_CODE = "errcode";
	private String requesterId;
	private int type;
	private String jsonResult;
	/**
	 * -1 means "not known yet". Any negative value makes getResultCode try to read the code from
	 * the body.
	 */
	private int resultCode = -1;
	private int httpCode = -1;
	private JSONObject innerObj;
	
	//额外的数据
	private Map<String, Object> extraData = new HashMap<String, Object>();
	
	public JSONObject getJsonResult()
	{
		// A parse failure leaves innerObj null, so each later call tries to parse again.
		if (innerObj == null) {
			try {
				innerObj = new JSONObject(jsonResult);
			} catch (JSONException e) {
				e.printStackTrace();
				innerObj = null;
			}
		}
		
		return innerObj;
	}
	
	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}
	public void setHttpCode(int httpCode){
		this.httpCode = httpCode;
	}
	public int getHttpCode(){
		return httpCode;
	}
	
	public void setJsonResult(String result)
	{
		jsonResult = result;
	}
	
	public int getResultCode() {
		// A non-negative code set explicitly is returned as is. Otherwise errcode is read and
		// cached. A bad body, a null body or a missing field all yield NO_NETWORK (1), which is
		// then cached because it is non-negative.
		if (resultCode < 0) {
			try {
				if (innerObj == null) {
					innerObj = new JSONObject(jsonResult);
				}
				resultCode = innerObj.getInt(ERROR_CODE);
			}catch (Exception e) {
				e.printStackTrace();
				
				resultCode = RKServiceBaseApiResponseCode.NO_NETWORK;
			}
		}
		
		return resultCode;
	}
	
	public String getErrMsg() {
		String errMsg = "";
		// When the body is empty and nothing was parsed, the method returns a fixed message asking
		// the user to check the data connection.
		if (null == innerObj && TextUtils.isEmpty(jsonResult)) {
			errMsg = "无法连接网络，请检查您的数据网络连接";
			return errMsg;
		}
		
		try {
			if (innerObj == null) {
				innerObj = new JSONObject(jsonResult);
			}
			// A missing errmsg field gives "". If parsing fails, errMsg stays "" and resultCode is
			// overwritten with NO_NETWORK, even if it had been set earlier.
			errMsg = innerObj.optString(ERROR_MSG, "");
		} catch (Exception e) {
			e.printStackTrace();
			
			resultCode = RKServiceBaseApiResponseCode.NO_NETWORK;
		}
		
		return errMsg;
	}
	
	public Map<String, Object> getExtraData() {
		return extraData;
	}

	public String getRequesterId() {
		return requesterId;
	}

	public int getType() {
		return type;
	}

	/**
	 * The given map replaces the default empty one, so passing null makes getExtraData return
	 * null.
	 */
	public Result(Map<String, Object> extraData, int type, String requesterId) {
		super();
		this.extraData = extraData;
		this.type = type;
		this.requesterId = requesterId;
	}
}
