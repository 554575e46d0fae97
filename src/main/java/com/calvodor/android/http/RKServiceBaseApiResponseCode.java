/*
 * Integer result codes for the HTTP layer. Result falls back to NO_NETWORK when a response cannot
 * be read.
 */
package com.calvodor.android.http;

public interface RKServiceBaseApiResponseCode {
    public static final int OK = 0;//请求正常
    public static final int NO_NETWORK = 1;//无网络
    public static final int URL_NOT_FOUND = 4;//接口URL出错
}
