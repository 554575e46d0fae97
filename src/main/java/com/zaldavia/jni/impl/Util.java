/*
 * Returns the given content string unchanged; the ICE candidate list is never read.
 */
package com.zaldavia.jni.impl;

import java.util.List;

import org.webrtc.IceCandidate;

public class Util {

    public static String filterLocalAndNetCandidate(String content, List<IceCandidate> iceCandidates) {
        return content;
    }

}
