package com.calvodor.av;

import com.calvodor.sdkbase.RKCloudErrorCode;

/**
 * This is the RKCloudAVErrorCode class
 */
public class RKCloudAVErrorCode extends RKCloudErrorCode {

    // 3000~3999 used audio and video errors
    private static final int AV_STARTINT = 3000;

    /**
     * Codes are offsets from 3000 inside the 3000 to 3999 audio and video range. For example,
     * AV_CALLEE_REJECT is 3000 + 4 = 3004.
     */
    public static final int AV_NO_REASON = (AV_STARTINT + 0); // no reason
    public static final int AV_CANNOT_CALL_OWN = (AV_STARTINT + 1); // cannot call self
    /**
     * Offset 2 is unused, so the codes go from 3001 to 3003.
     */
    public static final int AV_CALLEE_UNLINE = (AV_STARTINT + 3); // callee not online, caller received	
    public static final int AV_CALLEE_REJECT = (AV_STARTINT + 4); // callee reject, caller received
    public static final int AV_CALLEE_BUSY = (AV_STARTINT + 5); // callee busy, caller received
    public static final int AV_CALLEE_NO_ANSWER = (AV_STARTINT + 6); // callee no reply, caller received
    public static final int AV_CALLEE_ANSWER_TIMEOUT = (AV_STARTINT + 7); // callee answer timeout, callee received
    public static final int AV_CALLER_CANCEL = (AV_STARTINT + 8); // caller hangup before callee answer, callee received
    public static final int AV_CALL_OTHER_FAIL = (AV_STARTINT + 9); // the call failed for other reason
    public static final int AV_CALLEE_OTHER_PLATFORM_ANSWER = (AV_STARTINT + 10); // callee has answered on other platform

    /**
     * Offsets 11 to 19 are unused, and these call-state errors start at 3020.
     */
    public static final int AV_CALLING_NOT_EXIST = (AV_STARTINT + 20); // the call does not exist
    public static final int AV_MICROPHONE_NOT_OPEN = (AV_STARTINT + 21); // Failed to call the powered microphone
    public static final int AV_CAMERA_NOT_OPEN = (AV_STARTINT + 22); // Failed to call the camera

}
