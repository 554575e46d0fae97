/*
 * Singleton that receives native signalling events, runs their handling through looperExecutor,
 * and turns them into updates of the shared callInfo plus JSON callbacks to listener. onEvent
 * dispatches by type: registration (0), call state (1), call message (2) and control events (4).
 * Type 3 is dropped before anything is queued, and type 5 is ignored; any other type goes straight
 * to listener. Call-state handling stores the remote SDP, applies answers to the
 * PeerConnectionClient under the callInfo lock, and tears down registration and the peer
 * connection when the call is freed. A change of network type to Wi-Fi or 4G triggers an ICE
 * restart through reInvite.
 */
package com.zaldavia.jni.impl;

import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;
import com.calvodor.foundation.common.util.RKCloudLog;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.SessionDescription;

public class ZaldaViaJNIImpl extends AbstractZaldaViaJNI implements NetworkMonitorAutoDetect.Observer {
    /**
     * Created eagerly when the class is loaded, so the constructor's observer registration happens
     * once.
     */
    private final static ZaldaViaJNIImpl INSTANCE = new ZaldaViaJNIImpl();

    private ZaldaViaJNIImpl() {
        // ConnectionEvent is given this instance. The network monitor registration delivers the
        // connection-type and network callbacks at the end of this class to this object.
        peerConnectionEvent = new ConnectionEvent(this);
        NetworkMonitorAutoDetect.setSdkObserver(this);
    }

    /**
     * Returns the same object as getInnerInstance, typed as the ZaldaViaJNI interface.
     */
    public static ZaldaViaJNI getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the same singleton as getInstance, typed as the concrete class so callers can reach
     * methods that are not on the interface.
     */
    public static ZaldaViaJNIImpl getInnerInstance() {
        return INSTANCE;
    }

    /***
     * restart ICE on the current peer connection after a network change
     */
    public void reInvite() {
        // netWorkChanged is set even when no peer connection exists, so the flag is raised whether
        // or not an ICE restart is issued.
        PeerConnectionClient connect = callInfo.peerConnectionClient;
        RKCloudLog.i(TAG, "netWorkChanged reInvite ");
        callInfo.netWorkChanged = true;
        if (connect != null) {
            connect.iceRestart();
        }
    }

    /**
     * Holds the stats listener only while stats are enabled; getStatisticalData clears it when
     * stats are disabled.
     */
    protected RKCallStatisticalCallBack rkCallStatisticalCallBack;

    /**
     * Resends the stored local SDP for veCallNo through rk_modify_call, setting the caller id
     * first.
     */
    public void reInviteWithSDP() {
        String localSDP = callInfo.localSdp;
        RKCloudLog.e(TAG, "---------------------------------------modify-------------------------------------------");
        zaldaViaSipJni.rk_set_callerid(callInfo.callerUid, callInfo.callerName);
        zaldaViaSipJni.rk_modify_call(callInfo.veCallNo, localSDP);
    }

    @Override
    public void getStatisticalData(boolean enable, RKCallStatisticalCallBack listener, long periodMs) {
        if (enable) {
            rkCallStatisticalCallBack = listener;
        } else {
            rkCallStatisticalCallBack = null;
        }

        // With no peer connection yet, only the listener field changes; the enable flag and period
        // are not passed to any connection.
        PeerConnectionClient connect = callInfo.peerConnectionClient;
        if (null != connect) {
            connect.enableStatsEvents(enable, periodMs);
        }
    }

    @Override
    public void onEvent(final int type, final String jsonString) {
        RKCloudLog.d(TAG, "--onEvent  type : " + type + ", jsonEvent : " + jsonString);
        // Type 3 returns here, before anything is handed to the executor.
        if (type == 3) {
            return;
        }
        // The switch runs inside a Runnable passed to looperExecutor.asyExecute, not directly in
        // this call.
        looperExecutor.asyExecute(new Runnable() {
            @Override
            public void run() {

                switch (type) {
                    case 0:
                        processRegisterEvent(jsonString);
                        break;
                    case 1:
                        processCallState(jsonString);
                        break;
                    case 2:
                        processCallMessage(jsonString);
                        break;
                    case 4:
                        processControlEvent(jsonString);
                        break;
                    case 3:
                    case 5:
                        break;
                    // Any other type, for example 6, is forwarded unparsed to listener under its
                    // original type.
                    default:
                        if (listener != null) {
                            listener.onEvent(type, jsonString);
                        }
                        break;
                }
            }
        });

    }

