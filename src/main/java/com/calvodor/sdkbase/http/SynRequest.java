/*
 * Queues HTTP requests and runs them on a pool of three worker threads, returning each result
 * through the request's own callback. execute puts a request on workQueue unless its id is already
 * queued or in flight. One dispatcher thread polls that queue and hands each request to the pool,
 * where DoRquestThread holds a wake lock around processRequest. doHttpRequest builds a GET or
 * POST, registers it in requestList so abortRequest can abort it by id, and maps the response or
 * exception to a result code. directRequest runs the same path on the caller's thread without
 * queuing, and returns the result.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.android.http.CommonHttpParams;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.ResponseCode;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.util.WakeLockPhone;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** 同步请求类 */
final class SynRequest {
	private static final String TAG = "SynRequest";
	
    /**
     * Created lazily by getInstance, so the Context passed on the first call is the one kept for
     * the life of the process.
     */
    private static SynRequest mSynRequest = null;
	private final static int CORE_POOL_SIZE = 3; // 核心线程数
	/**
	 * Holds requests that are waiting for the dispatcher. checkRequestExists and
	 * removeMoreGetMessageRequest walk it with an iterator.
	 */
	private final LinkedBlockingQueue<Request> workQueue = new LinkedBlockingQueue<Request>();// 阻塞队列，队列中的数据为该sdk的所有请求数据，包括http下载，http上传，消息获取 
	
	private Context mContext;
	private SendRequestThread mDispatichRequestThread;
    private WakeLockPhone mWakeLock;
    /**
     * Only GET requests use this shared client. Each POST asks HttpUtil for a client of its own.
     */
    private DefaultHttpClient mClient = null;
	/**
	 * A fixed pool: work beyond three threads waits inside the executor.
	 */
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(CORE_POOL_SIZE);
	
	/**
	 * Maps a requester id to the HTTP request currently executing. An entry exists only between
	 * addRequest and removeRequest inside doHttpRequest, or until abortRequest removes it.
	 */
	private HashMap<String, HttpRequestBase> requestList = new HashMap<String, HttpRequestBase>();

	/**
	 * 获得同步请求对象
	 * @param context
	 * @return
	 */
	public static SynRequest getInstance(Context context) {
		// Later calls return the existing object and ignore their context argument.
		if (mSynRequest == null) {
			mSynRequest = new SynRequest(context);
		}
		
		return mSynRequest;
	}
	
	private SynRequest(Context context) {
		mContext = context;
		
		// 请求唤醒锁
		mWakeLock = new WakeLockPhone(mContext);
		
		// 默认30秒超时
		mClient = HttpUtil.getHttpClient(30);
		
		//分发请求线程
		mDispatichRequestThread = new SendRequestThread();
		// The dispatcher starts here, so requests passed to execute are picked up without any
		// further call.
		mDispatichRequestThread.start();
	}
	
	/**
	 * 取消http请求
	 * @param requestId
	 */
	public synchronized void abortRequest(String requestId) {
        // Removing the entry first means the later removeRequest in doHttpRequest finds nothing.
        // If the aborted request's execute call then throws, the catch branches in doHttpRequest
        // turn it into a result code.
        HttpRequestBase htb = requestList.remove(requestId);
        RKCloudLog.d(TAG, "abortRequest--requestId=" + requestId);
         if (htb != null && !htb.isAborted()) {
             RKCloudLog.d(TAG, "abortRequest--call htb.abort()");
             htb.abort();
         }
	}
	
	
	/**
	 * 删除请求
	 * @param requestId
	 */
	private synchronized void removeRequest(String requestId) {
	    if (requestId != null) {
            RKCloudLog.d(TAG, "removeRequest--requestId=" + requestId);
	        requestList.remove(requestId);
	    }
	}
	
