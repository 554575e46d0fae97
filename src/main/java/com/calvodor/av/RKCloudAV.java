package com.calvodor.av;

import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

/**
 * This is the RKCloudAV, the class is used for audio and video operation
 */
public class RKCloudAV {
	private static final String TAG = RKCloudAV.class.getSimpleName();
	
	private RKCloudAV() {
		// just no instance
	}
	
	// store the RKCloudAVManager instance object
	public static RKCloudAVManager rkCloudAVManager;
	
	/**
	 * initialize the RKCloudAV module
	 * @param newCallCallBack RKCloudAVNewCallCallBack call-in callback operation
	 */
	public static void init(RKCloudAVNewCallCallBack newCallCallBack) {
		// The AV module is set up only after the SDK reports success. Otherwise rkCloudAVManager
		// keeps its old value and only a warning is logged.
		if (RKCloud.isSDKInitSuccess()) {
			rkCloudAVManager = RKCloudAVManagerImpl.getInstance();
			rkCloudAVManager.setNewCallCallBack(newCallCallBack);
			
			RKCloudAVManagerImpl.getInstance().init();
		} else {
			RKCloudLog.w(TAG, "RKCloudAV init was called, but not Initialization.");
		}
	}
	
	/**
	 * uninitialize the RKCloudAV module
	 */
	public static void unInit() {
		if (rkCloudAVManager != null)	{
			RKCloudAVManagerImpl.getInstance().unInit();
			
			// Clearing the field makes later unInit and setRKCloudAVStateCallBack calls no-ops
			// until init succeeds again.
			rkCloudAVManager = null;
		}
	}
	
	/**
	 * call state callback
	 */
	public static void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callBack) {
		// Ignored silently before a successful init.
		if (rkCloudAVManager != null) {
			rkCloudAVManager.setRKCloudAVStateCallBack(callBack);
		}
	}
}
