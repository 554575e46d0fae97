package com.calvodor.multiVoice.util;

import com.calvodor.sdkbase.RKCloudLog;

public class AESUtils {
	private final static String TAG = AESUtils.class.getSimpleName();
	

	static String secretKey = "YOUR_AES_KEY_16B";
	static String iv = "%^&*()xStw_GYUI<";

	public static String aesEncrypt(String str) {
		AES aes = AES.getInstance(secretKey.getBytes(), iv.getBytes(), 1);
		byte[] en = null;
		try {
			en = aes.encrypt(str.getBytes());
			return AES.toHexString(en);
		} catch (Exception e) {
			e.printStackTrace();
			RKCloudLog.w(TAG, "en--exception info=" + e.getMessage());
			return null;
		}
	}

	public static String aesDecrypt(String enStr) {
		AES aes = AES.getInstance(secretKey.getBytes(), iv.getBytes(), 1);
		byte[] de = null;
		try {
			de = aes.decrypt(AES.fromHexString(enStr));
			return new String(de);
		} catch (Exception e) {
			e.printStackTrace();
			RKCloudLog.w(TAG, "de--exception info=" + e.getMessage());
			return null;
		}
	}
}