	/**
	 * 添加正在执行的请求
	 * @param requestId
	 * @param hb
	 */
	private synchronized void addRequest(String requestId, HttpRequestBase hb) {
	    if (requestId != null && hb != null) {
            RKCloudLog.d(TAG, "addRequest--requestId=" + requestId);
	        requestList.put(requestId, hb);
	    }
	}
	
	
	/** 
	 * 执行请求
	 * @param req 具体请求对象
	 */
	public synchronized void execute(Request req) {
	    RKCloudLog.d(TAG, "execute--begin ");
        RKCloudLog.d(TAG, String.format("execute--requestBufferSize=%s, requestId=%s", workQueue.size(), req.requesterId));
			
		try {
		    
            // 检查请求是否已经在缓冲栈中或者已经在请求队列中（如果存在，则忽略本次请求）
			if(checkRequestExists(req.requesterId) || requestList.containsKey(req.requesterId)) {
                RKCloudLog.w(TAG, "execute--request has been exist, so ignore this request.");
			    
			    return;
			}
			
			// The queue is created without a capacity, so put does not wait for space. An
			// interrupt is only logged, and the request is dropped.
			workQueue.put(req);
		} catch (InterruptedException e) {
			RKCloudLog.w(TAG, String.format("execute--exception info--thread id:%s, thread running:%s, thread state:%s"
			        ,mDispatichRequestThread.getId(), mDispatichRequestThread.isAlive(), mDispatichRequestThread.getState()));
			
			RKCloudLog.w(TAG, "thread id = " + mDispatichRequestThread.getId());
		}
	}
	
	/**
	 * Pool task that runs one request and keeps the phone awake for its whole duration.
	 */
	class DoRquestThread implements Runnable {
        private Request request;
        
        public DoRquestThread(Request req) {
            this.request = req;
        }
        
        @Override
        public void run() {
            RKCloudLog.d(TAG, String.format("DoRquestThread--run--start new DoRquestThread url=%s", request.host.getHostName()+request.url));
            
            // The release in finally runs even if processRequest throws, for example when the
            // callback is null.
            mWakeLock.wake();
            try {
                processRequest(request);
            } finally {
                mWakeLock.release();
            }
            
        }
        
    }
	
	/**
	 * 请求分发线程
	 */
	private class SendRequestThread extends Thread {

		SendRequestThread() {
			super("SynHTTPRequestThread"); // 设置线程名称
		}

		@Override
		public void run() {
			// Thread was built without a Runnable, so this call returns at once; the loop below is
			// the real work.
			super.run();

			try {
				while (!isInterrupted()) {
				    // After 30 seconds with no work the poll returns null and the loop checks the
				    // interrupt flag again.
				    Request request = workQueue.poll(30, TimeUnit.SECONDS);
				    
				    if(request != null) {
				        if(request.requestType == Request.RequestType.MESSAGE) {
				            RKCloudLog.w(TAG, "SendRequestThread--run--remove more request,type=" + request.type);
				            // This matches on the numeric type field, not on requestType. Every
				            // queued request of the same type is discarded, so a burst of message
				            // fetches collapses into the one being submitted.
				            removeMoreGetMessageRequest(request.type);
				        }
				        
				        // 处理请求
				        mThreadPool.submit(new DoRquestThread(request));
				    }
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop and the thread, and nothing here starts a new one, so
				// queued requests would stay unprocessed.
				RKCloudLog.w(TAG, "SendRequestThread--run--exception info=" + e.getMessage());
			}
		}
		
	}
	
	/**
     * 如果当前请求为消息获取的请求，则将其他 的获取消息的请求删除（这是为了防止阻塞队列中有多个消息获取的请求）
	 * @param msgType
	 */
	private synchronized void removeMoreGetMessageRequest(int msgType) {
	    Iterator<Request> iterator = workQueue.iterator();
	    Request req;
	    while(iterator.hasNext()) {
	        req = iterator.next();
	        if(req != null && msgType == req.type) {
	            RKCloudLog.d(TAG, "removeMoreGetMessageRequest--remove more getMessage rquest.");
	            iterator.remove();
	        }
	    }
	}
	
	/**
     * 检查指定的请求是否已经存在
	 * @param requestId 请求id
	 * @return 存在，则返回true；否则，返回false
	 */
	private synchronized boolean checkRequestExists(String requestId) {
	    // Null or empty ids never match, so such requests always pass the duplicate check.
	    if (TextUtils.isEmpty(requestId)) {
	        return false;
	    }
	    
        Iterator<Request> iterator = workQueue.iterator();
        Request re;
	    while(iterator.hasNext()) {
	        re = iterator.next();
	        if (re != null && requestId.equals(re.requesterId)) {
	            return true;
            }
	    }
	    
	    return false;
	}
	
