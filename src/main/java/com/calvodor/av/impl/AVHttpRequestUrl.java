/*
 * Request paths for new call, RS lookup and message push, each formed by appending its endpoint to
 * BASE.
 */
package com.calvodor.av.impl;

import com.calvodor.sdkbase.Type;

public class AVHttpRequestUrl extends Type {
    public final static String BASE = "/3.0/";
    // 新建呼叫
    public final static String NEW_CALL = BASE + "newCall.do";
    // RS 信息
    public final static String GET_RS = BASE + "getRs.do";
    // 透传信息
    public final static String PUSH_MESSAGE = BASE + "pushMessage.do";
}
