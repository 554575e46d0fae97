package com.calvodor.sdkbase.http;

import com.calvodor.android.http.CommonHttpParams;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/** HTTP helpers shared by SynRequest and GetMessage. */
public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();

	/** A client whose reads time out after the given seconds; connecting times out after 10 s. */
	public static DefaultHttpClient getHttpClient(int timeoutSeconds) {
		HttpParams params = CommonHttpParams.getInstance().getHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, timeoutSeconds * 1000);
		return new DefaultHttpClient(params);
	}

	public static void closeHttpEntity(HttpEntity entity) {
		if (entity == null) {
			return;
		}
		try {
			entity.consumeContent();
		} catch (IOException e) {
			RKCloudLog.w(TAG, "closeHttpEntity--info=" + e.getMessage());
		}
	}

	/**
	 * Reads a 200 answer into a Result, whose code then comes from the body's errcode. A FILE
	 * request whose answer is not JSON gets the body stored at its filePath, in Result.file.
	 */
	static Result process(Request req, HttpResponse httpResp) throws IOException {
		Result result = new Result(req.type);
		HttpEntity entity = httpResp.getEntity();
		Header type = entity.getContentType();
		if (req.requestType == Request.RequestType.FILE && type != null && !type.getValue().contains("json")) {
			File file = new File(req.filePath);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				entity.writeTo(out);
			}
			result.file = file;
			result.setResultCode(0);
			return result;
		}
		result.setJsonResult(EntityUtils.toString(entity, "UTF-8"));
		return result;
	}
}
