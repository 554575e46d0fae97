/*
 * Camera selection, carrying code 0 for the rear camera and 1 for the front camera.
 */
package com.calvodor.multiVoice;

public enum RKMeetingCameraDevice {
    /**
     * 后置
     */
	CAMERA_REAR(0),
    /**
     * 前置
     */
	CAMERA_FRONT(1);
	
	private int camera;
	private RKMeetingCameraDevice(int camera)
	{
		this.camera = camera;
	}

	public int getCamera() {
		return camera;
	}

}
