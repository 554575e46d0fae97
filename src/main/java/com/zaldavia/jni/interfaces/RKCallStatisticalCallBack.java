package com.zaldavia.jni.interfaces;

import org.webrtc.StatsReport;

/**
 * Receives a batch of WebRTC StatsReport objects in one call.
 */
public abstract interface RKCallStatisticalCallBack
{
  public abstract void onStatisticalDataReciver(StatsReport[] paramArrayOfStatsReport);
}
