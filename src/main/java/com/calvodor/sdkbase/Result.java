/*
 * Holds the outcome of an SDK HTTP request: the request type and requester, open argument, file,
 * map and object slots, and the raw JSON response. The result code is parsed from the JSON's
 * errcode field on first read, unless it has been set explicitly.
 */
package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {

	/** 请求者id */
	public String requesterId;

	/** 请求类型 */
	public int type;

	public String arg0 ;
	public String arg1 ;
	/**用于传递文件 */
	public File file ;
	/** 结果值 */
	public HashMap<String,String> values ;
	public Object obj;

	/**JSON返回码字段名*/
	private final static String ERROR_CODE = "errcode";
	
	private String jsonResult;
	private int resultCode = -1;

	public String getJsonResult() {
		return jsonResult;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setJsonResult(String jsonResult) {
		this.jsonResult = jsonResult;
	}
	public int getResultCode() {
		// A negative value means not yet known. A body that cannot be parsed, or has no errcode,
		// is cached as 9998, while e.g. {"errcode":0} yields 0.
		if (resultCode < 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonResult);
				resultCode  = jsonObject.getInt(ERROR_CODE);
			} catch (JSONException e) {
				e.printStackTrace();
				// 返回内容无法解析
				resultCode = 9998;
			}
		}
		return resultCode;
	}

	/** <br>构造函数<br>
	 * @param type 请求类型
	 * */
	public Result(int type) {
		super();
		this.type = type;
	}
    public int getType() {
        return type;
    }
}
