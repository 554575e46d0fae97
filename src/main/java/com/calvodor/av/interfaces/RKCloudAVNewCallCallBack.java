package com.calvodor.av.interfaces;

/**
 * 新来电回调<br>
 */
public interface RKCloudAVNewCallCallBack {

	/**
	 * 新来电(VoIP)<br>
	 * @param account 设置的对方的账号<br>
	 * @param isVideoCall 本次来电是否是视频电话<br>
	 */
	public void onNewCall(String account, boolean isVideoCall);

	/**
	 * 未接来电(VoIP)<br>
	 * @param account 设置的对方的账号<br>
	 * @param time 未接来电时间<br>
	 * @param isVideoCall 本次来电是否是视频电话<br>
	 */
	public void onMissedCall(String account, boolean isVideoCall, long time);
}
