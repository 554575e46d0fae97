/*
 * Extends the public meeting user bean with a mutable role field that starts at 0.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;

public class RKCloudMeetingUserBeanImpl extends RKCloudMeetingUserBean{
	public int role =0;
}
