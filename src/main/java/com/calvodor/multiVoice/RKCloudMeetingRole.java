/*
 * Meeting role of the local side, exposing code 0 for guest and 1 for host.
 */
package com.calvodor.multiVoice;

public enum RKCloudMeetingRole {
	/**
	 * 体验者
	 */
	RKMEETING_ROLE_GUEST(0),
	/**
	 * 创建者
	 */
	RKMEETING_ROLE_HOST(1);
	private int roleType;

	private RKCloudMeetingRole(int roleType) {
		this.roleType = roleType;
	}

	public int getMeetingRoleType() {
		return roleType;
	}


}
