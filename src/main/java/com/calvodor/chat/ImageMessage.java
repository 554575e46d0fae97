/*
 * Builds image chat messages. Sending checks the local file, renames it through the base class,
 * then writes a JPEG thumbnail of at most 200 by 200 pixels, turned by the EXIF orientation, and
 * records the image's pixel size from its header; receiving takes size and file details from the
 * caller and makes no thumbnail. The thumbnail step chains a sample-size choice, a bounds-only
 * decode, a sampled decode, scaling and rotation, and a failure there makes the send builder
 * return null.
 */
package com.calvodor.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 图片消息
 */
public class ImageMessage extends RKCloudChatBaseMessage {

	private static final String TAG = ImageMessage.class.getSimpleName();
	
	/** 消息类型 */
	public static final String TYPE = "IMAGE";
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	/** 图片的缩略图路径，接收的图片是没有缩略图的 */
	public String getThumbPath() {
		return mThumbPath;
	}
	
	public long getFileId() {
		return mFileId;
	}
	
	public String getFilePath() {
		return mFilePath;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	public int getImageWidth() {
		return mImageWidth;
	}
	
	public int getImageHeight() {
		return mImageHeight;
	}
	
	/** 
	 * 创建一条待发送的图像消息
	 * @param chatId Chat的ID
	 * @param imagePath 图像文件在本地的路径
	 * @return
	 */
	public static ImageMessage buildMsg(String chatId, String imagePath) {
		return buildMsg(chatId, imagePath, false);
	}
	
	/** 
	 * 创建一条待转发的图像消息
	 * @param chatId Chat的ID
	 * @param imagePath 图像文件在本地的路径
	 * @return
	 */
	public static ImageMessage buildForwardMsg(String chatId, String imagePath) {
		return buildMsg(chatId, imagePath, true);
	}
	
	/** 
	 * 创建一条已接收的图片消息
	 * @param chatId Chat的ID
	 * @param sender 发送者
	 * @param msgSerialNum 消息流水号
	 * @param fileId 文件存储到服务器后的fileid
	 * @param fileName 文件名 
	 * @param fileSize 文件大小，单位：字节
	 * @param msgTime 消息时间
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @return
	 */
	public static ImageMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName, long fileSize, long msgTime, int width, int height) {
		// Width and height are taken as given without checks; only the string fields must be
		// non-empty.
		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName)) {
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return null;
		}
		
		ImageMessage msgObj = new ImageMessage();
		msgObj.mMsgSerialNum = msgSerialNum;
		// chatId is stored as received, not lower-cased.
		msgObj.mChatId = chatId;
		msgObj.mSender = sender;
		// A sender equal to the current user, ignoring case, marks the message as sent and read.
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) { // 发出去的消息
			msgObj.mDirection = MSG_DIRECTION.SEND;
			msgObj.mStatus = MSG_STATUS.READED;
		} else {
			msgObj.mDirection = MSG_DIRECTION.RECEIVE;
			msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}
		
		msgObj.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		msgObj.mFileId = fileId;
		msgObj.mFileName = fileName;
		msgObj.mFileSize = fileSize;
		
		msgObj.mImageWidth = width;
		msgObj.mImageHeight = height;
		
		return msgObj;
	}

	private static ImageMessage buildMsg(String chatId, String imagePath, boolean isForward) {
		String username = RKCloud.getUserName();
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50
				|| TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(username)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		// 处理文件
		File file = new File(imagePath);
		if (!file.exists() || !file.isFile() || 0 == file.length()) {
			RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
			return null;
		}
		
		if (file.length() > RKCloud.getMediaMmsMaxSize()) {
			RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
			return null;
		}
		
		ImageMessage msgObj = new ImageMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = username;
		msgObj.mStatus = MSG_STATUS.SEND_SENDING;
		msgObj.mMsgTime = System.currentTimeMillis() / 1000;
		msgObj.mCreatedTime = System.currentTimeMillis();
		msgObj.mFileSize = file.length();

		msgObj.mFileName = ChatUtils.getFileName(imagePath);
		// Renaming must happen before the thumbnail and size steps, since both read mFilePath
		// rather than imagePath.
		msgObj.mFilePath = reNameSendMMSFileName(file, msgObj.mMsgSerialNum, isForward, "images");
		
		// 获取缩略图信息
		msgObj.mThumbPath = getThumbFilePath(msgObj.mMsgSerialNum, msgObj.mFilePath);
		if (TextUtils.isEmpty(msgObj.mThumbPath)) {
			RKCloudLog.d(TAG, "buildMsg--please check if your media file's type is correct.");
			return null;
		}
		
		// 获取宽高信息
		Bitmap imgBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds only the header is read: decodeFile fills outWidth and
			// outHeight and returns no pixels, so the stored size is the file's own, before any
			// EXIF rotation.
			options.inJustDecodeBounds = true;
			imgBitmap = BitmapFactory.decodeFile(msgObj.mFilePath, options);
			msgObj.mImageWidth = options.outWidth;
			msgObj.mImageHeight = options.outHeight;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (imgBitmap != null) {
				if (!imgBitmap.isRecycled()) {
					imgBitmap.recycle();
				}
				imgBitmap = null;
			}
		}
		
		return msgObj;
	}
	
	/** 生成对应图片的缩略图，并返回缩略图路径 */
	private static String getThumbFilePath(String msgSerialNum, String filePath) {
		final int thumbWidth = 200;
		final int thumbHeight = 200;
		
		// The thumbnail is written to the user root directory followed directly by "images/" and
		// "<serial>_thumb"; if its folder is missing and cannot be created, an empty string is
		// returned.
		File file = new File(String.format("%s%s/%s_thumb", RKCloudChatMessageManagerImpl.getInstance().getUserRootDir(), "images", msgSerialNum));
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				return "";
			}
		}

		Bitmap target = null;
		Bitmap bitmap = null;
		FileOutputStream fos = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inJustDecodeBounds = true;
			// The first pass reads only the dimensions, so a sample size can be chosen before any
			// pixels are decoded.
			BitmapFactory.decodeFile(filePath, opts);

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = getResampleSize(opts.outWidth, opts.outHeight, thumbWidth, thumbHeight);
			bitmap = BitmapFactory.decodeFile(filePath, opts);
			// A null bitmap means the file could not be decoded as an image.
			if (bitmap == null) {
				return "";
			}

			int degree = getExifOrientation(filePath);
			Matrix m = new Matrix();

			// resize bitmap
			if (bitmap.getWidth() > thumbWidth || bitmap.getHeight() > thumbHeight) {
				float qw = (float) thumbWidth / bitmap.getWidth();
				float qh = (float) thumbHeight / bitmap.getHeight();

				// The smaller ratio decides which side reaches 200 while keeping the aspect ratio;
				// e.g. a 400x300 bitmap gives qw 0.5 and qh about 0.67, so the width becomes 200
				// and the height 0.5 × 300 = 150.
				if (qh < qw) {
					float width01 = qh * bitmap.getWidth();
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) width01, thumbHeight, true);
				} else {
					float height01 = qw * bitmap.getHeight();
					bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, (int) height01, true);
				}
			}

			// rotate image
			if (degree != 0) {
				// Rotation is about the centre; with degree 0 the matrix stays identity.
				m.setRotate(degree, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
			}

			// save image
			target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			// createBitmap can return its input unchanged, so the source is recycled only when a
			// new bitmap was made; target itself is recycled in finally.
			if (target != bitmap) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				bitmap = null;
			}
			fos = new FileOutputStream(file);
			// Saved as JPEG at quality 100, although the file name has no extension.
			target.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			return file.getAbsolutePath();
		} catch (Exception e) {
			e.getStackTrace();
			return "";
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = null;
			}

			if (target != null) {
				target.recycle();
				target = null;
			}
		}
	}
	
	/**
	 * Returns the largest whole n with n times the larger thumbnail side not above the longer
	 * image side, but at least 1. E.g. 1000x800 with 200: 5 × 200 = 1000 is not above 1000 while 6
	 * × 200 = 1200 is, so 5; a 150-pixel image yields 0, which becomes 1.
	 */
	private static int getResampleSize(int imageWidth, int imageHeight, int thumbWidth, int thumbHeight) {
		int max = Math.max(imageWidth, imageHeight);
		int maxDim = Math.max(thumbWidth, thumbHeight);
		int resample = 1;
		for (resample = 1; resample < Integer.MAX_VALUE; resample++) {
			if (resample * maxDim > max) {
				resample--;
				break;
			}
		}

		if (resample > 0) {
			return resample;
		}
		return 1;
	}
	
	/**
	 * Maps the EXIF orientation tag to the degrees used for the thumbnail rotation; only the 90,
	 * 180 and 270 rotation values are handled, and an unreadable file, a missing tag or any other
	 * value, such as a mirrored one, gives 0.
	 */
	private static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			ex.getStackTrace();
		}
		
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		
		return degree;
	}

}
