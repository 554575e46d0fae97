/*
 * Gives new-call, get-RS and push-command requests ids taken in order from the inherited counter
 * base.
 */
package com.calvodor.av.impl;

import com.calvodor.sdkbase.Type;

public class AVHttpRequestType extends Type {
    // 发起呼叫请求
    public final static int AV_NEW_CALL = base.getAndIncrement();
    // 获取RS
    public final static int AV_GET_RS = base.getAndIncrement();
    // 透传信息
    public final static int AV_PUSH_AV_CMD = base.getAndIncrement();
}
