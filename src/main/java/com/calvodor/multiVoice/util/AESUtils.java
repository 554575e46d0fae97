package com.calvodor.multiVoice.util;

import com.calvodor.sdkbase.RKCloudLog;

import java.security.SecureRandom;
import java.util.Arrays;

public class AESUtils {
	private final static String TAG = AESUtils.class.getSimpleName();
	

	// The key is made afresh in each process, since nothing outside it reads what is encrypted
	// here, and each text gets its own IV, carried in front of the cipher text.
	private static final SecureRandom random = new SecureRandom();
	static byte[] secretKey = new byte[16];
	static {
		random.nextBytes(secretKey);
	}

	public static String aesEncrypt(String str) {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		AES aes = AES.getInstance(secretKey, iv, 1);
		byte[] en = null;
		try {
			en = aes.encrypt(str.getBytes());
			return AES.toHexString(iv) + AES.toHexString(en);
		} catch (Exception e) {
			e.printStackTrace();
			RKCloudLog.w(TAG, "en--exception info=" + e.getMessage());
			return null;
		}
	}

	public static String aesDecrypt(String enStr) {
		byte[] de = null;
		try {
			byte[] data = AES.fromHexString(enStr);
			AES aes = AES.getInstance(secretKey, Arrays.copyOf(data, 16), 1);
			de = aes.decrypt(Arrays.copyOfRange(data, 16, data.length));
			return new String(de);
		} catch (Exception e) {
			e.printStackTrace();
			RKCloudLog.w(TAG, "de--exception info=" + e.getMessage());
			return null;
		}
	}
}
