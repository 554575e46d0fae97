/*
 * Holds one blacklisted account and the time it was added, with a toString for logging.
 */
package com.calvodor.av.entity;

class AVBlacklist {

	/** 帐号 */
	public String number;

	/** 加入时间(单位：毫秒) */
	public long addTime;

	@Override
	public String toString() {
		// A null number is appended as the text null.
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("Blacklist[");

		sbBuffer.append("number=");
		sbBuffer.append(number).append(", ");

		sbBuffer.append("addTime=");
		sbBuffer.append(addTime);

		sbBuffer.append("]");

		return sbBuffer.toString();
	}

}