    /***
     * process control event
     */
    private void processControlEvent(final String eventJson) {
        RKCloudLog.i(TAG, "--onRecive Control Event-" + eventJson);
        // The event is forwarded unchanged as type 4, the same type used for call-message
        // notifications.
        if (listener != null)
            listener.onEvent(4, eventJson);
    }

    /***
     * process sip system event
     */
    private void processSIPSystemEvent(final String eventJson) {
        RKCloudLog.i(TAG, "--onRecive SIP System Event-" + eventJson);
        try {
            // A missing or non-integer "state" throws JSONException, which is only printed.
            JSONObject jsonObject = new JSONObject(eventJson);
            int state = jsonObject.getInt("state");
            switch (state) {
                // Lost and unavailable share one path: ping the call identified by veCallNo.
                case RK_SIP_NET_LOST:
                case RK_SIP_NET_UNAVAILABLE: {
                    RKCloudLog.i(TAG, "try to ping socket callNo =   " + callInfo.veCallNo);
                    zaldaViaSipJni.rk_ping_call(callInfo.veCallNo);
                }
                break;
                case RK_SIP_NET_REFRESHED: {
                    RKCloudLog.i(TAG, "Ty to ReInvite callNo =   " + callInfo.veCallNo);
                    reInvite();
                }
                break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * receives call message
     */
    private void processCallMessage(final String jsonString) {

        RKCloudLog.i(TAG, "--receive call message : " + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // callNo is read only to require that it is present; a missing key throws and aborts
            // before the message is recorded.
            jsonObject.getInt("callNo");
            String info = jsonObject.getString("info");
            // Duplicates are detected by the exact info string. A new info is added to sipMessage
            // before it is parsed, so an info that then fails to parse still counts as seen.
            if (callInfo.sipMessage.contains(info)) {
                RKCloudLog.w(TAG, "--reciver call message, but message was recived.");
                return;
            }
            callInfo.sipMessage.add(info);

            JSONObject messageJson = new JSONObject(info);
            int type = messageJson.getInt("type");
            switch (type) {
                // Type 1 carries a value: 2 starts the local video source, 4 stops it, and any
                // other value only notifies the listener.
                case 1:
                    int value = messageJson.getInt("value");
                    if (2 == value) {
                        RKCloudLog.i(TAG, "receive call message video start.");
                        if (null != callInfo.peerConnectionClient) {
                            callInfo.peerConnectionClient.startVideoSource();
                        }

                    } else if (4 == value) {
                        RKCloudLog.i(TAG, "receive call message video stop.");
                        if (null != callInfo.peerConnectionClient) {
                            callInfo.peerConnectionClient.stopVideoSource();
                        }
                    }
                    // The event is rebuilt with the call number from callInfo, not from the
                    // incoming message, for example {"type":1,"value":2,"callNo":<veCallNo>}, and
                    // sent as type 4.
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("type", type);
                    eventJson.put("value", value);
                    eventJson.put("callNo", callInfo.veCallNo);
                    if (listener != null)
                        listener.onEvent(4, eventJson.toString());
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 呼叫状态回调
     *
     * @param event
     */
    private void processCallState(String event) {
        try {
            JSONObject jsonObject = new JSONObject(event);
            int callNo = jsonObject.getInt("callNo");
            int state = jsonObject.getInt("state");
            RKCloudLog.i(TAG, "--callNo : " + callNo + ", state : " + state + "-");
            // callback defaults to true. Only a repeated answer (4) or a call free (0) with a live
            // peer connection clears it; early returns also skip the final notification.
            boolean callback = true;
            JSONObject eventJson = new JSONObject();
            switch (state) {
                case 1:
                    RKCloudLog.i(TAG, "--call_out_going-" + event);
                    break;
                case 2:
                    RKCloudLog.i(TAG, "--call_ring-");
                    // Ringing carries the remote SDP in info. An empty value aborts with no
                    // callback and no change of state.
                    String remoteSDP = jsonObject.getString("info");
                    if (TextUtils.isEmpty(remoteSDP)) {
                        return;
                    }
                    // The last CRLF-separated line is expected in the form i=<json>. For example,
                    // i={"cid":"c1","uid":"u2"} puts cid c1 in the event and u2 in
                    // callInfo.called. A last line of any other form, or JSON containing '=',
                    // splits into something other than two parts, so cid is omitted but ringing
                    // still proceeds.
                    String[] signals = remoteSDP.split("\r\n");
                    String callIdJson = signals[signals.length - 1];
                    String[] callIdJsons = callIdJson.split("=");
                    if (null != callIdJsons && 2 == callIdJsons.length && "i".equals(callIdJsons[0])) {
                        callIdJson = callIdJsons[1];
                        RKCloudLog.i(TAG, "--callIdJson-Json-" + callIdJson);
                        JSONObject jsonObject1 = new JSONObject(callIdJson);
                        String cid = jsonObject1.optString("cid", "");
                        callInfo.called = jsonObject1.optString("uid", "");
                        RKCloudLog.i(TAG, "--callId-" + cid);
                        eventJson.put("cid", cid);
                    }
                    // The ringing call number becomes the current call, which later answer and
                    // free events must match.
                    callInfo.veCallNo = callNo;
                    callInfo.remoteSdp = remoteSDP;
                    RKCloudLog.i(TAG, "--call_ring-veCallNo-" + callInfo.veCallNo);
                    break;
                case 3:
                    RKCloudLog.i(TAG, "--call_ring_back-" + event);
                    break;
                case 4:
                    RKCloudLog.i(TAG, "--in_answer--");
                    // An answer for any other call number is ignored and no callback is sent.
                    if (callInfo.veCallNo != callNo) {// 电话号码不相等，不处理。
                        RKCloudLog.w(TAG, "--reciver in answer, but callNo not equals.");
                        return;
                    }
                    String remoteSdp = jsonObject.optString("info", "");
                    // Only text that starts with v= is applied as an SDP answer. Otherwise the
                    // state still moves to connected without a remote description being set.
                    if (!TextUtils.isEmpty(remoteSdp) && remoteSdp.startsWith("v=")) {
                        // Locked on callInfo, the same monitor the call-free path holds while
                        // clearing peerConnectionClient, so this read and that clear do not
                        // interleave.
                        synchronized (callInfo) {
                            PeerConnectionClient connectionClient = callInfo.peerConnectionClient;
                            if (null != connectionClient) {
                                callInfo.remoteSdp = remoteSdp;
                                // fromCanonicalForm(ANSWER.name()) resolves to Type.ANSWER.
                                SessionDescription sdp = new SessionDescription(
                                        SessionDescription.Type.fromCanonicalForm(SessionDescription.Type.ANSWER.name()), remoteSdp);
                                connectionClient.setRemoteDescription(sdp);
                            }
                        }
                    }
                    // Only the first answer for a call notifies the listener; a later one leaves
                    // callback false.
                    if (CallInfo.CallState.CALL_CONNECTED_STATE != callInfo.callState) {
                        callInfo.callState = CallInfo.CallState.CALL_CONNECTED_STATE;
                        callback = true;
                    } else {
                        callback = false;
                    }
                    break;
                case 0:
                    RKCloudLog.i(TAG, "--call_free-" + event);
                    if (callInfo.veCallNo != callNo) {// 电话号码不相等，不处理。
                        RKCloudLog.w(TAG, "--reciver call free, but callNo not equals.");
                        return;
                    }
                    // Cleared first, so a free event sent below reports callNo -1.
                    callInfo.veCallNo = -1;
                    // A regId of -1 means there is no registration; resetting it keeps the
                    // unregister from repeating.
                    if (callInfo.regId > -1) {
                        zaldaViaSipJni.rk_unregister(callInfo.regId);
                        callInfo.regId = -1;
                    }
                    unInitializeVe();
                    callback = false;
                    synchronized (callInfo) {
                        PeerConnectionClient connect = callInfo.peerConnectionClient;
                        RKCloudLog.i(TAG, "--callfree--peerConnectionClient.close()-step 1-");
                        // The field is cleared under the lock before close. With a connection, no
                        // free event is sent from here; without one, callback is set so the free
                        // event is sent at once.
                        callInfo.peerConnectionClient = null;
                        if (null != connect) {
                            callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSING;
                            RKCloudLog.i(TAG, "--callfree--peerConnectionClient.close()--step 2-");
                            connect.close();
                        } else {
                            callback = true;
                        }
                    }
                    break;
                default:
                    RKCloudLog.w(TAG, "--call_other_event--" + event);
                    break;
            }

            // The event is sent as type 1 with activity set to the numeric state, for example
            // state 3 gives {"activity":3,"callNo":<veCallNo>}; ringing may also add cid.
            if (callback) {
                eventJson.put("activity", state);
                eventJson.put("callNo", callInfo.veCallNo);
                if (listener != null)
                    listener.onEvent(1, eventJson.toString());
            }
        } catch (JSONException e) {
            RKCloudLog.i(TAG, "--parse error event = " + event);
            e.printStackTrace();
        }

    }

    /***
     * 处理注册回调事件
     *
     * @param jsonString 事件Json
     */
    private void processRegisterEvent(final String jsonString) {
        RKCloudLog.i(TAG, "--register eventJson = " + jsonString);

        // Once a matching register event has been handled, this flag makes every later register
        // event return here.
        if (callInfo.isReciveRegisterEvent) {
            RKCloudLog.i(TAG, "--recive register event, but processed....");
            return;
        }
        int state = -1;
        int regId = -1;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            regId = jsonObject.getInt("regid");

            // An event for another registration id returns without setting the flag, so a later
            // matching event is still processed.
            if (regId != callInfo.regId) {
                return;
            }

            if (!TextUtils.isEmpty(callInfo.callerUid) && !TextUtils.isEmpty(callInfo.callerName)) {
                zaldaViaSipJni.rk_set_callerid(callInfo.callerUid, callInfo.callerName);
            }
            // The flag is set before state is read, so a missing state marks the event as handled
            // but sends no callback.
            callInfo.isReciveRegisterEvent = true;
            state = jsonObject.getInt("state");

            JSONObject eventJson = new JSONObject();
            // The listener receives type 0 with reply set to the registration state and id set to
            // regId.
            eventJson.put("reply", state);
            eventJson.put("id", regId);

            if (listener != null) {
                listener.onEvent(0, eventJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            state = -1;
        }
    }

    @Override
    public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType newConnectionType) {
        RKCloudLog.d(TAG, "onConnectionTypeChanged  newConnectionType : " + newConnectionType);

        // Only Wi-Fi and 4G trigger an ICE restart; other connection types are just logged.
        switch (newConnectionType) {
            case CONNECTION_WIFI:
                reInvite();
                break;
            case CONNECTION_4G:
                reInvite();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkConnect(NetworkMonitorAutoDetect.NetworkInformation networkInfo) {
        // Connect and disconnect notifications are only logged; reconnection is driven by
        // onConnectionTypeChanged.
        RKCloudLog.d(TAG, "onNetworkConnect networkInfo : " + networkInfo);
    }

    @Override
    public void onNetworkDisconnect(int networkHandle) {
        RKCloudLog.d(TAG, "onNetworkDisconnect  networkHandle : " + networkHandle);
    }
}