	/**
	 * 执行请求
	 * 
	 * @param req 请求对象
	 * @param result 请求结果对象
	 */
    private Result doHttpRequest(Request req, Result result) {
        // Declared outside the try so that the finally block can close the response entity even
        // after processing threw.
        HttpResponse httpResp = null;
        
        try {
            RKCloudLog.d(TAG, String.format("processRequest--url:%s%s", req.host.toHostString(), req.url));
            
            if (Request.Method.POST == req.method) {
                HttpPost post = new HttpPost(req.url);
                
                HttpParams httpParams = CommonHttpParams.getInstance().getHttpParams();
                // Read timeout is 30 seconds and connect timeout 10 seconds, applied to the params
                // object from CommonHttpParams before it is attached to the post.
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                post.setParams(httpParams);
                
                
                // With no files the params go out as a UTF-8 url-encoded form, in the map's
                // iteration order.
                if (req.files == null || req.files.size() == 0) {
                    ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
                    for (String key : req.params.keySet()) {
                        String value = req.params.get(key);
                        RKCloudLog.d(TAG, String.format("processRequest--%s/%s:%s", req.url, key, value));
    
                        list.add(new BasicNameValuePair(key, value));
                    }
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                    post.setEntity(entity);
                } else { // 文件上传请求
                    // Reset before the entity exists. The real total is assigned after every part
                    // is added, before any progress can be reported.
                    req.totalUploadFilesSize = 0;
                    
                    // 自定义多文件上传，用于回调上传文件的进度
                    BaseCustomMultipartEntity entity = new BaseCustomMultipartEntity(new UploadProgressListener() {
                        
                        @Override
                        public void progress(long bytes) {
                            if (req.mHttpCallback != null) {
                                // 计算进度值
                                int progressValue = (int)Math.floor(bytes * 100/req.totalUploadFilesSize);
                                // bytes * 100 is computed in long before dividing. For example,
                                // 512000 of 1024000 bytes gives floor(51200000 / 1024000) = 50.
                                // Anything above 100 is clamped.
                                progressValue = progressValue > 100 ? 100 : progressValue;
                                
                                // 若进度值有变动时，才会通知回调
                                if (progressValue != req.processValue) {
                                    // processValue remembers the last percent reported, so the
                                    // callback fires at most once per whole-percent step.
                                    req.processValue = progressValue;
                                    req.mHttpCallback.onThreadProgress(new Progress(req.type, req.requesterId, progressValue));
                                }
                            }
                        }
                    });
                    
                    for (String key : req.params.keySet()) {
                        String value = req.params.get(key);
                        RKCloudLog.d(TAG, String.format("processRequest--%s/%s:%s", req.url, key, value));
                        
                        StringBody strBody = new StringBody(value, Charset.forName("UTF-8"));
                        entity.addPart(key, strBody);
                    }
                    
                    for (String key : req.files.keySet()) {
                        File file = req.files.get(key);
                        FileBody fileBody = new FileBody(file);
                        
                        entity.addPart(key, fileBody);
                    }
                    
                    // 获取上传文件的长度
                    req.totalUploadFilesSize = entity.getContentLength();
                    // The total comes from the entity's content length after all string and file
                    // parts are added, so it covers the whole body, not file bytes alone.
                    RKCloudLog.d(TAG, String.format("processRequest--totalFileSize=%s", req.totalUploadFilesSize));
                    
                    post.setEntity(entity);
                }
                    
                // Registered before execute blocks, so abortRequest can reach it while the upload
                // or response is in progress.
                addRequest(req.requesterId, post);
                
                // 30秒超时
                httpResp = HttpUtil.getHttpClient(30).execute(req.host, post);
                RKCloudLog.d(TAG, "processRequest--httpResp.getStatusLine=" + httpResp.getStatusLine());
                
                // 处理请求结果
                result = processHttpResponse(req, httpResp);
            } else if (Request.Method.GET == req.method) {
                // GET sends only req.url to req.host. req.params and req.files are not used on
                // this branch.
                HttpGet get = new HttpGet(req.url);
                addRequest(req.requesterId, get);
                
                httpResp = mClient.execute(req.host, get);
                
                // 处理请求结果
                result = processHttpResponse(req, httpResp);
            }
        } catch (ClientProtocolException cpe) {
            // Protocol and number-format failures give code 2, and any other exception gives 1.
            // processHttpResponse uses 3 for a body that failed to parse, 4 for 404, 5 for 408 and
            // 1 for any other status. A method that is neither POST nor GET returns the result
            // passed in unchanged.
            RKCloudLog.e(TAG, "processRequest--ClientProtocolException info=" + cpe.getMessage(), cpe);
            result = new Result(req.type);
            result.setResultCode(2);
        } catch (NumberFormatException ne) {
            RKCloudLog.e(TAG, "processRequest--NumberFormatException info=" + ne.getMessage(), ne);
            result = new Result(req.type);
            result.setResultCode(2);
        } catch (Exception e1) {
            RKCloudLog.e(TAG, "processRequest--Exception info=" + e1.getMessage(), e1);
            result = new Result(req.type);
            result.setResultCode(1);
        } finally {
            if (httpResp != null) {
                RKCloudLog.d(TAG, "processRequest--close http entity");
                // Closing the entity in finally runs whether or not processing succeeded, as long
                // as a response arrived.
                HttpUtil.closeHttpEntity(httpResp.getEntity());
            }
        }
        
        // Clears the in-flight entry so a later execute with the same id is no longer rejected.
        // This is a no-op if abortRequest already removed it.
        removeRequest(req.requesterId);
        
        return result;
    }
    
