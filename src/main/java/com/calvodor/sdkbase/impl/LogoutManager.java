/*
 * Keeps a stored queue of logout requests and sends them to the server in the background, retrying
 * failures. logout() appends a request as JSON to the "key.logout.request" entry of a CommonConfig
 * store and wakes a handler on its own HandlerThread. That handler reads the queue, sends each
 * request over HTTPS, then rewrites the queue without the requests that succeeded or hit their
 * retry caps. Each read-modify-write of the stored queue holds the singleton's lock, because
 * logout(), clearCache() and the handler thread all touch it. init() must run before the handler
 * is used, and each public entry point calls it first.
 */
package com.calvodor.sdkbase.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.RequestTask;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.android.lps.util.NetWorkUtil;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.util.CommonConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager {
    private static final String TAG = LogoutManager.class.getSimpleName();
    /**
     * Created eagerly; the same object is the lock that guards the stored queue.
     */
    private static LogoutManager INSTANCE = new LogoutManager();

    public static LogoutManager getInstance() {
        return INSTANCE;
    }

    private LogoutManager() {
    }

    /**
     * Carries the context into the anonymous runnable that systemWakeUp starts.
     */
    private abstract class Task implements Runnable {
        final Context con;

        public Task(Context con) {
            this.con = con;
        }
    }

    /**
     * Triggers a pass over whatever requests are already stored, without adding one; when c is
     * null, the context saved by an earlier init is used.
     */
    public void systemWakeUp(Context c) {
        if (c == null && context == null) {
            return;
        }
        // init runs on a fresh thread, so first-time setup of the store and HandlerThread stays
        // off the caller's thread.
        new Thread(new Task(c == null ? context : c) {

            @Override
            public void run() {
                LogoutManager.this.init(this.con);
                LogoutManager.this.requestHandler
                        .sendEmptyMessage(LogoutManager.WHAT_DO_REQUEST);
            }
        }).start();
    }

    /**
     * These three fields are set together, once, by init.
     */
    private Context context;
    private RequestHandler requestHandler;
    private CommonConfig commconfig;

    /**
     * Caps on the per-request failure counts; process() uses them to decide when a failed request
     * is dropped.
     */
    private static final int MAX_IO_ERROR_CNT = 10000;
    private static final int MAX_SERVER_ERROR_CNT = 1000;

    private static final int WHAT_DO_REQUEST = 1;

    /**
     * Used only for the delayed retry, so hasMessages can tell whether a retry is already pending.
     */
    private static final int WHAT_RE_DO_REQUEST = 2;

    /**
     * Removes the whole stored queue, so no pending request is sent after this.
     */
    public void clearCache(Context c, String mid) {
        if (c == null && context == null) {
            return;
        }
        this.init(c);
        synchronized (INSTANCE) {
            this.commconfig.remove("key.logout.request");
        }
    }

    /**
     * In-memory form of one queued request; id is a random UUID and is the key that matches an
     * entry across separate reads of the store.
     */
    private class TockenRequest {
        private String id;
        private String host;
        private String tocken;
        private int port;
        private int ioErrorCnt;
        private int serverErrorCnt;
        /**
         * toJson does not write this field, so it lasts only for one process() pass; success is
         * recorded by leaving the request out of the rewritten queue.
         */
        private boolean sucess = false;
        private String session;

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("host", this.host);
            json.put("tocken", this.tocken);
            json.put("port", this.port);
            json.put("io_error_cnt", this.ioErrorCnt);
            json.put("server_error_cnt", this.serverErrorCnt);
            json.put("session", this.session);
            return json;
        }
    }

    /**
     * Queues a logout for the given server and token, then asks for an immediate send; the request
     * is stored before any send is attempted.
     */
    public void logout(Context c, String host, int port, String tocken, String session) {
        if (c == null && context == null) {
            return;
        }
        this.init(c);
        synchronized (INSTANCE) {
            JSONObject json = new JSONObject();
            try {
                // Counters start at zero; the random id lets process() find this entry again after
                // the network round trip.
                json.put("id", UUID.randomUUID().toString());
                json.put("host", host);
                json.put("tocken", tocken);
                json.put("port", port);
                json.put("io_error_cnt", 0);
                json.put("server_error_cnt", 0);
                json.put("session", session);
                // Reading, appending and writing all happen under the lock, so a concurrent
                // rewrite by the handler thread cannot lose this entry.
                JSONArray jsonArray = new JSONArray(commconfig.getString(
                        "key.logout.request", "[]"));
                jsonArray.put(json);
                commconfig.put("key.logout.request",
                        jsonArray.toString());
            } catch (JSONException e) {
                RKCloudLog.w(TAG, "logout data error", e);
                // On a JSON failure nothing is stored and no send is triggered.
                return;
            }
        }
        this.requestHandler
                .sendEmptyMessage(LogoutManager.WHAT_DO_REQUEST);
    }

    /**
     * One-time lazy setup, synchronized so two first calls cannot create two stores or threads. A
     * non-null commconfig marks it done, and later calls ignore c. c must be non-null on the first
     * call.
     */
    private synchronized void init(Context c) {
        if (this.commconfig == null) {
            this.context = c.getApplicationContext();
            this.commconfig = new CommonConfig(context);
            // All sends run on this single thread, so passes over the queue never overlap.
            HandlerThread thread = new HandlerThread("logoutrequest");
            thread.start();
            this.requestHandler = new RequestHandler(thread.getLooper());
        }
    }

    /**
     * msg.what is ignored: the immediate message and the delayed retry both run the same pass.
     */
    private class RequestHandler extends Handler {

        RequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Parses the stored array into a map keyed by id; an entry with a duplicate id replaces
         * the earlier one. Any malformed entry makes the whole result empty rather than partial.
         */
        private Map<String, TockenRequest> getReqList() {
            String content = "[]";
            synchronized (INSTANCE) {
                content = commconfig.getString("key.logout.request",
                        "[]");
            }
            Map<String, TockenRequest> reqList = new HashMap<String, TockenRequest>();
            try {
                JSONArray jsonArray = new JSONArray(content);
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    TockenRequest req = new TockenRequest();
                    req.id = json.getString("id");
                    req.host = json.getString("host");
                    req.tocken = json.getString("tocken");
                    req.port = json.getInt("port");
                    req.ioErrorCnt = json.getInt("io_error_cnt");
                    req.serverErrorCnt = json.getInt("server_error_cnt");
                    req.session = json.getString("session");
                    reqList.put(req.id, req);
                }
                return reqList;
            } catch (Exception e) {
                RKCloudLog.w(LogoutManager.TAG, "handler request", e);
            }
            return new HashMap<String, TockenRequest>();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            process();
        }

        /**
         * One delivery pass: take a snapshot of the queue, send each request, then merge the
         * results into a fresh read of the store.
         */
        private void process() {
            Map<String, TockenRequest> reqList = getReqList();
            if (reqList.size() == 0) {
                return;
            }
            // Sends happen outside the lock, so logout() can append while network calls are in
            // progress.
            for (TockenRequest req : reqList.values()) {
                processReq(req);
            }
            // Rereads the store under the lock, so entries added during the sends are merged
            // rather than overwritten.
            synchronized (INSTANCE) {
                List<TockenRequest> resultList = new ArrayList<TockenRequest>();
                Map<String, TockenRequest> cacheList = this.getReqList();
                Iterator<Map.Entry<String, TockenRequest>> it = cacheList
                        .entrySet().iterator();
                boolean retryRequest = false;
                while (it.hasNext()) {
                    Map.Entry<String, TockenRequest> entry = it.next();
                    TockenRequest req = reqList.get(entry.getKey());
                    // An entry missing from the snapshot was appended during this pass; it is kept
                    // untouched for the next pass.
                    if (req == null) {
                        resultList.add(entry.getValue());
                        continue;
                    }
                    if (!req.sucess) {
                        // A failed request is kept while either count is below its cap. For
                        // example, ioErrorCnt 10000 with serverErrorCnt 3 is still kept; it is
                        // dropped only when both reach their caps. A successful request is dropped
                        // because it is never added here.
                        if (req.ioErrorCnt < LogoutManager.MAX_IO_ERROR_CNT
                                || req.serverErrorCnt < LogoutManager.MAX_SERVER_ERROR_CNT) {
                            resultList.add(req);
                            // A retry is scheduled only if some counter moved in this pass. When
                            // the network was unavailable nothing was sent, so the counts stay
                            // equal and the request waits for the next explicit trigger.
                            if (req.ioErrorCnt != entry.getValue().ioErrorCnt
                                    || req.serverErrorCnt != entry.getValue().serverErrorCnt) {
                                retryRequest = true;
                            }
                        }
                    }
                }
                JSONArray jsonArray = new JSONArray();
                for (TockenRequest request : resultList) {
                    try {
                        jsonArray.put(request.toJson());
                    } catch (JSONException e) {
                        RKCloudLog.w(LogoutManager.TAG, "process", e);
                    }
                }
                // The rewritten array replaces the stored one and carries the updated counters
                // forward.
                LogoutManager.this.commconfig.put(
                        "key.logout.request", jsonArray.toString());

                if (resultList.size() > 0 && retryRequest) {
                    // Stops delayed passes from stacking up, since one pending retry covers every
                    // request; 3 * 60 * 1000 = 180000 ms.
                    if (!this.hasMessages(LogoutManager.WHAT_RE_DO_REQUEST)) {
                        // 3min
                        this.sendEmptyMessageDelayed(
                                LogoutManager.WHAT_RE_DO_REQUEST,
                                3 * 60 * 1000);
                    }
                }
            }
        }

        /**
         * Sends one request if the network is up and otherwise leaves it untouched. The task runs
         * directly on this handler thread, and its callback changes fields of treq that process()
         * reads afterwards.
         */
        private void processReq(final TockenRequest treq) {
            if (NetWorkUtil.isNetworkAvailable(context)) {
                // Host and port come from the stored request; the "ss" and "mid" params carry the
                // session and the token.
                Request req = new Request(1000, new HttpHost(treq.host, treq.port, "https"), BaseHttpRequestApi.LOGOUT);
                req.requesterId = UUID.randomUUID().toString();
                req.params.put("ss", treq.session);
                req.params.put("mid", treq.tocken);
                req.mHttpCallback = new HttpCallback() {

                    @Override
                    public void onThreadResponse(Result result) {
                        // A 404 also counts as success, so that request is not retried.
                        if (HttpStatus.SC_OK == result.getHttpCode() || HttpStatus.SC_NOT_FOUND == result.getHttpCode()) {
                            treq.sucess = true;
                        } else if (-1 == result.getHttpCode()) {
                            // -1 counts as a transport failure; any other code counts as a server
                            // failure.
                            treq.ioErrorCnt++;
                        } else {
                            treq.serverErrorCnt++;
                        }
                    }

                    @Override
                    public void onThreadProgress(Progress progress) {

                    }
                };
                RequestTask task = new RequestTask(req);
                task.run();
            }
        }

    }
}
