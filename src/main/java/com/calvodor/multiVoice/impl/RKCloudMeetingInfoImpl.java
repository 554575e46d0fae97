package com.calvodor.multiVoice.impl;

import com.calvodor.multiVoice.RKCloudMeetingInfo;

/** What getMeetingInfo returns: the fields of RKCloudMeetingInfo, filled by the manager. */
public class RKCloudMeetingInfoImpl extends RKCloudMeetingInfo {
}