    /**
     * 执行请求
     * 
     * @param req 请求对象
     */
    private void processRequest(Request req) {
        // This initial result is what comes back only when the method is neither POST nor GET.
        Result result = new Result(req.type);
        
        result = doHttpRequest(req, result);
        
        // A canceled request gets no callback and no account handling, even if the HTTP exchange
        // completed.
        if(req.isCanceled()) { // 请求被取消
            RKCloudLog.w(TAG, "processRequest--the request was canceled , url = " + req.url);
           
            return ;
        }
        
        // 封装请求id
        result.requesterId = req.requesterId;
        
        // 封装附加信息对象
        result.arg0 = req.arg0; 
        result.arg1 = req.arg1;
        result.obj = req.obj;
      
        // 账号异常时交由RKCloudImpl处理，否则回调请求结果
        if (result.getResultCode() != ResponseCode.INVALID_SESSION
            && result.getResultCode() != ResponseCode.BANNED_USER) {
            // The callback never receives INVALID_SESSION or BANNED_USER; those two codes go only
            // to RKCloudImpl.
            req.mHttpCallback.onThreadResponse(result);
        } else { // 账号异常
            RKCloudImpl.httpResponseOnAccountAbnormal(result.getResultCode());
        }
    }
    
    private Result processHttpResponse(Request req, HttpResponse httpResp) {
        Result result = new Result(req.type);
        // Only a 200 response is handed to HttpUtil.process. If that throws, code 3 is set on the
        // fresh result created above, because the assignment never happened.
        int retCode = httpResp.getStatusLine().getStatusCode();
        
        if (HttpStatus.SC_OK == retCode) {
            try {
                result = HttpUtil.process(req, httpResp);
            } catch (Exception e) {
                result.setResultCode(3); 
                RKCloudLog.w(TAG, "processHttpResponse -- Exception info=" + e.getMessage());
            }
            
        } else if (HttpStatus.SC_NOT_FOUND == retCode) {
            result.setResultCode(4);
        } else if (HttpStatus.SC_REQUEST_TIMEOUT == retCode) {
            result.setResultCode(5);
        } else {
            result.setResultCode(1);
        }
        
        RKCloudLog.d(TAG, String.format("processHttpResponse--%s/result recode=%s", result.type, result.getResultCode()));
        
        return result;
    }
    
    /**
     * 清空等待中的请求
     */
    public void interuptAllRequest() {
        // Only requests still waiting are dropped. Ones already in the pool keep running and still
        // call back; abortRequest is what stops an in-flight one by id.
        workQueue.clear();
    }

    /**
     * 直接请求(直接执行，不排队)
     * @param req 请求对象
     * @return
     */
    public Result directRequest(Request req) {
        // Runs on the caller's thread. It skips the queue, the duplicate check and the wake lock,
        // but doHttpRequest still registers it, so abortRequest works.
        Result result = new Result(req.type);
        
        result = doHttpRequest(req, result);
        
        if(req.isCanceled()) { // 请求被取消
            RKCloudLog.w(TAG, "processRequest--the request was canceled , url = " + req.url);
           
            // Returns null for a canceled request, so callers must handle a null result.
            return null;
        }
        
        if (result.getResultCode() == ResponseCode.INVALID_SESSION 
                || result.getResultCode() == ResponseCode.BANNED_USER) {
            // Unlike processRequest, an account-abnormal result is both reported to RKCloudImpl
            // and returned to the caller.
            RKCloudImpl.httpResponseOnAccountAbnormal(result.getResultCode());
        } 
        
        // 封装请求id
        result.requesterId = req.requesterId;
        
        // 封装附加信息对象
        result.arg0 = req.arg0; 
        result.arg1 = req.arg1;
        result.obj = req.obj;
        
        return result;
    }
}
