/*
 * Thin wrapper that passes each logging call unchanged to the same-named static method of the
 * foundation RKCloudLog class. Every method except getStackTraceString is static synchronized, so
 * calls made through this class are serialized on this class's lock, while getStackTraceString
 * takes no lock.
 */
package com.calvodor.android.lps.util;

/**
 * This is the RKCloudLog class, it forwards all log calls to the foundation logger
 * 
 * @hide
 */
public class RKCloudLog {
    public static synchronized void v(String tag, String msg) {
        com.calvodor.foundation.common.util.RKCloudLog.v(tag, msg);
    }
    
    public static synchronized void d(String tag, String msg) {
        com.calvodor.foundation.common.util.RKCloudLog.d(tag, msg);
    }
    
    public static synchronized void i(String tag, String msg) {
        com.calvodor.foundation.common.util.RKCloudLog.i(tag, msg);
    }
    
    public static synchronized void e(String tag, String msg) {
        com.calvodor.foundation.common.util.RKCloudLog.e(tag, msg);
    }
    
    public static synchronized void w(String tag, String msg) {
        com.calvodor.foundation.common.util.RKCloudLog.w(tag, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return com.calvodor.foundation.common.util.RKCloudLog.getStackTraceString(tr);
    }
    
    public static synchronized void w(String tag, String msg, Throwable tr) {
        com.calvodor.foundation.common.util.RKCloudLog.w(tag, msg, tr);
    }
    
    public static synchronized void log(int level, String tag, String msg, Throwable tr) {
        com.calvodor.foundation.common.util.RKCloudLog.log(level, tag, msg, tr);
    }
    
    public static synchronized void log(int level, String tag, String msg) {
        // Calls the four-argument overload with a null Throwable; both methods lock the same
        // class, and Java monitors are reentrant, so the nested call does not block.
        log(level, tag, msg, null);
    }
}
