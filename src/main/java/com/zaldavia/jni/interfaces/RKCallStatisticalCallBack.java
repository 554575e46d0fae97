/*
 * Callback that receives an array of WebRTC StatsReport objects carrying call statistics.
 */
package com.zaldavia.jni.interfaces;

import org.webrtc.StatsReport;

public interface RKCallStatisticalCallBack
{
  public void onStatisticalDataReciver(StatsReport[] reports);
}
