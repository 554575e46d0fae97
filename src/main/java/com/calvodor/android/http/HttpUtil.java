/*
 * Executes one HTTP request synchronously with a fresh Apache client. The status and body go into
 * a Result that also carries the request's extraData, type and requesterId back to the caller.
 */
package com.calvodor.android.http;

import com.calvodor.android.lps.util.RKCloudLog;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/** Runs one Request on the caller's thread. */
public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();

	/**
	 * The Result carries the HTTP status and the body; without an answer the status stays -1.
	 */
	public static Result processRequest(Request request) {
		Result result = new Result(request.extraData, request.type, request.requesterId);
		HttpParams httpParams = CommonHttpParams.getInstance().getHttpParams();
		// Ten seconds to connect and thirty seconds of silence per read; passing either limit
		// throws, which ends in the catch below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		HttpResponse httpResp = null;
		try {
			if (Request.Method.GET == request.method) {
				HttpRequestBase get = new HttpGet(request.url);
				httpResp = client.execute(get);
			} else {
				HttpPost post = new HttpPost(request.url);
				// POST sends params as a UTF-8 form body to request.host; GET uses only the url,
				// so params are not sent there.
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				for (String key : request.params.keySet()) {
					list.add(new BasicNameValuePair(key, request.params.get(key)));
				}
				post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
				httpResp = client.execute(request.host, post);
			}
			result.setHttpCode(httpResp.getStatusLine().getStatusCode());
			// The status is stored before the body is read, so a body that fails to read keeps the
			// real status but has no JSON.
			result.setJsonResult(EntityUtils.toString(httpResp.getEntity(), "UTF-8"));
		} catch (Exception e) {
			RKCloudLog.w(TAG, "processRequest--" + request.url + " failed", e);
		} finally {
			// Each call builds its own client, so its connections are shut down here on every
			// path.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
