/*
 * Carries one event through the call flow. action holds one of the ACTION_ codes, grouped by tens:
 * received push messages 0 to 5, engine and ICE callbacks 10 to 14, timeouts 20 to 21, and UI
 * actions 30 to 32. params holds any named values the handler needs.
 */
package com.calvodor.av.entity;

import java.util.HashMap;
import java.util.Map;

public class CallEvent {

    public static final int ACTION_GATHER_SDP_COMPLETE_EVENT = 0; //收集本地sdp处理事件
    public static final int ACTION_EVENT_RECIVED_RMC = 1;         //收到RMC处理事件
    public static final int ACTION_EVENT_RECIVED_RJC = 2;         //收到RJC处理事件
    public static final int ACTION_EVENT_RECIVED_RJC_OTHER_DEVICE = 3; //收到RJC(其他设备处理)处理事件
    public static final int ACTION_EVENT_RECIVED_NCR = 4;         //收到NCR处理事件
    public static final int ACTION_EVENT_RECIVED_ASR = 5;         //收到ASR处理事件

    public static final int ACTION_RECIVE_JNI_REGISTER_EVENT = 10; // jni注册事件处理
    public static final int ACTION_RECIVE_JNI_IN_ANSWER_EVENT = 11;//JNI处理对端接听事件处理
    public static final int ACTION_RECIVE_JNI_CALLFREE_EVENT = 12; //JNI处理通话挂断事件处理
    public static final int ACTION_RECIVE_JNI_RING = 13;           //JNI处理对端收到RING事件
    public static final int ACTION_RECIVE_ICE_CONNECT_FAILED = 14;//ICE打洞失败

    public static final int ACTION_RECIVE_JNI_REGISTER_TIMEOUT_EVENT = 20; //jni注册超时事件
    public static final int ACTION_WAIT_APP_ANSWER_TIMEOUT_EVENT = 21; //等待APP接听超时事件，在超时后APP还没有接听会触发此事件

    public static final int ACTION_APP_UI_DIAL_EVENT = 30; //界面拨打事件
    public static final int ACTION_APP_UI_ANSWER_EVENT = 31; //用户主动接听事件
    public static final int ACTION_APP_UI_HANGUP_EVENT = 32; //用户主动挂断事件

    public int action;//用以标识是哪一种状态事件

    /**
     * Keys are free-form strings. put overwrites an earlier value for the same key, and get
     * returns null for an absent key.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    public void put(String key, Object o) {
        params.put(key, o);
    }

    /**
     * The cast is unchecked. Asking for the wrong type throws ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T>T get(String key) {
        return (T) params.get(key);
    }
}
