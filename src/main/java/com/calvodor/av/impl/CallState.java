package com.calvodor.av.impl;

/**
 * 枚举 CallState.java的实现描述：呼叫过程状态
 */
public enum CallState {
    /**
     * 空闲状态
     */
    IDLE,
    /**
     * 正在拨号
     */
    CALLING_PREPARE,
    /**
     * 被叫放收到或处理呼叫请求 (振铃)
     */
    CALLED_PREPARE,
    /**
     * 被叫放，正在接听
     */
    CALLED_CONNECTING,
    /**
     * 通话中
     */
    TALKING
}
