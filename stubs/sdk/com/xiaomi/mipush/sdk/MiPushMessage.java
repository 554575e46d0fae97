// Stand-in for the Xiaomi push SDK (not available here): only the members the SDK calls.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
