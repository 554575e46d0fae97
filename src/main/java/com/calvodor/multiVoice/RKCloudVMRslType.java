/*
 * Video resolution choice for a video call, mapping none, 480 and 720 to codes 0, 1 and 2.
 */
package com.calvodor.multiVoice;

public enum RKCloudVMRslType {
    VIDEO_MEETING_RSL_NULL(0),

    VIDEO_MEETING_RSL_480(1),

    VIDEO_MEETING_RSL_720(2);

    private int rslType;

    private RKCloudVMRslType(int rslType) {
        this.rslType = rslType;
    }

    public int getRslType() {
        return rslType;
    }
}
